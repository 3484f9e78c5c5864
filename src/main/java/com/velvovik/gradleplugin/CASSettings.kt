/*
 * Keeps a per-variant JSON settings file under the build's intermediates folder current, then
 * reads the AdMob app id from it. tryRefreshCASSettings creates the file's directory and reuses a
 * still-fresh copy remembered from earlier in this process. Failing that, it downloads the file
 * once it is older than six hours. The in-memory cache maps file names to the last file written,
 * so another variant's file with the same name can be copied instead of fetched. getResDir and
 * getLinkFile build the paths that both refresh and getCASSettings use.
 */
package com.velvovik.gradleplugin

import com.android.build.api.variant.Variant
import groovy.json.JsonSlurper
import java.io.File
import java.net.URL
import org.gradle.api.Project
import org.gradle.api.logging.Logger

object CASSettings {
    private const val BASE_URL = "https://settings.example/cas-settings.php"

    class Data(val adMobAppId: String?)

    private val cache = HashMap<String, File>()

    /**
     * Joins the id's length with its lowercased last char, so "com.example.app" gives "15p"; an
     * empty casId makes last() throw NoSuchElementException.
     */
    private fun getFileSuffix(casId: String): String {
        return (casId.length.toString() + casId.last().lowercaseChar())
    }

    fun getResDir(project: Project, variant: Variant): File {
        return File(project.buildDir, "/intermediates/cas/${variant.name}/res")
    }

    fun getLinkFile(resDir: File, casId: String): File {
        return File(resDir,"raw/cas_settings${getFileSuffix(casId)}.json")
    }

    /**
     * Returns null when the file is missing or blank, and deletes a blank file so the next refresh
     * treats it as not found; a top-level JSON value that is not an object makes the Map cast
     * throw.
     */
    fun getCASSettings(casSettings: File): Data? {
        if (casSettings.exists()) {
            val settingsText = casSettings.readText()
            if (settingsText.isNotBlank()) {
                val json = JsonSlurper().parseText(settingsText) as Map<*, *>
                return Data(json["admob_app_id"] as String?)
            } else {
                casSettings.delete()
            }
        }
        return null
    }

    fun tryRefreshCASSettings(logger: Logger,
                              casId: String,
                              casSettings: File) {
        // Remembered before any download so the final log can say "added" rather than "updated".
        val casSettingNotFound = !casSettings.exists()
        if (casSettingNotFound) {
            val dir = casSettings.parentFile
            if (!dir.exists() && !dir.mkdirs()) {
                logger.error(
                    "{}: Failed create directory for App link file: {}",
                    BuildConfig.TAG, dir
                )
                return
            }

            // A missing file can take a fresh copy written for another variant and skip the
            // network.
            if (tryCopyFromCache(logger, casSettings)) return
        }

        // File.lastModified returns 0 for a missing file, so a file that is still missing always
        // counts as expired here and goes on to download.
        if (isSettingsFileExpired(casSettings)) {
            if (tryCopyFromCache(logger, casSettings)) return

            val url = getSettingsFileUrl(casId)
            // Don't retry download, if failed.
            val content = try {
                url.readBytes()
            } catch (e: Exception) {
                logger.error("{}: Server connect failed", BuildConfig.TAG, e)
                return
            }
            // An empty body is treated as an unregistered id, and no file is written, so the next
            // build will try again.
            if (content.isEmpty()) {
                logger.error("""
                    ${BuildConfig.TAG}: app id '$casId' is not registered in CAS.AI.
                    If you haven't created an CAS account and registered an app yet, just ignore this message.
                    """.trimIndent())
                return
            }
            try {
                casSettings.writeBytes(content)
            } catch (e: Exception) {
                logger.error("{}: App link file write failed", BuildConfig.TAG, e)
                return
            }
            // Registers the written file so later variants asking for the same file name copy it
            // instead of downloading.
            cache[casSettings.name] = casSettings

            logger.info(
                "{}: App link file in resources {}: {}",
                BuildConfig.TAG,
                if (casSettingNotFound) "added" else "updated",
                variantPath(casSettings)
            )
        } else {
            logger.info(
                "{}: App link file UP-TO-DATE: {}", BuildConfig.TAG,
                variantPath(casSettings)
            )
        }
    }

    private fun getSettingsFileUrl(appId: String): URL {
        // The system property cas.settings.url, when set, replaces BASE_URL, and the query string
        // is appended to either one.
        val baseUrl = System.getProperty("cas.settings.url", BASE_URL)
        return URL("$baseUrl?platform=0&apply=config&bundle=$appId")
    }

    private fun tryCopyFromCache(logger: Logger, casSettings: File) : Boolean {
        val cached = cache[casSettings.name]
        // The cached source must itself be under six hours old, or the copy would only spread a
        // stale file.
        if (cached != null && !isSettingsFileExpired(cached)) {
            cached.copyTo(casSettings, true)

            logger.info(
                "{}: App link file copied from {} to {}",
                BuildConfig.TAG, variantPath(cached), variantPath(casSettings)
            )
            return true
        }
        return false
    }

    fun isSettingsFileExpired(casSettings: File): Boolean {
        // The 21600000 ms is 6 × 60 × 60 × 1000; a file last modified before that moment is
        // expired.
        val expired = System.currentTimeMillis() - 21600000 // 6 hours
        return casSettings.lastModified() < expired
    }

    private fun variantPath(file: File): String {
        // If the marker is absent, indexOf gives -1 and the substring starts at index 18 of the
        // full path.
        return file.absolutePath.let { path ->
            '\'' + path.substring(path.indexOf("/intermediates/cas/") + 19) + '\''
        }
    }
}
