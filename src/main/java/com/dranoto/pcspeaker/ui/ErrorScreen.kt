/*
 * Shows a fixed error heading, then the given message, then a button that hands control back
 * through onOpenSettings.
 */
package com.dranoto.pcspeaker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dranoto.pcspeaker.R

@Composable
fun ErrorScreen(
    message: String,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        Text(stringResource(R.string.error_message))
        Text(message)
        // Retry only calls onOpenSettings; the tests show the caller answers it by returning to
        // the input screen.
        Button(onClick = { onOpenSettings() }) { Text(stringResource(R.string.error_retry)) }
    }
}
