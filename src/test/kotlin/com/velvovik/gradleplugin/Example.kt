package com.velvovik.gradleplugin

import java.io.File
import kotlin.system.exitProcess

/**
 * The README's example: plays the host for one Android application and prints what the plugin
 * did. Arguments: application id, AndroidManifest.xml path, then any of includeOptimal,
 * includeFamilies, useAdvertisingId=true|false.
 */
fun main(args: Array<String>) {
    // The first two arguments are the id and the manifest path; the rest are option words that
    // must match exactly.
    val options = args.drop(2)
    val (project, variants) = androidProject(args[0]) {
        includeOptimal = "includeOptimal" in options
        includeFamilies = "includeFamilies" in options
        // Any value but true (case ignored) gives false; leaving the option out gives null, which
        // leaves AD_ID alone.
        useAdvertisingId = options.find { it.startsWith("useAdvertisingId=") }?.substringAfter('=')?.toBoolean()
    }
    for (dependency in project.configurations.getByName("implementation").dependencies) {
        println("implementation ${dependency.group}:${dependency.name}:${dependency.version}")
    }
    for (variant in variants) {
        val file = CASSettings.getLinkFile(CASSettings.getResDir(project, variant), args[0])
        println("${variant.name} settings $file: " + if (file.exists()) file.readText() else "none")
    }
    for (task in project.tasks.withType(CASManifestTask::class.java)) {
        println("${task.name} wrote:\n" + runManifestTask(project, task.name, File(args[1]).readText()))
    }
    // Gradle's services keep threads running that would hold the JVM open.
    exitProcess(0)
}
