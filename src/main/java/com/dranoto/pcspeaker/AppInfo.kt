/*
 * Formats the version name and build type into a string resource and joins the resulting lines
 * with newlines.
 */
package com.dranoto.pcspeaker

import android.content.Context

object AppInfo {
    fun all(context: Context): String {
        val items = listOf(
            appVersion(context)
        )
        return items.joinToString("\n")
    }

    private fun appVersion(context: Context): String {
        return context.getString(R.string.about_app_version_format, BuildConfig.VERSION_NAME, BuildConfig.BUILD_TYPE)
    }
}
