/*
 * Shows a web page in a WebView inside Compose, but only after the app holds both camera and
 * microphone permission. Media permission requests from the page are granted only when they come
 * from the same scheme, host and port as the given URL. TLS errors are rejected, except for an
 * untrusted certificate, which the user may accept in a dialog. That acceptance is stored in
 * shared preferences under the key from sslExceptionKey, so later loads with the same URL and
 * certificate proceed without asking. The WebView reference and the pending SSL handler and error
 * live in Compose state, which lets the back handler, the dispose effect and the dialog reach
 * objects created inside the AndroidView factory.
 */
package com.dranoto.pcspeaker.ui

import android.Manifest
import android.content.Context
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import com.dranoto.pcspeaker.R
import java.security.MessageDigest

private fun effectivePort(uri: Uri): Int = when {
    uri.port != -1 -> uri.port
    uri.scheme.equals("https", ignoreCase = true) -> 443
    uri.scheme.equals("http", ignoreCase = true) -> 80
    else -> -1
}

private fun isSameOrigin(a: Uri?, b: Uri?): Boolean {
    if (a == null || b == null || a.host.isNullOrEmpty()) return false
    return a.scheme.equals(b.scheme, ignoreCase = true) &&
        a.host.equals(b.host, ignoreCase = true) &&
        effectivePort(a) == effectivePort(b)
}

// An accepted untrusted certificate is remembered per URL, error and certificate (its SHA-256),
// so another certificate for the same URL asks again. saveState gives the certificate's bytes on every API level.
private fun sslExceptionKey(error: SslError?): String {
    // If the error or its certificate is null, both der and sha256 end up null and no digest is
    // computed.
    val der = error?.certificate?.let { SslCertificate.saveState(it).getByteArray("x509-certificate") }
    val sha256 = der?.let { MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) } }
    // The key is the URL, the primary error code and the hex digest joined with underscores. A
    // null part is written as the text "null" by string concatenation.
    return error?.url + "_" + error?.primaryError + "_" + sha256
}

/**
 * Shows a permission prompt screen until both runtime permissions are granted, and only then
 * composes the WebView.
 */
