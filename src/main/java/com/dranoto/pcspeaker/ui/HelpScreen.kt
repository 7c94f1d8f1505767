/*
 * Renders the help screen as one scrolling column: the three connection steps, the app info text,
 * two link buttons and a button that moves on. Links are opened by resolving a string resource to
 * a URL and starting an ACTION_VIEW intent from the composition's context. Moving on is left to
 * the caller through onGetStarted.
 */
package com.dranoto.pcspeaker.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dranoto.pcspeaker.AppInfo
import com.dranoto.pcspeaker.R

/**
 * The first screen: how to connect, the app's version, and links to the website and the store.
 * onOpenSettings is taken for the caller's sake; this screen shows no control for it.
 */
@Composable
fun HelpScreen(
    onGetStarted: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Takes the id of a string resource that holds a URL, not the URL itself.
    val openLink = { link: Int ->
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(link))))
    }

    // verticalScroll comes before padding, so the padding sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(stringResource(R.string.help_step1))
        Text(stringResource(R.string.help_step2))
        Text(stringResource(R.string.help_step3))
        // The tests expect this text to include the version line built from
        // about_app_version_format.
        Text(AppInfo.all(context))
        Button(onClick = { openLink(R.string.website) }) { Text(stringResource(R.string.help_visitwebsite)) }
        // The store URL string serves as both the link and the button's label.
        TextButton(onClick = { openLink(R.string.microsoftstore) }) { Text(stringResource(R.string.microsoftstore)) }
        Button(onClick = { onGetStarted() }) { Text(stringResource(R.string.help_inputorscan)) }
    }
}
