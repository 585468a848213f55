/*
 * Renders the body of a dialog for creating or editing a playlist. Whether playlist is null picks
 * the mode, which sets the title and decides whether a delete action appears. The two text fields
 * read and write the caller's MutableState values directly, so the caller holds the typed text
 * across recompositions. Every outcome is reported through the callbacks.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PlaylistEditDialogColumn(
    playlist: Playlist?, name: MutableState<String>, m3uUrl: MutableState<String>,
    onDismiss: () -> Unit, onDelete: (Playlist) -> Unit, onSave: (Playlist) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(text = if (playlist == null) "새 플레이리스트" else "플레이리스트 수정", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(16.dp)); OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("이름") }); Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(value = m3uUrl.value, onValueChange = { m3uUrl.value = it }, label = { Text("M3U URL") }); Spacer(modifier = Modifier.height(16.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Delete appears only in edit mode and passes the unedited playlist, not the typed
            // values.
            if (playlist != null) { TextButton(onClick = { onDelete(playlist) }) { Text("삭제", color = MaterialTheme.colorScheme.error) } }
            // In edit mode, Save copies the existing playlist with only name and URL replaced,
            // keeping its other fields. Otherwise it builds a new Playlist from the two fields. No
            // input check runs, so empty text is saved as is.
            TextButton(onClick = onDismiss) { Text("취소") }; Button(onClick = { onSave(playlist?.copy(name = name.value, m3uUrl = m3uUrl.value) ?: Playlist(name = name.value, m3uUrl = m3uUrl.value)) }) { Text("저장") }
        }
    }
}