@Composable
fun WebRTCWebView(url: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Permission handling
    var permissionsGranted by remember { mutableStateOf(false) }
    val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        permissionsGranted = result.values.all { it }
    }
    // Runs once when this composable enters composition. The system prompt is launched only if at
    // least one permission is still missing.
    LaunchedEffect(Unit) {
        if (!permissions.all { ContextCompat.checkSelfPermission(context, it) == PermissionChecker.PERMISSION_GRANTED }) {
            launcher.launch(permissions)
        } else {
            permissionsGranted = true
        }
    }
    // This early return keeps everything below out of composition. The button lets the user ask
    // again after a refusal.
    if (!permissionsGranted) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.web_required))
            Spacer(Modifier.height(16.dp))
            Button(onClick = { launcher.launch(permissions) }) { Text(stringResource(R.string.web_grant)) }
        }
        return
    }

    Column{
        // WebView configuration
        var webView by remember { mutableStateOf<WebView?>(null) }
        // SSL handling
        var showSslDialog by remember { mutableStateOf(false) }
        // Holds the handler that onReceivedSslError left undecided until the dialog calls proceed
        // or cancel on it.
        var sslHandler by remember { mutableStateOf<SslErrorHandler?>(null) }
        var sslError by remember { mutableStateOf<SslError?>(null) }

        if (showSslDialog) {
            // Continue stores the key for this error with the value true and then proceeds. Cancel
            // and dismissing the dialog both cancel the handler and leave the screen through
            // onBack.
            AlertDialog(
                onDismissRequest = { sslHandler?.cancel(); showSslDialog = false; onBack() },
                confirmButton = {
                    TextButton(onClick = {
                        // Store the SSL exception
                        val prefs = context.getSharedPreferences("ssl_prefs", Context.MODE_PRIVATE)
                        prefs.edit().putBoolean(sslExceptionKey(sslError), true).apply()

                        // Proceed with the SSL error
                        sslHandler?.proceed()
                        showSslDialog = false
                    }) { Text("Continue") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        sslHandler?.cancel()
                        showSslDialog = false
                        onBack()
                    }) { Text("Cancel") }
                },
                title = { Text("Security warning") },
                text = {
                    Text("This site's security certificate is not trusted by your device.\n\nThis usually means the server is using a self-signed certificate.\n\nURL: ${sslError?.url}\n\nDo you want to proceed anyway?")
                }
            )
        }

        // Handle back navigation
        BackHandler {
            // Loads a blank page before destroying, so the page's running content, such as media
            // streams, is stopped.
            webView?.loadUrl("about:blank")
            webView?.destroy()
            // Setting the reference to null turns the dispose effect's safe calls into no-ops, so
            // the view is not destroyed twice.
            webView = null
            onBack()
        }

        // Clean up WebView when the composable is removed from composition
        DisposableEffect(Unit) {
            // Runs when this composable leaves composition for any reason, not only on back
            // navigation.
            onDispose {
                webView?.loadUrl("about:blank")
                webView?.destroy()
                webView = null
            }
        }

        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // The factory runs when the view is created, so this is where the state gets
                    // the reference used by the back handler and the dispose effect.
                    webView = this
                    settings.apply {
                        javaScriptEnabled = true
                        // Lets media start without a tap, so a stream can begin as soon as the
                        // page sets it up.
                        mediaPlaybackRequiresUserGesture = false
                        domStorageEnabled = true
                        databaseEnabled = true
                        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        // Together with clearCache below, this makes every load fetch from the
                        // server instead of a stored copy.
                        cacheMode = WebSettings.LOAD_NO_CACHE
                        javaScriptCanOpenWindowsAutomatically = true
                        loadsImagesAutomatically = true
                        setRenderPriority(WebSettings.RenderPriority.HIGH)
                    }
                    // Use a hardware layer
                    setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    webChromeClient = object : WebChromeClient() {
                        // Called when page script asks for resources such as camera or microphone.
                        // It is answered right here, with no dialog.
                        override fun onPermissionRequest(request: PermissionRequest?) {
                            println("✅ Permission request: ${request?.resources?.joinToString()}")
                            // With no request there is nothing to grant or deny.
                            if (request == null) return
                            // Grant the requested permissions only to the origin of the configured URL
                            if (isSameOrigin(request.origin, Uri.parse(url))) {
                                // The URL is parsed again on each request. For example, a page at
                                // the configured host and port gets every resource it asked for,
                                // and a frame from another host is denied.
                                request.grant(request.resources)
                                println("✅ Permissions granted to WebView")
                            } else {
                                request.deny()
                                println("⚠️ Permissions denied for ${request.origin}")
                            }
                        }

                        // Only logs, then defers to the base behaviour.
                        override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                            println("⚠️ Permission request canceled")
                            super.onPermissionRequestCanceled(request)
                        }
                    }
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            println("✅ Page loaded: $url")
                        }
                        // Returning false keeps every navigation inside this WebView instead of
                        // handing it to another app.
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            println("Loading URL: ${request?.url}")
                            return false // Allow all URLs to load within WebView
                        }
                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                            super.onReceivedError(view, request, error)
                            println("❌ WebView Error: ${error?.description} for ${request?.url}")
                        }

                        // Every branch must end with proceed or cancel on the handler, except the
                        // dialog branch, which leaves the handler open until the user decides.
                        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                            val errorReason = error?.primaryError

                            // Only untrusted certificates can be accepted by the user; all other errors are rejected
                            when (errorReason) {
                                // These errors are cancelled at once, so the page load fails with
                                // no prompt.
                                SslError.SSL_EXPIRED,
                                SslError.SSL_IDMISMATCH,
                                SslError.SSL_NOTYETVALID,
                                SslError.SSL_DATE_INVALID,
                                SslError.SSL_INVALID -> {
                                    println("⚠️ SSL Error: $errorReason")
                                    handler?.cancel()
                                }
                                // Only this case can be accepted, either from a stored exception
                                // or through the dialog.
                                SslError.SSL_UNTRUSTED -> {
                                    val prefs = context.getSharedPreferences("ssl_prefs", Context.MODE_PRIVATE)
                                    val key = sslExceptionKey(error)

                                    // An unknown key reads as false. A new certificate gives a new
                                    // digest and therefore a new key, so the dialog appears again.
                                    if (prefs.getBoolean(key, false)) {
                                        // User previously granted an exception for this URL, error and certificate
                                        handler?.proceed()
                                    } else {
                                        // Show a dialog to the user to decide whether to proceed
                                        // We'll store the handler and error to use if the user decides to proceed
                                        sslHandler = handler
                                        sslError = error
                                        // Setting this state recomposes the composable and shows
                                        // the dialog.
                                        showSslDialog = true
                                        // Don't call handler.proceed() or handler.cancel() yet
                                        // We'll wait for the user's decision
                                    }
                                }
                                else -> {
                                    // Covers a null error and any code not listed above.
                                    println("⚠️ SSL Error: Unknown")
                                    handler?.cancel()
                                }
                            }
                        }
                    }
                    // Clear cache and history before loading
                    clearCache(true)
                    // With the history cleared, back navigation inside the page starts from this
                    // load.
                    clearHistory()
                    // The load comes after both clients are attached, so the very first request
                    // already goes through the permission and SSL handling above.
                    loadUrl(url)
                    println("✅ WebView loading: $url")
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
