/*
 * Rewrites the merged manifest of one variant as plain text. It reads the merged file and, if an
 * app id is set, updates or adds the APPLICATION_ID meta-data. Then, if the flag is set, it adds
 * or removes the AD_ID permission and writes the result to the output file. An unset input skips
 * its step, so with neither set the text passes through unchanged.
 */
package com.velvovik.gradleplugin

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * Puts the AdMob app id and the AD_ID permission into the merged manifest of one variant.
 */
abstract class CASManifestTask : DefaultTask() {
    @get:InputFile
    abstract val mergedManifest: RegularFileProperty

    @get:OutputFile
    abstract val updatedManifest: RegularFileProperty

    @get:Input
    @get:Optional
    abstract val adMobAppId: Property<String>

    @get:Input
    @get:Optional
    abstract val useAdvertisingId: Property<Boolean>

    @TaskAction
    fun taskAction() {
        var manifest = mergedManifest.get().asFile.readText()
        adMobAppId.orNull?.let { appId ->
            val pos = manifest.indexOf(APP_ID)
            // When APPLICATION_ID is found, the existing entry is updated using the index of its
            // name; otherwise a new meta-data entry is added.
            manifest = if (pos > -1) ManifestUtils.updateMetaData(manifest, appId, pos)
            else ManifestUtils.addMetaData(manifest, APP_ID, appId)
        }
        useAdvertisingId.orNull?.let { use ->
            val pos = manifest.indexOf(AD_ID)
            // Only a mismatch changes the text: true with no permission adds it, and false with
            // one present removes it at that index.
            if (use && pos < 0) manifest = ManifestUtils.addPermission(manifest, AD_ID)
            if (!use && pos > -1) manifest = ManifestUtils.removePermission(manifest, pos)
        }
        updatedManifest.get().asFile.writeText(manifest)
    }

    private companion object {
        const val APP_ID = "com.google.android.gms.ads.APPLICATION_ID"
        const val AD_ID = "com.google.android.gms.permission.AD_ID"
    }
}
