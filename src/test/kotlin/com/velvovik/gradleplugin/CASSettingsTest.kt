package com.velvovik.gradleplugin

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.gradle.api.logging.Logging
import org.junit.jupiter.api.io.TempDir

class CASSettingsTest {
    private val logger = Logging.getLogger(CASSettingsTest::class.java)

    @TempDir
    lateinit var dir: File

    @Test
    fun refreshRules() {
        val unknown = CASSettings.getLinkFile(dir, "com.unknown")
        CASSettings.tryRefreshCASSettings(logger, "com.unknown", unknown)
        assertFalse(unknown.exists(), "empty reply writes no file")

        val fresh = CASSettings.getLinkFile(dir, "fresh")
        fresh.writeText("{}")
        val before = TestServer.requests.get()
        CASSettings.tryRefreshCASSettings(logger, "fresh", fresh)
        assertEquals(before, TestServer.requests.get(), "fresh file fetched again")
        assertEquals("{}", fresh.readText())

        TestServer.replies["cached"] = """{"admob_app_id": "ca-app-pub-3~4"}"""
        CASSettings.tryRefreshCASSettings(logger, "cached", CASSettings.getLinkFile(dir, "cached"))
        val copy = CASSettings.getLinkFile(File(dir, "other"), "cached")
        val downloads = TestServer.requests.get()
        CASSettings.tryRefreshCASSettings(logger, "cached", copy)
        assertEquals(downloads, TestServer.requests.get(), "cached file fetched again")
        assertEquals("ca-app-pub-3~4", CASSettings.getCASSettings(copy)?.adMobAppId)
    }

    @Test
    fun blankFileIsDeleted() {
        val blank = File(dir, "blank.json")
        blank.writeText(" \n")
        assertNull(CASSettings.getCASSettings(blank))
        assertFalse(blank.exists())
    }
}
