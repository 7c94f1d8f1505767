package com.dranoto.pcspeaker

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    @Test
    fun launchShowsHelpAndAsksForPermissionsOnce() {
        rule.onNodeWithText(text(R.string.title_help, text(R.string.app_name))).assertExists()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult.intent
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.action)
        assertArrayEquals(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET),
            request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
        )
        assertNull(shadow.nextStartedActivityForResult)
    }

    @Test
    fun helpShowsStepsVersionAndLinks() {
        listOf(R.string.help_step1, R.string.help_step2, R.string.help_step3).forEach {
            rule.onNodeWithText(text(it)).assertExists()
        }
        rule.onNodeWithText(text(R.string.about_app_version_format, "1.3", "release")).assertExists()
        val shadow = shadowOf(rule.activity)
        shadow.nextStartedActivity // the permission request
        for ((button, link) in listOf(R.string.help_visitwebsite to R.string.website, R.string.microsoftstore to R.string.microsoftstore)) {
            rule.onNodeWithText(text(button)).performClick()
            val intent = shadow.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(text(link), intent.dataString)
        }
        rule.onNodeWithText(text(R.string.help_inputorscan)).performClick()
        rule.onNodeWithText(text(R.string.title_input, text(R.string.app_name))).assertExists()
    }
}
