/*
 * Builds a host project through TestProject.kt and checks three things. Solution flags add
 * dependencies in order without repeats, each variant gets the downloaded settings file in a
 * user-added res folder, and the manifest task splices the app id and AD_ID permission both ways.
 * Each test uses its own application id, so replies and settings files from the shared TestServer
 * don't mix.
 */
package com.velvovik.gradleplugin

import com.android.build.api.variant.impl.LayeredSourceDirectoriesImpl
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CASPluginTest {

    @Test
    fun addsSolutionDependenciesInOrder() {
        TestServer.replies.clear() // starts the server, so no request leaves this machine
        val (project, _) = androidProject("com.example.deps") {
            includeOptimal = true
            includeFamilies = true
        }
        val added = project.configurations.getByName("implementation").dependencies
            .map { "${it.group}:${it.name}:${it.version}" }
        // Optimal comes first and distinct() keeps first occurrences, so an artifact in both
        // solutions is expected once, at its Optimal position.
        val expected = (Solutions.Optimal + Solutions.Families).map { it.getDependency() }.distinct()
        assertEquals(expected, added)
        // Pins the first entry to a literal, which checks the group, the id built from the enum
        // name and the version.
        assertEquals("com.velvovik:google-mobile-ads:3.9.10", added[0])
    }

    @Test
    fun fetchesSettingsFileIntoVariantResources() {
        TestServer.replies["com.example.app"] = """{"admob_app_id": "ca-app-pub-1~2"}"""
        val (project, variants) = androidProject("com.example.app")
        // These are the two default build types, collected by androidProject in this order.
        assertEquals(listOf("debug", "release"), variants.map { it.name })
        for (variant in variants) {
            val resDir = project.file("build/intermediates/cas/${variant.name}/res")
            val file = resDir.resolve("raw/cas_settings15p.json")
            // The reply body is expected in the file byte for byte, for every variant.
            assertEquals(TestServer.replies["com.example.app"], file.readText())
            // The cast reaches the plugin's internal type to list only user-added folders, which
            // is where addStaticSourceDirectory puts resDir.
            val res = (variant.sources.res as LayeredSourceDirectoriesImpl)
                .getVariantSourcesWithFilter { it.isUserAdded }.values.flatMap { it.get() }.map { it.asFile }
            assertTrue(resDir in res, "$res")
        }
    }

    @Test
    fun manifestTaskAddsAppIdAndPermission() {
        TestServer.replies["com.example.ads"] = """{"admob_app_id": "ca-app-pub-1~2"}"""
        // The input has neither entry and a self-closing application tag. The permission is
        // expected before the application element, and the tag is opened so the meta-data sits
        // inside it.
        val manifest = manifestOf("com.example.ads", true, "<manifest>\n    <application />\n</manifest>")
        assertTrue("$AD_ID\" />\n\n    <application>" in manifest, manifest)
        assertTrue("$APP_ID\" android:value=\"ca-app-pub-1~2\" />\n</application>" in manifest, manifest)
    }

    @Test
    fun manifestTaskUpdatesAppIdAndRemovesPermission() {
        TestServer.replies["com.example.upd"] = """{"admob_app_id": "ca-app-pub-5~6"}"""
        val manifest = manifestOf(
            "com.example.upd", false,
            "<manifest>\n    <uses-permission android:name=\"$AD_ID\" />\n" +
                    "    <application><meta-data android:name=\"$APP_ID\" android:value=\"x\" /></application>\n</manifest>"
        )
        // The whole text is compared: the permission line goes but leaves its newline, and only
        // the value "x" is replaced.
        assertEquals(
            "<manifest>\n\n    <application><meta-data android:name=\"$APP_ID\" android:value=\"ca-app-pub-5~6\" />" +
                    "</application>\n</manifest>", manifest
        )
    }

    private fun manifestOf(appId: String, useAdvertisingId: Boolean, merged: String): String {
        // A fresh project per call, so the task gets the app id the server returned for this appId
        // during variant setup.
        val (project, _) = androidProject(appId) { this.useAdvertisingId = useAdvertisingId }
        return runManifestTask(project, "casDebugManifest", merged)
    }

    private companion object {
        const val APP_ID = "com.google.android.gms.ads.APPLICATION_ID"
        const val AD_ID = "com.google.android.gms.permission.AD_ID"
    }
}
