/*
 * Calls ManifestUtils directly on short strings. It checks adding meta-data inside an existing
 * application element, creating the element when there is none, an exception when there is no
 * manifest element, and inserting a missing android:value attribute.
 */
package com.velvovik.gradleplugin

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/**
 * The branches the manifest task tests don't take: a self-closing application tag, replacing a
 * value, addPermission and removePermission run there.
 */
class ManifestUtilsTest {
    private val meta = "<meta-data android:name=\"n\" android:value=\"v\" />"

    @Test
    fun addMetaData() {
        assertEquals(
            "<manifest>\n  <application>\n\n        $meta\n  </application>\n</manifest>",
            ManifestUtils.addMetaData("<manifest>\n  <application>\n  </application>\n</manifest>", "n", "v")
        )
        // With no application element, one is created before </manifest>, indented four spaces,
        // with the entry at eight.
        assertEquals(
            "<manifest>\n  <uses-sdk />\n\n    <application>\n        $meta\n    </application>\n</manifest>",
            ManifestUtils.addMetaData("<manifest>\n  <uses-sdk />\n</manifest>", "n", "v")
        )
        // Text without a manifest element makes addMetaData throw.
        assertFailsWith<Exception> { ManifestUtils.addMetaData("<uses-sdk />", "n", "v") }
    }

    @Test
    fun updateMetaDataAddsMissingValue() {
        // The tag has no android:value, so one is added on its own indented line before the
        // closing />.
        assertEquals(
            "<meta-data android:name=\"n\"\n            android:value=\"v\" />",
            ManifestUtils.updateMetaData("<meta-data android:name=\"n\"/>", "v", 20)
        )
    }
}
