/*
 * Renders an EPG settings panel with three source URL fields, an auto-refresh interval slider, and
 * a last-update line with its own refresh button. URL edits go into a local list and reach the
 * view model only when the first button saves them and starts a forced reload. Both buttons set
 * the shared isEpgUpdating flag before calling loadAndMergeEpg and rely on its completion callback
 * to clear it. While the flag is set, both buttons are disabled and show the in-progress label.
 * The slider writes each change straight to the view model.
 */
package com.example.iptvplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.SettingsScreenContent(
    viewModel: MainViewModel,
    isEpgUpdating: MutableState<Boolean>,
    scope: CoroutineScope
) {
    Column {
        // remember has no keys, so the list is copied from viewModel.epgUrls once and kept across
        // recompositions. Later changes to the view model's URLs do not refill these fields.
        val tempEpgUrls = remember { mutableStateListOf<String>().apply { addAll(viewModel.epgUrls) } }

        // 1. EPG URL 설정 영역
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text("EPG 주소 (우선순위 순)", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            // The range 0..2 is inclusive, so three fields are always shown, whatever the number
            // of stored URLs.
            for (i in 0..2) {
                // When fewer URLs are stored, for example only one, fields 2 and 3 show empty
                // text.
                val currentUrl = tempEpgUrls.getOrElse(i) { "" }
                OutlinedTextField(
                    value = currentUrl,
                    onValueChange = { newText -> tempEpgUrls[i] = newText },
                    label = { Text("EPG ${i + 1}") },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                )
            }
            Button(
                onClick = {
                    scope.launch {
                        isEpgUpdating.value = true // 버튼 클릭 즉시 상태 변경
                        // The edited list is saved before the forced reload is started, in the
                        // same coroutine.
                        viewModel.saveEpgUrls(tempEpgUrls)
                        viewModel.loadAndMergeEpg(isForceUpdate = true) {
                            // The flag is cleared only here, so both buttons stay disabled until
                            // loadAndMergeEpg invokes this callback.
                            isEpgUpdating.value = false
                        }
                    }
                },
                enabled = !isEpgUpdating.value,
                modifier = Modifier.align(Alignment.End)
            ) { Text(if (isEpgUpdating.value) "업데이트 중..." else "업데이트 시작") }
        }

        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

        // 2. EPG 자동 갱신 설정 영역
        SettingsSliderItem(
            icon = Icons.Default.Autorenew,
            label = "EPG 자동 갱신 주기",
            description = "Wi-Fi 연결 시 주기적으로 EPG를 갱신합니다.",
            value = viewModel.epgUpdateIntervalHours,
            onValueChange = { viewModel.saveEpgUpdateInterval(it.toInt()) },
            valueRange = 0f..24f,
            valueLabel = { "${it.toInt().let { h -> if (h == 0) "사용 안함" else "${h}시간" }}" },
            steps = 7
        )

        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

        // 3. 마지막 업데이트 정보 영역
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                // The time is passed to Date as epoch milliseconds, and zero or a negative value
                // shows the no-history text. The pattern gives a 24-hour clock to the minute.
                val lastTimeStr = if (viewModel.lastEpgUpdateTime > 0) {
                    SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.KOREA).format(Date(viewModel.lastEpgUpdateTime))
                } else "업데이트 기록 없음"
                Text("마지막 업데이트: $lastTimeStr", style = MaterialTheme.typography.bodyMedium)
            }
            // This button reloads without saving the edited URLs. Unlike the save button, it also
            // stays disabled while there is no active playlist.
            Button(
                onClick = {
                    scope.launch {
                        isEpgUpdating.value = true
                        viewModel.loadAndMergeEpg(isForceUpdate = true) { isEpgUpdating.value = false }
                    }
                },
                enabled = !isEpgUpdating.value && viewModel.activePlaylist != null
            ) { Text(if (isEpgUpdating.value) "업데이트 중..." else "프로그램 정보 업데이트") }
        }
    }
}
