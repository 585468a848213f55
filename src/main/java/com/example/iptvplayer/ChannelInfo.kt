package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The guide's channel cell: logo over number and name. The caller sets the height so the cell
 * lines up with its programme row.
 */
@Composable
fun ChannelInfo(channel: Channel, viewModel: MainViewModel, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A little under channelLogoSize, so logo and one text line fit the row height.
        LogoWithInitialsFallback(
            logoCandidates = listOfNotNull(viewModel.getLogoForChannel(channel)),
            fallbackLabel = channel.name,
            modifier = Modifier.size(TvGuideTokens.channelLogoSize - 8.dp),
            iconRefreshToken = channel.url
        )
        Spacer(Modifier.height(2.dp))
        // Channels without a number show just the name.
        Text(
            text = listOfNotNull(channel.channelNumber?.takeIf { it.isNotBlank() }, channel.name).joinToString(" "),
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
