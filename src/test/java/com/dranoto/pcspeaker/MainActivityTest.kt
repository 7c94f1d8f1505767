/*
 * Robolectric tests that drive MainActivity through its help, input, error and web screens.
 * Helpers find Compose nodes by resolved string resources, fill the input screen's two fields,
 * search the view tree for the WebView, and feed fake permission replies and SSL errors into the
 * activity through its shadows. The rule launches the activity before each test, so its launch
 * permission request is already queued: tests answer it, grant permissions in advance, or drain it
 * before reading later started activities.
 */
package com.dranoto.pcspeaker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dranoto.pcspeaker.ui.QRScanActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Extra keys under which the permission request intent lists the asked names and the reply carries
 * one grant result per name; answerPermissions builds replies with both.
 */
private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

// Two self-signed certificates for CN=127.0.0.1; the first one's SHA-256 is 9d3f…ffbb.
private val FIRST_CERTIFICATE = """
-----BEGIN CERTIFICATE-----
MIIBQDCB56ADAgECAgg5u3ZESXrZmTAKBggqhkjOPQQDAjAUMRIwEAYDVQQDEwkx
MjcuMC4wLjEwIBcNMjYxMjE4MDAzOTE5WhgPMjEyNjExMjQwMDM5MTlaMBQxEjAQ
BgNVBAMTCTEyNy4wLjAuMTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHg/awtr
469YFlczpr1AHl/WNsBVEspbiLPDPFKIFBFXfMgBPY1QgVi3tw1lHtZURPY4IFRl
y/P8pDuRsmPYXFmjITAfMB0GA1UdDgQWBBRW/o0uQHe41qyv0e18L87fCVJylTAK
BggqhkjOPQQDAgNIADBFAiEA8RNrf+h+3E+xKsrvsBTqzveMnxjPu6/7HHyosUII
y8ACIDEPg5imfsYRPMfHNRnD/TMbgopu7ST5a4rAHDj5TukC
-----END CERTIFICATE-----
"""
/**
 * A second certificate for the same host shows that a remembered answer is tied to one
 * certificate.
 */
