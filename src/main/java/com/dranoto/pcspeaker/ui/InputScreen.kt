/*
 * Shows a connection form whose host and port are either typed in or read from a scanned QR code,
 * and then passes them to the caller's onLaunch. The last values used are kept in private shared
 * preferences and read back as the fields' starting text. The scan path and the launch button both
 * save before calling onLaunch, so the next visit starts with what was last sent.
 */
package com.dranoto.pcspeaker.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dranoto.pcspeaker.R

/**
 * Both keys are written through one editor and committed together by apply.
 */
fun Context.saveConnectionInfo(ip: String, port: String) {
    val prefs = getSharedPreferences("webcam_prefs", Context.MODE_PRIVATE)
    with(prefs.edit()) {
        putString("ip", ip)
        putString("port", port)
        apply()
    }
}

/**
 * Missing keys come back as empty strings, so the first run shows blank fields.
 */
fun Context.loadConnectionInfo(): Pair<String, String> {
    val prefs = getSharedPreferences("webcam_prefs", Context.MODE_PRIVATE)
    return Pair(
        prefs.getString("ip", "") ?: "",
        prefs.getString("port", "") ?: ""
    )
}

@Composable
fun InputScreen(
    onLaunch: (ip: String, port: String) -> Unit,
    onHelp: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Preferences are read only on the first composition; rememberSaveable then keeps the user's
    // edits across configuration changes instead of reloading stored values.
    val (initialIp, initialPort) = remember { context.loadConnectionInfo() }
    var ip by rememberSaveable { mutableStateOf(initialIp) }
    var port by rememberSaveable { mutableStateOf(initialPort) }

    val qrScanLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { result ->
            val scanResult = result.data?.getStringExtra("SCAN_RESULT")
            scanResult?.let {
                // The try covers onLaunch too, so an exception thrown by the caller also ends in
                // the invalid-code toast.
                try {
                    val uri = Uri.parse(scanResult)
                    // The scanned code is a URL; take host and port from it
                    ip = uri.host ?: ""
                    port = if (uri.port != -1) uri.port.toString() else ""
                    context.saveConnectionInfo(ip, port)
                    // Connect right away with the scanned values
                    onLaunch(ip, port)
                } catch (_: Exception) {
                    Toast.makeText(
                        context,
                        ContextCompat.getString(context, R.string.error_invalidqrcode),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        Spacer(modifier = Modifier.height(16.dp))
        Button(
            onClick = {
                val intent = Intent(context, QRScanActivity::class.java).apply {
                    // This extra asks the scanner for QR codes only.
                    putExtra("SCAN_MODE", "QR_CODE_MODE")
                }
                qrScanLauncher.launch(intent)
            }
        ) {
            Text(stringResource(R.string.input_scanqrcode))
        }
        Column {
            Text(stringResource(R.string.input_ip))
            TextField(value = ip, onValueChange = { ip = it })
            Text(stringResource(R.string.input_port))
            TextField(value = port, onValueChange = { port = it })
            Button(
                onClick = {
                    context.saveConnectionInfo(ip, port)
                    onLaunch(ip, port)
                },
            ) { Text(stringResource(R.string.input_launch)) }
        }
        Button(
            onClick = {
                onHelp()
            },
        ) { Text(stringResource(R.string.help)) }
    }
}
