/*
 * Creates the `cas` extension and, once the build script has run, adds the chosen solutions'
 * artifacts as implementation dependencies. For each application variant it refreshes the settings
 * file for the application id and adds that file's res folder as a source. It then chains a
 * CASManifestTask into the MERGED_MANIFEST transform and hands it the AdMob app id read at
 * configuration time.
 */
package com.velvovik.gradleplugin

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.velvovik.gradleplugin.util.titleCaseFirstChar
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Applied after com.android.application as id com.velvovik.gradle-plugin.
 */
class CASPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val cas = project.extensions.create("cas", CASExtension::class.java)
        // The flags are read in afterEvaluate because the `cas { }` block has only run by then; in
        // apply they would still be false.
        project.afterEvaluate {
            if (cas.includeOptimal) addDependencies(project, Solutions.Optimal)
            if (cas.includeFamilies) addDependencies(project, Solutions.Families)
        }

        // getByType throws when the Android application extension is absent, so
        // com.android.application must already be applied.
        val androidComponents = project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
        androidComponents.onVariants { variant ->
            val casId = variant.applicationId.get()
            val resDir = CASSettings.getResDir(project, variant)
            val casSettings = CASSettings.getLinkFile(resDir, casId)
            CASSettings.tryRefreshCASSettings(project.logger, casId, casSettings)
            variant.sources.res?.addStaticSourceDirectory(resDir.path)

            // Read after the refresh so the id comes from the latest file; with no file or no id
            // this is null and the task input stays unset.
            val adMobAppId = CASSettings.getCASSettings(casSettings)?.adMobAppId
            val task = project.tasks.register(
                "cas${variant.name.titleCaseFirstChar()}Manifest",
                CASManifestTask::class.java
            ) {
                it.adMobAppId.set(adMobAppId)
                it.useAdvertisingId.set(cas.useAdvertisingId)
            }
            // The previous merged manifest is fed into mergedManifest, and updatedManifest becomes
            // the MERGED_MANIFEST seen by later consumers.
            variant.artifacts.use(task)
                .wiredWithFiles(CASManifestTask::mergedManifest, CASManifestTask::updatedManifest)
                .toTransform(SingleArtifact.MERGED_MANIFEST)
        }
    }

    private fun addDependencies(project: Project, solution: Array<Artifact>) {
        for (artifact in solution) {
            project.dependencies.add("implementation", artifact.getDependency())
        }
    }
}
