/*
 * Tests the refresh rules of CASSettings against TestServer by reading the request count before
 * and after calls. An empty reply writes no file, an existing file is not fetched again, and a
 * second file for an already fetched id is filled without a request. Log calls are captured
 * through a proxy Logger.
 */
package com.velvovik.gradleplugin

import java.io.File
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.gradle.api.logging.Logger
import org.junit.jupiter.api.io.TempDir

class CASSettingsTest {
    private val logged = ArrayList<String>()
    /**
     * Every Logger method call lands here: its arguments are flattened to text for searching, and
     * null is returned, which suits the void log methods.
     */
    private val logger = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Logger::class.java)) { _, _, args ->
        logged += args.contentDeepToString()
        null
    } as Logger

    @TempDir
    lateinit var dir: File

    @Test
    fun refreshRules() {
        TestServer.replies["cached"] = """{"admob_app_id": "ca-app-pub-3~4"}"""
        val unknown = CASSettings.getLinkFile(dir, "com.unknown")
        CASSettings.tryRefreshCASSettings(logger, "com.unknown", unknown)
        assertFalse(unknown.exists(), "empty reply writes no file")

        val fresh = CASSettings.getLinkFile(dir, "fresh")
        fresh.writeText("{}")
        val before = TestServer.requests.get()
        CASSettings.tryRefreshCASSettings(logger, "fresh", fresh)
        assertEquals(before, TestServer.requests.get(), "fresh file fetched again")
        assertEquals("{}", fresh.readText())

        CASSettings.tryRefreshCASSettings(logger, "cached", CASSettings.getLinkFile(dir, "cached"))
        // Same id under another res folder; the refresh fills it from the already fetched file,
        // and the log names its relative path.
        val copy = CASSettings.getLinkFile(File(dir, "intermediates/cas/debug/res"), "cached")
        val downloads = TestServer.requests.get()
        CASSettings.tryRefreshCASSettings(logger, "cached", copy)
        assertEquals(downloads, TestServer.requests.get(), "cached file fetched again")
        assertEquals("ca-app-pub-3~4", CASSettings.getCASSettings(copy)?.adMobAppId)
        assertTrue(logged.any { "'debug/res/raw/cas_settings6d.json'" in it }, "$logged")
    }

    @Test
    fun blankFileIsDeleted() {
        val blank = File(dir, "blank.json")
        blank.writeText(" \n")
        // A whitespace-only file gives null and is deleted by the same call.
        assertNull(CASSettings.getCASSettings(blank))
        assertFalse(blank.exists())
    }
}
