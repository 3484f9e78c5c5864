/*
 * Test host helpers. androidProject builds an in-memory project with the Android application
 * plugin and this plugin, and applies the caller's cas settings. It then forces evaluation so the
 * afterEvaluate and onVariants callbacks run. runManifestTask runs a registered manifest task on
 * given text. TestServer is a local HTTP server that answers settings requests, counts them, and
 * on first use sets the cas.settings.url property to its address.
 */
package com.velvovik.gradleplugin

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * Plays the host: an Android application project with the plugin applied by id, evaluated.
 */
fun androidProject(appId: String, cas: CASExtension.() -> Unit = {}): Pair<Project, List<ApplicationVariant>> {
    val project = ProjectBuilder.builder().build()
    project.pluginManager.apply("com.android.application")
    project.extensions.getByType(ApplicationExtension::class.java).apply {
        namespace = appId
        compileSdk = 34
        // The plugin takes the settings id from variant.applicationId, so this is the bundle id
        // the server is asked for.
        defaultConfig.applicationId = appId
    }
    project.pluginManager.apply("com.velvovik.gradle-plugin")
    // Runs before evaluation, like a build script's cas block, so the plugin's afterEvaluate sees
    // these values.
    project.extensions.getByType(CASExtension::class.java).cas()
    val variants = ArrayList<ApplicationVariant>()
    project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
        .onVariants { variants.add(it) }
    val p = project as ProjectInternal
    // A ProjectBuilder project is never evaluated by itself. Stepping its state and broadcasting
    // afterEvaluate runs afterEvaluate blocks and lets the Android plugin create variants and call
    // onVariants.
    p.state.apply { toBeforeEvaluate(); toEvaluate(); toAfterEvaluate() }
    p.projectEvaluationBroadcaster.afterEvaluate(p, p.state)
    return project to variants
}

/**
 * Runs a manifest task on [merged], put where the manifest merger would; returns its output.
 */
fun runManifestTask(project: Project, taskName: String, merged: String): String {
    val task = project.tasks.getByName(taskName) as CASManifestTask
    // The paths come from the task's wiring; the parent folders are created because no earlier
    // build step runs.
    task.mergedManifest.get().asFile.apply { parentFile.mkdirs(); writeText(merged) }
    val output = task.updatedManifest.get().asFile.apply { parentFile.mkdirs() }
    // Runs the task action directly, with no up-to-date check and no upstream tasks.
    task.actions.forEach { it.execute(task) }
    return output.readText()
}

/**
 * The tests' settings server on 127.0.0.1: replies by bundle id, empty for an unknown one.
 */
object TestServer {
    val replies = HashMap<String, String>()
    val requests = AtomicInteger()

    init {
        // Port 0 takes any free port, read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            // Everything after "bundle=" is taken as the id, so bundle must be the last query
            // parameter.
            val id = exchange.requestURI.query.substringAfter("bundle=")
            val body = replies[id].orEmpty().toByteArray()
            // Length -1 tells HttpServer to send no body, so an unknown id gets an empty reply.
            exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Set in init, which runs on first access, so a test must touch TestServer before building
        // a project.
        System.setProperty("cas.settings.url", "http://127.0.0.1:${server.address.port}/cas-settings.php")
    }
}
