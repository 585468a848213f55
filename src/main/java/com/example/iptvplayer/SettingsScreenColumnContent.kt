/*
 * Renders the settings screen's column of rows, in a fixed order: toggle rows, slider rows and
 * permission status rows, separated by dividers. Each toggle and slider reads its current value
 * from MainViewModel and writes changes back through the model's matching save method, so what is
 * shown comes from the model. Two sub-sections are nested under the auto-play and audio-clock
 * toggles and animate in and out with those flags. The permission rows depend on the SDK level,
 * and the exact-alarm row reads the shared hasExactAlarmPermission state. When that permission is
 * missing, the exact-alarm row opens the system settings screen through the supplied launcher.
 */
package com.example.iptvplayer

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material.icons.filled.PlayForWork
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ScreenLockPortrait
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class SettingsScreenColumnContent(
    private val model: MainViewModel,
    private val hasExactAlarmPermission: MutableState<Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : @Composable (ColumnScope) -> Unit {
    
    @Composable
    override fun invoke(columnScope: ColumnScope) = columnScope.run {
        // The switch shows model.isAutoPlayEnabled and changes only as that property changes after
        // saveAutoPlayEnabled runs.
        SettingsSwitchItem(
            icon = Icons.Default.PlayForWork,
            label = "앱 실행 시 자동 재생",
            description = "앱 시작 시 선택한 채널을 자동으로 재생합니다.",
            checked = model.isAutoPlayEnabled,
            onCheckedChange = { model.saveAutoPlayEnabled(it) }
        )
        
        AnimatedVisibility(visible = model.isAutoPlayEnabled) {
            // The nested content object is built and invoked directly, and only while auto-play is
            // enabled.
            AutoPlaySettingsContent(model).run { invoke() }
        }

        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

        SettingsSwitchItem(
            icon = Icons.Default.PlayCircleOutline,
            label = "백그라운드 재생 허용",
            description = "오디오 전용 채널(라디오)을 백그라운드에서 재생",
            checked = model.backgroundPlaybackEnabled,
            onCheckedChange = { model.saveBackgroundPlaybackEnabled(it) }
        )
        
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

        SettingsSwitchItem(
            icon = Icons.Default.ScreenLockPortrait,
            label = "오디오 채널 화면 꺼짐 방지",
            description = "오디오 전용 채널 재생 중 화면이 꺼지지 않도록 합니다.",
            checked = model.audioKeepScreenOnEnabled,
            onCheckedChange = { 
                model.saveAudioKeepScreenOnEnabled(it)
            }
        )

        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

        SettingsSwitchItem(
            icon = Icons.Default.AccessTime,
            label = "오디오 채널 시계 표시",
            description = "오디오 채널 화면에 현재 날짜와 시간을 표시합니다.",
            checked = model.audioClockEnabled,
            onCheckedChange = { 
                model.saveAudioClockEnabled(it)
            }
        )

        AnimatedVisibility(visible = model.audioClockEnabled) {
            AudioClockSizeSettingsContent(model).run { invoke() }
        }

        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

        // With range 1..10 and 8 steps, the slider has 10 stops, one per whole second. toInt()
        // turns a stop such as 4.0 into 4 before it is saved and labelled.
        SettingsSliderItem(
            icon = Icons.Default.Timer,
            label = "컨트롤러 숨김 시간",
            description = "재생 중 컨트롤러가 자동으로 사라지는 시간",
            value = model.overlayTimeoutSeconds,
            onValueChange = { model.saveOverlayTimeout(it.toInt()) },
            valueRange = 1f..10f,
            steps = 8,
            valueLabel = { "${it.toInt()}초" }
        )
        
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

        // The range 1..30 with 28 steps gives 30 stops, so the saved lead time is always a whole
        // number of minutes from 1 to 30.
        SettingsSliderItem(
            icon = Icons.Default.Notifications,
            label = "시청 예약 알림",
            description = "방송 시작 전 알림을 받을 시간",
            value = model.notificationTimeMinutes,
            onValueChange = { model.saveNotificationTime(it.toInt()) },
            valueRange = 1f..30f,
            steps = 28,
            valueLabel = { "${it.toInt()}분 전" }
        )
        
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))

        // The range 1..21 with 19 steps gives 21 stops. The top stop is still saved as 21, and
        // only its label reads as unlimited.
        SettingsSliderItem(
            icon = Icons.Default.Refresh,
            label = "네트워크 재시도 횟수",
            description = "네트워크 오류 시 다시 연결을 시도하는 횟수",
            value = model.retryCount,
            onValueChange = { model.saveRetryCount(it.toInt()) },
            valueRange = 1f..21f,
            steps = 19,
            valueLabel = { if (it.toInt() == 21) "무제한" else "${it.toInt()}회" }
        )

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so this row and its divider
        // are left out on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionStatusItem("알림 권한", "시청 예약 알림에 필요합니다.", Manifest.permission.POST_NOTIFICATIONS, Build.VERSION_CODES.TIRAMISU)
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        }
        
        // Reading the state here subscribes this composition to it, so the status text below
        // redraws when the shared state changes.
        val currentHasExactAlarmPermission = hasExactAlarmPermission.value

        // 권한이 없을 때 정확한 알람 설정 화면을 엽니다.
        Row(modifier = Modifier.fillMaxWidth().clickable {
            // The click handler reads the state again at click time. It does nothing below API 31,
            // where the exact-alarm settings action does not exist, and it does nothing when the
            // permission is already granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasExactAlarmPermission.value) {
                val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                // The result returns to the callback registered with this launcher by its owner,
                // not to this class.
                permissionLauncher.launch(intent)
            }
        }.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // The weight lets the icon and labels take the leftover width, which keeps the status
            // text at the row's end.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Alarm, null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(16.dp))
                Column {
                    Text("정확한 알람 권한", style = MaterialTheme.typography.bodyLarge)
                    Text("시청 예약을 위해 필요한 권한입니다.", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                }
            }
            // The label and color both follow the snapshot taken above, so they always agree.
            val text = if (currentHasExactAlarmPermission) "허용됨" else "필요함"
            val color = if (currentHasExactAlarmPermission) Color.Green.copy(alpha = 0.8f) else MaterialTheme.colorScheme.error
            Text(text, color = color, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp))
        }
        
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        
        // BLUETOOTH_CONNECT is a runtime permission from API 31, so this row and its divider
        // appear only on those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PermissionStatusItem(
                "블루투스 권한 (연결)",
                "자동 재생 조건 확인에 필요합니다.",
                Manifest.permission.BLUETOOTH_CONNECT,
                Build.VERSION_CODES.S
            )
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
        }
    }
}
