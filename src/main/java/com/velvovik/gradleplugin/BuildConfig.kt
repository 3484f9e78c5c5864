/*
 * Holds constant strings for the plugin: its log tag, display name, Maven group and version
 * values.
 */
package com.velvovik.gradleplugin

object BuildConfig {
    const val TAG = "CAS Gradle Plugin"
    const val DISPLAY_NAME = "CAS Gradle Plugin"
    const val GROUP = "com.velvovik"
    const val VERSION = "3.9.10"
    const val GLOBAL_VERSION = "3.9.10"
}
