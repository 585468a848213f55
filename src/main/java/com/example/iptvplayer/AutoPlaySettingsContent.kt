/*
 * Builds the auto-play settings panel, with one dropdown for picking the channel and one for
 * picking a paired Bluetooth device. Each menu's open flag is kept in remembered local state, and
 * the item composables close their menu through the callback passed to them. Opening the device
 * menu first checks for Bluetooth permission. The view model loads the paired devices, and only
 * then does the menu open, either right away or from the permission result callback.
 */
package com.example.iptvplayer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

class AutoPlaySettingsContent(private val viewModel: MainViewModel) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        val context = LocalContext.current
        var channelMenuExpanded by remember { mutableStateOf(false) }
        var deviceMenuExpanded by remember { mutableStateOf(false) }
        // If the user grants permission, this runs the same load-then-open steps as the direct
        // path. A refusal only shows a toast and leaves the menu closed.
        val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                viewModel.loadPairedBluetoothDevices()
                deviceMenuExpanded = true
            } else {
                Toast.makeText(context, "자동 재생을 위해 블루투스 권한이 필요합니다.", Toast.LENGTH_SHORT).show()
            }
        }
        // Shows the name of the channel whose URL matches the saved auto-play URL. When nothing
        // matches, the placeholder label is shown instead.
        val selectedChannelName = viewModel.channels.find { it.url == viewModel.autoPlayChannelUrl }?.name ?: "채널 선택"
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ExposedDropdownMenuBox(expanded = channelMenuExpanded, onExpandedChange = { channelMenuExpanded = !channelMenuExpanded }) {
                ChannelDropdownItems(selectedChannelName, channelMenuExpanded, viewModel) { channelMenuExpanded = false }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Only requests to expand are gated; a request to collapse closes the menu without any
            // permission check.
            ExposedDropdownMenuBox(expanded = deviceMenuExpanded, onExpandedChange = {
                if (it) {
                    // Android 12+ requires the BLUETOOTH_CONNECT runtime permission before listing paired devices
                    val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED else false
                    // Below Android 12, needed is always false, so the devices load and the menu
                    // opens at once.
                    if (needed) { permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT) } else { viewModel.loadPairedBluetoothDevices(); deviceMenuExpanded = true }
                } else { deviceMenuExpanded = false }
            }) { BluetoothDropdownItems(viewModel, deviceMenuExpanded) { deviceMenuExpanded = false } }
        }
    }
}
