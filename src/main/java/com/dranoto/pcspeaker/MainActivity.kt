/*
 * Runs the app's single activity. At start it asks for any of the camera, microphone and internet
 * permissions not yet granted, then shows a Compose screen flow without waiting for the answer. A
 * remembered Screen value, starting at Help, chooses what fills the Scaffold. Help leads to Input;
 * Input either shows Error or opens the WebView with an https URL built from a checked IPv4
 * address and port; Error returns to Input. The top bar is hidden while the WebView shows, and
 * system back returns from the WebView to Input but closes the activity from any other screen.
 */
package com.dranoto.pcspeaker

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.dranoto.pcspeaker.ui.ErrorScreen
import com.dranoto.pcspeaker.ui.HelpScreen
import com.dranoto.pcspeaker.ui.InputScreen
import com.dranoto.pcspeaker.ui.WebRTCWebView
import com.dranoto.pcspeaker.ui.theme.PCSpeakerTheme
import java.net.MalformedURLException
import java.net.URL

class MainActivity : ComponentActivity() {

    // 定义需要动态请求的权限列表
    private val requiredPermissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.INTERNET
    )

    // 定义权限请求启动器（会自动触发权限弹窗）
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // 检查所有权限是否已授予（结果目前未使用）
        permissions.all { it.value }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        // 启用 WebView 调试
        WebView.setWebContentsDebuggingEnabled(true)

        // Permissions are requested before setContent, so the system dialog appears over the first
        // composed screen while the UI is already running.
        requestPermissions()

        setContent {
            PCSpeakerTheme {
                MultiScreens()
            }
        }
    }

    private fun requestPermissions() {
        // Only permissions not yet granted are passed to the launcher, and when every one is
        // granted no dialog is launched at all.
        val missingPermissions = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

        if (missingPermissions.isNotEmpty()) {
            // 启动权限请求
            permissionLauncher.launch(missingPermissions)
        }
    }

    @Composable
    fun MultiScreens(modifier: Modifier = Modifier) {
        // Held with remember rather than a saveable state, so it survives recomposition but not
        // activity recreation such as rotation, after which the flow starts again at Help.
        var currentScreen by remember {
            mutableStateOf<Screen>(Screen.Help)
        }

        // The lambda reads currentScreen when it runs, not when it is created, so keying remember
        // on the activity alone still acts on the latest screen.
        val backCallback = remember(this) {
            {
                if (currentScreen is Screen.WebView) {
                    currentScreen = Screen.Input
                } else {
                    finish()
                }
            }
        }

        // 在 Compose 内拦截系统返回
        BackHandler(onBack = backCallback)
        // The content lambda's `it` is the Scaffold inner padding; help, input and error screens
        // apply it, while the WebView, which has no top bar, fills the whole window.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                val title = stringResource(R.string.app_name)
                if (currentScreen !is Screen.WebView) {
                    CenterAlignedTopAppBar(
                        title = {
                            when (currentScreen) {
                                is Screen.Help -> {
                                    Text(stringResource(R.string.title_help, title))
                                }

                                is Screen.Input -> {
                                    Text(stringResource(R.string.title_input, title))
                                }

                                is Screen.Error -> {
                                    Text(stringResource(R.string.title_error, title))
                                }

                                else -> {
                                    Text("")
                                }
                            }
                        },
                        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            titleContentColor = MaterialTheme.colorScheme.primary,
                        ),
                    )
                }
            },
            content = {
                when (val screen = currentScreen) {
                    is Screen.Help -> {
                        HelpScreen(onGetStarted = {
                            currentScreen = Screen.Input
                        },
                            onOpenSettings = {

                            },
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(it))
                    }

                    is Screen.Input -> {
                        InputScreen(
                            onLaunch = { ip, port ->
                                // Build https URL
                                val url = "https://$ip:$port/"
                                // Validate basic fields
                                if (!isValidIp(ip)) {
                                    // Returning here skips the port check, so when both fields are
                                    // bad only the IP error is shown.
                                    currentScreen = Screen.Error(getString(R.string.error_ip))
                                    return@InputScreen
                                }
                                if (!isValidPort(port)) {
                                    currentScreen = Screen.Error(getString(R.string.error_port))
                                    return@InputScreen
                                }
                                currentScreen = Screen.WebView(url)
                            },
                            onHelp = {
                                currentScreen = Screen.Help
                            },
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(it)
                        )
                    }

                    is Screen.WebView -> {
                        // The WebView gets its own back action that also goes to Input, matching
                        // the system back handler above.
                        WebRTCWebView(
                            url = screen.url,
                            onBack = { currentScreen = Screen.Input },
                            modifier = Modifier
                                .fillMaxSize()
                        )
                    }

                    is Screen.Error -> {
                        // The error screen's action leads back to Input so the user can correct
                        // the fields.
                        ErrorScreen(
                            message = screen.message,
                            onOpenSettings = { currentScreen = Screen.Input },
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(it)
                        )
                    }
                }
            }
        )
    }

    private fun isValidUrl(url: String): Boolean {
        return try {
            URL(url)
            true
        } catch (e: MalformedURLException) {
            false
        }
    }

    private fun isValidIp(ip: String): Boolean {
        val ipPattern = Regex("^((25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)$")
        return ipPattern.matches(ip)
    }

    private fun isValidPort(port: String): Boolean {
        // Empty or non-numeric text gives null and fails at once; numbers are then limited to
        // 1..65535, so "0" and "70000" are rejected and "443" passes.
        val p = port.toIntOrNull() ?: return false
        return p in 1..65535
    }
}
