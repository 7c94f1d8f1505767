package com.dranoto.pcspeaker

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
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

@RunWith(AndroidJUnit4::class)
class WebRTCWebViewTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private class Handler : SslErrorHandler() {
        var answer: String? = null
        override fun proceed() { answer = "proceed" }
        override fun cancel() { answer = "cancel" }
    }

    private class Request(private val origin: String?) : PermissionRequest() {
        var granted: Boolean? = null
        override fun getOrigin(): Uri? = origin?.let(Uri::parse)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<out String>?) { granted = true }
        override fun deny() { granted = false }
    }

    private fun text(id: Int) = rule.activity.getString(id)
    private fun click(label: String) = rule.onNodeWithText(label).performClick()

    /** Answers the system's permission dialog as the user would. */
    private fun answerPermissions(grant: Boolean) {
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(NAMES)!!
        if (grant) shadowOf(rule.activity.application).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(NAMES, names).putExtra(RESULTS, IntArray(names.size) { result })
        shadow.receiveResult(request, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    private fun openWebView(port: String = "8443") {
        rule.activity.getSharedPreferences("webcam_prefs", Context.MODE_PRIVATE).edit()
            .putString("ip", "127.0.0.1").putString("port", port).commit()
        click(text(R.string.help_inputorscan))
        click(text(R.string.input_launch))
        rule.waitForIdle()
    }

    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

    private fun webView(): WebView? {
        rule.waitForIdle()
        return findWebView(rule.activity.window.decorView)
    }

    private fun sslError(error: Int): Handler {
        val view = webView()!!
        val handler = Handler()
        @Suppress("DEPRECATION")
        val certificate = SslCertificate("127.0.0.1", "127.0.0.1", "", "")
        val sslError = SslError(error, certificate, "https://127.0.0.1:8443/")
        rule.runOnUiThread { shadowOf(view).webViewClient.onReceivedSslError(view, handler, sslError) }
        rule.waitForIdle()
        return handler
    }

    @Test
    fun permissionGateAsksAgainThenLoadsPage() {
        answerPermissions(false)
        openWebView()
        answerPermissions(false)
        rule.onNodeWithText(text(R.string.web_required)).assertExists()
        assertNull(webView())
        click(text(R.string.web_grant))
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
        answerPermissions(true)
        openWebView(port = "443")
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
        answerPermissions(true)
        openWebView()
        val first = sslError(SslError.SSL_UNTRUSTED)
        assertNull(first.answer)
        click("Continue")
        assertEquals("proceed", first.answer)
        assertTrue(rule.activity.getSharedPreferences("ssl_prefs", Context.MODE_PRIVATE)
            .getBoolean("https://127.0.0.1:8443/_${SslError.SSL_UNTRUSTED}", false))
        assertEquals("proceed", sslError(SslError.SSL_UNTRUSTED).answer)
        rule.onNodeWithText("Continue").assertDoesNotExist()
    }

    @Test
    fun refusedCertificateReturnsToInput() {
        answerPermissions(true)
        openWebView()
        val refused = listOf(
            SslError.SSL_EXPIRED, SslError.SSL_IDMISMATCH, SslError.SSL_NOTYETVALID,
            SslError.SSL_DATE_INVALID, SslError.SSL_INVALID
        )
        assertEquals(refused.map { "cancel" }, refused.map { sslError(it).answer })
        rule.onNodeWithText("Continue").assertDoesNotExist()
        val inputTitle = rule.activity.getString(R.string.title_input, text(R.string.app_name))
        val cancelled = sslError(SslError.SSL_UNTRUSTED)
        click("Cancel")
        rule.onNodeWithText(inputTitle).assertExists()
        click(text(R.string.input_launch))
        val dismissed = sslError(SslError.SSL_UNTRUSTED)
        Espresso.pressBack()
        rule.onNodeWithText(inputTitle).assertExists()
        assertEquals(listOf("cancel", "cancel"), listOf(cancelled.answer, dismissed.answer))
    }
}
