package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat

/**
 * The keys of groupedProgrammes are passed to DateHeader as each day's start value.
 */
internal class EpgDetailContent(private val channel: Channel, private val listState: LazyListState, private val groupedProgrammes: Map<Long, List<Programme>>, private val dateFormat: SimpleDateFormat, private val now: Long, private val viewModel: MainViewModel, private val timeFormat: SimpleDateFormat) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = channel.name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(16.dp))
            // Scroll position lives in the caller's listState rather than in this content.
            LazyColumn(state = listState, contentPadding = PaddingValues(horizontal = 16.dp)) {
                // One date header per day, followed by that day's programmes
                groupedProgrammes.toSortedMap().forEach { (start, programmes) ->
                    item { DateLabel(dateFormat, start) }
                    // Each day gets its own EpgProgrammeItem over that day's list, so indices
                    // restart at zero per day. With a null key, items are identified by position.
                    // Called from a lambda: handed over as the lambda itself, the class has no
                    // invoke that LazyColumn can call (AbstractMethodError).
                    val programmeItem = EpgProgrammeItem(programmes, now, viewModel, timeFormat, channel)
                    items(count = programmes.size, key = null, itemContent = { programmeItem(this, it) }, contentType = { null })
                }
            }
        }
    }
}
