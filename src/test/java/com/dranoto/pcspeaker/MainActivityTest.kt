package com.dranoto.pcspeaker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranoto.pcspeaker.ui.QRScanActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private fun title(id: Int) = text(id, text(R.string.app_name))
    private fun click(id: Int) = rule.onNodeWithText(text(id)).performClick()
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()
    private fun prefs() = rule.activity.getSharedPreferences("webcam_prefs", Context.MODE_PRIVATE)

    private fun connect(ip: String, port: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(ip)
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(port)
        click(R.string.input_launch)
    }

    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

    private fun loadedUrl(): String? {
        rule.waitForIdle()
        return findWebView(rule.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }
    }

    private fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    private fun grantCameraAndMicrophone() =
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    @Test
    fun launchShowsHelpAndAsksForPermissionsOnce() {
        shows(title(R.string.title_help))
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
        listOf(R.string.help_step1, R.string.help_step2, R.string.help_step3).forEach { shows(text(it)) }
        shows(text(R.string.about_app_version_format, "1.3", "release"))
        val shadow = shadowOf(rule.activity)
        shadow.nextStartedActivity // the permission request
        for ((button, link) in listOf(R.string.help_visitwebsite to R.string.website, R.string.microsoftstore to R.string.microsoftstore)) {
            click(button)
            val intent = shadow.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(text(link), intent.dataString)
        }
        click(R.string.help_inputorscan)
        shows(title(R.string.title_input))
    }

    @Test
    fun typedAddressIsSavedAndOpened() {
        prefs().edit().putString("ip", "127.0.0.1").putString("port", "8443").commit()
        grantCameraAndMicrophone()
        click(R.string.help_inputorscan)
        shows("127.0.0.1")
        shows("8443")
        connect("127.0.0.1", "9443")
        assertEquals("9443", prefs().getString("port", null))
        assertEquals("https://127.0.0.1:9443/", loadedUrl())
        rule.onNodeWithText(title(R.string.title_input)).assertDoesNotExist()
    }

    @Test
    fun badAddressShowsErrorAndRetryReturnsToInput() {
        click(R.string.help_inputorscan)
        connect("", "")
        shows(title(R.string.title_error))
        shows(text(R.string.error_message))
        shows(text(R.string.error_ip))
        click(R.string.error_retry)
        connect("127.0.0.1", "")
        shows(text(R.string.error_port))
        click(R.string.error_retry)
        shows(title(R.string.title_input))
    }

    @Test
    fun addressRules() {
        grantCameraAndMicrophone()
        click(R.string.help_inputorscan)
        val cases = listOf(
            "255.255.255.255" to "1", "0.0.0.0" to "65535", "256.0.0.1" to "1", "01.2.3.4" to "1",
            "1.2.3" to "1", "1.2.3.4.5" to "1", "1.2.3.4" to "0", "1.2.3.4" to "65536",
            "1.2.3.4" to "99999999999", "1.2.3.4" to "80a"
        )
        val errors = cases.map { (ip, port) ->
            connect(ip, port)
            val shown = listOf(R.string.error_ip, R.string.error_port)
                .firstOrNull { rule.onAllNodesWithText(text(it)).fetchSemanticsNodes().isNotEmpty() }
            if (shown == null) back() else click(R.string.error_retry)
            shown
        }
        val ip = R.string.error_ip
        val port = R.string.error_port
        assertEquals(listOf(null, null, ip, ip, ip, ip, port, port, port, port), errors)
    }

    @Test
    fun scannedCodeConnects() {
        grantCameraAndMicrophone()
        click(R.string.help_inputorscan)
        val shadow = shadowOf(rule.activity)
        shadow.nextStartedActivityForResult // the permission request
        click(R.string.input_scanqrcode)
        val scan = shadow.nextStartedActivityForResult.intent
        assertEquals(QRScanActivity::class.java.name, scan.component?.className)
        assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"))
        val scanner = Robolectric.buildActivity(QRScanActivity::class.java, scan).setup().get()
        assertNotNull(scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner))

        shadow.receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "https://127.0.0.1:8443/path"))
        assertEquals("https://127.0.0.1:8443/", loadedUrl())
        assertEquals("127.0.0.1" to "8443", prefs().getString("ip", null) to prefs().getString("port", null))

        back()
        click(R.string.input_scanqrcode)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "https://127.0.0.1/"))
        rule.waitForIdle()
        shows(text(R.string.error_port))
    }

    @Test
    fun backAndHelpNavigation() {
        click(R.string.help_inputorscan)
        connect("127.0.0.1", "8443")
        back()
        shows(title(R.string.title_input))
        rule.onNodeWithText(text(R.string.help)).performScrollTo().performClick()
        shows(title(R.string.title_help))
        back()
        assertTrue(rule.activity.isFinishing)
    }
}