private val SECOND_CERTIFICATE = """
-----BEGIN CERTIFICATE-----
MIIBQTCB56ADAgECAghzrLsyY4O/VTAKBggqhkjOPQQDAjAUMRIwEAYDVQQDEwkx
MjcuMC4wLjEwIBcNMjYxMjE4MDAzOTIyWhgPMjEyNjExMjQwMDM5MjJaMBQxEjAQ
BgNVBAMTCTEyNy4wLjAuMTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABJ6nbr3r
i1fW/xVnYo3rbJUWHNI9jIifPG6U9X45qHQ/bk4gccOxqhOV1LomM7uOKQZAouZp
cdIkqC9ONEqqOvajITAfMB0GA1UdDgQWBBSLfIqeXUYWHIU2R6czcXZHpJsNRjAK
BggqhkjOPQQDAgNJADBGAiEA/oqVsQ5R5uhy9I7emYkb7KlJRpHajpCBJHZmPv2q
L/0CIQC+Pmz8uWIEa7yM9jLj+jNfewA/5s9Jbxtpb8seu2fXgQ==
-----END CERTIFICATE-----
"""

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Records which answer the activity gave to an SSL error; null means it is still waiting, for
     * example on the Continue/Cancel dialog.
     */
    private class Handler : SslErrorHandler() {
        var answer: String? = null
        override fun proceed() { answer = "proceed" }
        override fun cancel() { answer = "cancel" }
    }

    /**
     * A page permission request for camera and microphone whose origin may be null; granted stays
     * null until the activity calls grant or deny.
     */
    private class Request(private val origin: String?) : PermissionRequest() {
        var granted: Boolean? = null
        override fun getOrigin(): Uri? = origin?.let(Uri::parse)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<out String>?) { granted = true }
        override fun deny() { granted = false }
    }

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * Fills the app name into a title format string, as the screen titles do.
     */
    private fun title(id: Int) = text(id, text(R.string.app_name))
    private fun click(label: String) = rule.onNodeWithText(label).performClick()
    private fun click(id: Int) = click(text(id))
    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()
    /**
     * The same preferences file the activity uses for the saved address, under the keys "ip" and
     * "port".
     */
    private fun prefs() = rule.activity.getSharedPreferences("webcam_prefs", Context.MODE_PRIVATE)

    /**
     * The first editable node is taken as the address and the second as the port; replacement
     * overwrites any value loaded from preferences.
     */
    private fun connect(ip: String, port: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(ip)
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(port)
        click(R.string.input_launch)
        rule.waitForIdle()
    }

    /**
     * Depth-first search that returns the first WebView found, or null when none is attached,
     * which tells the web screen apart from the error and input screens.
     */
    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

    private fun webView(): WebView? {
        rule.waitForIdle()
        return findWebView(rule.activity.window.decorView)
    }

    /**
     * Goes through the back dispatcher on the UI thread, so Compose back handlers see it as they
     * would a system back.
     */
    private fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * Granting in advance keeps the web screen from raising its own permission request.
     */
    private fun grantCameraAndMicrophone() =
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /**
     * The default port matches the URL that sslError reports.
     */
    private fun openGrantedWebView(port: String = "8443") {
        grantCameraAndMicrophone()
        click(R.string.help_inputorscan)
        connect("127.0.0.1", port)
    }

    /** Answers the system's permission dialog as the user would. */
    private fun answerPermissions(grant: Boolean) {
        val shadow = shadowOf(rule.activity)
        // The next activity started for result must be the permission dialog; the !! below fails
        // the test if it has no names.
        val request = shadow.nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(NAMES)!!
        // The shadow's grants are updated before the reply, so later permission checks agree with
        // it.
        if (grant) shadowOf(rule.activity.application).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().putExtra(NAMES, names).putExtra(RESULTS, IntArray(names.size) { result }))
        rule.waitForIdle()
    }

    /**
     * Calls the WebView client's onReceivedSslError directly for the given error code and
     * certificate at a fixed 8443 URL, and returns the handler so the answer can be checked.
     */
    private fun sslError(error: Int, pem: String = FIRST_CERTIFICATE): Handler {
        val view = webView()!!
        val handler = Handler()
        val certificate = CertificateFactory.getInstance("X.509").generateCertificate(pem.byteInputStream())
        val sslError = SslError(error, SslCertificate(certificate as X509Certificate), "https://127.0.0.1:8443/")
        rule.runOnUiThread { shadowOf(view).webViewClient.onReceivedSslError(view, handler, sslError) }
        rule.waitForIdle()
        return handler
    }

    @Test
    fun launchShowsHelpAndAsksForPermissionsOnce() {
        shows(title(R.string.title_help))
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult.intent
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.action)
        assertArrayEquals(
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET),
            request.getStringArrayExtra(NAMES)
        )
        // No second queued request proves the launch asks only once.
        assertNull(shadow.nextStartedActivityForResult)
    }

    @Test
    fun helpShowsStepsVersionAndLinks() {
        // The version line is expected to be formatted with "1.3" and "release".
        listOf(R.string.help_step1, R.string.help_step2, R.string.help_step3).forEach { shows(text(it)) }
        shows(text(R.string.about_app_version_format, "1.3", "release"))
        val shadow = shadowOf(rule.activity)
        shadow.nextStartedActivity // the permission request
        // Each pair maps a button label to the string resource its ACTION_VIEW intent must carry
        // as data.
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
        // commit writes synchronously, so the input screen reads these values when it opens.
        prefs().edit().putString("ip", "127.0.0.1").putString("port", "8443").commit()
        grantCameraAndMicrophone()
        click(R.string.help_inputorscan)
        shows("127.0.0.1")
        shows("8443")
        connect("127.0.0.1", "9443")
        assertEquals("9443", prefs().getString("port", null))
        assertEquals("https://127.0.0.1:9443/", shadowOf(webView()).lastLoadedUrl)
        // A valid address leaves the input screen for the web screen and stores the new port.
        rule.onNodeWithText(title(R.string.title_input)).assertDoesNotExist()
    }

    @Test
    fun badAddressShowsErrorAndRetryReturnsToInput() {
        grantCameraAndMicrophone()
        click(R.string.help_inputorscan)
        connect("", "")
        shows(title(R.string.title_error))
        shows(text(R.string.error_message))
        val cases = listOf(
            "" to "", "255.255.255.255" to "1", "0.0.0.0" to "65535", "256.0.0.1" to "1", "01.2.3.4" to "1",
            "1.2.3" to "1", "127.0.0.1" to "", "127.0.0.1" to "0", "127.0.0.1" to "65536", "127.0.0.1" to "80a"
        )
        // Each case starts where the previous one ended: with no WebView the error screen is up,
        // so Retry is clicked, otherwise back leaves the web screen. The recorded value is
        // whichever error text appears, or null when the address was accepted.
        val errors = cases.map { (ip, port) ->
            if (webView() == null) click(R.string.error_retry) else back()
            connect(ip, port)
            listOf(R.string.error_ip, R.string.error_port)
                .firstOrNull { rule.onAllNodesWithText(text(it)).fetchSemanticsNodes().isNotEmpty() }
        }
        val ip = R.string.error_ip
        val port = R.string.error_port
        assertEquals(listOf(ip, null, null, ip, ip, ip, port, port, port, port), errors)
        click(R.string.error_retry)
        shows(title(R.string.title_input))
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
        // Building the scanner from the same intent checks that it inflates the barcode scanner
        // view.
        val scanner = Robolectric.buildActivity(QRScanActivity::class.java, scan).setup().get()
        assertNotNull(scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner))

        // A scanned URL with a path loads only scheme, host and port, and its address and port are
        // saved.
        shadow.receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "https://127.0.0.1:8443/path"))
        assertEquals("https://127.0.0.1:8443/", shadowOf(webView()).lastLoadedUrl)
        assertEquals("127.0.0.1" to "8443", prefs().getString("ip", null) to prefs().getString("port", null))

        back()
        click(R.string.input_scanqrcode)
        // A scanned URL with no explicit port is refused with the port error rather than given a
        // default.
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
        // The help control may sit below the visible area, so it is scrolled into view before the
        // click.
        rule.onNodeWithText(text(R.string.help)).performScrollTo().performClick()
        shows(title(R.string.title_help))
        back()
        // Back from the help screen finishes the activity.
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun webViewAsksAgainForPermissionsThenLoadsPage() {
        // The launch request is denied, so the web screen must ask again.
        answerPermissions(false)
        click(R.string.help_inputorscan)
        connect("127.0.0.1", "8443")
        answerPermissions(false)
        // While permissions are denied, the web screen shows only the explanation and a grant
        // button, with no WebView.
        shows(text(R.string.web_required))
        assertNull(webView())
        click(R.string.web_grant)
        answerPermissions(true)
        val view = webView()!!
        assertEquals("https://127.0.0.1:8443/", shadowOf(view).lastLoadedUrl)
        with(view.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && javaScriptCanOpenWindowsAutomatically)
            assertFalse(mediaPlaybackRequiresUserGesture)
            assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode)
            assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, mixedContentMode)
        }
    }

    @Test
    fun pagePermissionsGoOnlyToTheSameOrigin() {
        // Port 443 makes both an explicit :443 and an omitted port match the page.
        openGrantedWebView(port = "443")
        val client = shadowOf(webView()!!).webChromeClient
        val origins = listOf(
            "https://127.0.0.1", "HTTPS://127.0.0.1:443", "http://127.0.0.1:443",
            "https://127.0.0.2", "https://127.0.0.1:8443", null
        )
        val granted = origins.map { origin -> Request(origin).also { client.onPermissionRequest(it) }.granted }
        assertEquals(listOf(true, true, false, false, false, false), granted)
    }

    @Test
    fun untrustedCertificateIsAcceptedOnceThenRemembered() {
        openGrantedWebView()
        val first = sslError(SslError.SSL_UNTRUSTED)
        // The first untrusted error waits on the dialog instead of answering.
        assertNull(first.answer)
        click("Continue")
        assertEquals("proceed", first.answer)
        // The stored key joins URL, error code and the certificate's SHA-256 in hex with
        // underscores.
        assertTrue(rule.activity.getSharedPreferences("ssl_prefs", Context.MODE_PRIVATE)
            .getBoolean("https://127.0.0.1:8443/_${SslError.SSL_UNTRUSTED}_" +
                "9d3f247c4183e3610d64b796bdb172c46de4f9ab820b2ce30b8d95fcea28ffbb", false))
        assertEquals("proceed", sslError(SslError.SSL_UNTRUSTED).answer)
        rule.onNodeWithText("Continue").assertDoesNotExist()
        // The same URL and error with another certificate does not match the key, so the dialog
        // returns and the handler waits.
        assertNull(sslError(SslError.SSL_UNTRUSTED, SECOND_CERTIFICATE).answer)
        shows("Continue")
    }

    @Test
    fun refusedCertificateReturnsToInput() {
        openGrantedWebView()
        val refused = listOf(
            SslError.SSL_EXPIRED, SslError.SSL_IDMISMATCH, SslError.SSL_NOTYETVALID,
            SslError.SSL_DATE_INVALID, SslError.SSL_INVALID
        )
        // Expired, mismatched, not-yet-valid, bad-date and invalid certificates are cancelled at
        // once with no dialog.
        assertEquals(refused.map { "cancel" }, refused.map { sslError(it).answer })
        rule.onNodeWithText("Continue").assertDoesNotExist()
        val cancelled = sslError(SslError.SSL_UNTRUSTED)
        click("Cancel")
        shows(title(R.string.title_input))
        // Launch reuses the address still in the fields.
        click(R.string.input_launch)
        val dismissed = sslError(SslError.SSL_UNTRUSTED)
        // Dismissing the dialog with system back cancels, just like the Cancel button, and returns
        // to input.
        Espresso.pressBack()
        shows(title(R.string.title_input))
        assertEquals(listOf("cancel", "cancel"), listOf(cancelled.answer, dismissed.answer))
    }
}
