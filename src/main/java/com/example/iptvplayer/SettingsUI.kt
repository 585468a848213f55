/*
 * Builds the settings screen: a playlist list with an add and edit dialog, an EPG card whose
 * button refreshes guide data, and an options card, plus reusable switch, slider, permission and
 * dropdown rows. SettingsScreen holds the screen state in remembered values: the EPG updating
 * flag, the exact-alarm flag, and which playlist the dialog edits, with null meaning a new one.
 * Playlist, channel and device choices go through MainViewModel calls. updateEpg runs in the
 * screen's coroutine scope and sets the shared flag that disables the button and shows the
 * spinner.
 */
package com.example.iptvplayer

import android.app.AlarmManager
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Keeps isEpgUpdating true for the whole refresh. Each non-blank EPG URL is refreshed by its
 * position, so blanks are skipped without shifting indexes: for URLs [a, "", c] updateEpgNow gets
 * 0 and 2. With no active playlist the flag only flips true and back.
 */
suspend fun updateEpg(
    viewModel: MainViewModel,
    isEpgUpdating: MutableState<Boolean>
) {
    isEpgUpdating.value = true
    val playlist = viewModel.activePlaylist
    if (playlist != null) {
        viewModel.epgUrls.forEachIndexed { index, url ->
            if (url.isNotBlank()) {
                viewModel.updateEpgNow(playlist, index)
            }
        }
        // The refreshed cache files are merged, so the channel rows show the new programmes.
        suspendCancellableCoroutine { done -> viewModel.loadAndMergeEpg(isForceUpdate = false) { done.resume(Unit) } }
    }
    // Reached only after the merge callback resumes the coroutine, so the spinner stays up until
    // the merged data is in place.
    isEpgUpdating.value = false
}

// Exact alarms need no grant below API 31.
private fun canScheduleExactAlarms(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()

/**
 * Lays out three sections in one LazyColumn and draws the playlist dialog over it while
 * showPlaylistDialog is true. The exact-alarm flag is checked at first composition and then
 * refreshed only by the launcher callback.
 */
@Composable
fun SettingsScreen(navController: NavController, viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared by the EPG section, the button and updateEpg, so all three see the same updating
    // state.
    val isEpgUpdating = remember { mutableStateOf(false) }
    val hasExactAlarmPermission = remember { mutableStateOf(canScheduleExactAlarms(context)) }
    // The settings page gives no result, so the permission is read again on return.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        hasExactAlarmPermission.value = canScheduleExactAlarms(context)
    }
    var showPlaylistDialog by remember { mutableStateOf(false) }
    var editingPlaylist by remember { mutableStateOf<Playlist?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(16.dp)
    ) {
        // 1. 재생목록
        item { Text("재생목록", style = MaterialTheme.typography.titleMedium) }
        // Rows are keyed by playlist id so each row's state follows its playlist when the list
        // changes; LazyColumn needs these keys unique, so two playlists sharing an id would fail.
        items(viewModel.playlists, key = { it.id }) { playlist ->
            val isActive = viewModel.activePlaylist?.id == playlist.id
            Card(Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        // Re-selecting the active playlist would only reload it.
                        .clickable { if (!isActive) viewModel.selectPlaylist(playlist) }
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Repeats the row's guard, so tapping either one selects only a playlist that
                    // is not already active.
                    RadioButton(selected = isActive, onClick = { if (!isActive) viewModel.selectPlaylist(playlist) })
                    Column(modifier = Modifier.weight(1f)) {
                        Text(playlist.name, style = MaterialTheme.typography.bodyLarge, fontWeight = if (isActive) FontWeight.Bold else null)
                        Text(playlist.m3uUrl, style = MaterialTheme.typography.bodySmall, color = Color.Gray, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The playlist is set before the dialog opens, so its remembered fields start
                    // from this playlist's name and URL.
                    IconButton(onClick = {
                        editingPlaylist = playlist
                        showPlaylistDialog = true
                    }) { Icon(Icons.Default.Edit, contentDescription = "재생목록 수정") }
                }
            }
        }
        item {
            // A null editingPlaylist makes the dialog start with empty name and URL fields.
            OutlinedButton(
                onClick = {
                    editingPlaylist = null
                    showPlaylistDialog = true
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("재생목록 추가")
            }
        }

        // 2. EPG
        item {
            Card(Modifier.fillMaxWidth()) {
                SettingsScreenContent(viewModel, isEpgUpdating, scope)
                // The status line appears only while the view model holds a non-null status.
                viewModel.epgUpdateStatus?.let { status ->
                    Text(status, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp))
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.End
                ) {
                    // Enabled only while no refresh runs and a playlist is active, so taps cannot
                    // start overlapping refreshes. The remembered scope is cancelled by Compose
                    // when the screen leaves composition.
                    Button(
                        onClick = { scope.launch { updateEpg(viewModel, isEpgUpdating) } },
                        enabled = !isEpgUpdating.value && viewModel.activePlaylist != null
                    ) { EpgButtonContent(isEpgUpdating) }
                }
            }
        }

        // 3. 옵션
        item { SettingsCardItem(viewModel, hasExactAlarmPermission, permissionLauncher).run { invoke() } }
    }

    if (showPlaylistDialog) {
        // Read into a local once, so the remember keys, the dialog and its callbacks all use the
        // same playlist.
        val playlist = editingPlaylist
        // Keyed on the playlist so each opening starts from its saved values.
        val name = remember(playlist) { mutableStateOf(playlist?.name ?: "") }
        val m3uUrl = remember(playlist) { mutableStateOf(playlist?.m3uUrl ?: "") }
        // Dismissing just hides the dialog; the remembered text leaves composition with it, so the
        // next opening reloads the saved values.
        Dialog(onDismissRequest = { showPlaylistDialog = false }) {
            Card {
                // Delete and save first hand the playlist to the view model, then close the
                // dialog.
                PlaylistEditDialogColumn(
                    playlist = playlist,
                    name = name,
                    m3uUrl = m3uUrl,
                    onDismiss = { showPlaylistDialog = false },
                    onDelete = {
                        viewModel.deletePlaylist(it)
                        showPlaylistDialog = false
                    },
                    onSave = {
                        viewModel.addOrUpdatePlaylist(it)
                        showPlaylistDialog = false
                    }
                )
            }
        }
    }
}

/**
 * Holds no state: the row tap calls onCheckedChange with !checked, the switch with its new value,
 * and the switch moves only when the caller passes the new checked back in.
 */
@Composable
fun SettingsSwitchItem(
    icon: ImageVector,
    label: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            Text(description, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
        }
        Spacer(modifier = Modifier.width(16.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * The saved value is an Int, but the callback receives the Float position, leaving rounding to the
 * caller.
 */
@Composable
fun SettingsSliderItem(
    icon: ImageVector,
    label: String,
    description: String,
    value: Int,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    valueLabel: (Float) -> String
) {
    // Follows the thumb while dragging; the value is saved once when the drag ends.
    var position by remember(value) { mutableFloatStateOf(value.toFloat()) }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.bodyLarge)
                Text(description, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            }
            // Follows the live position, so the label changes while dragging before anything is
            // saved.
            Text(
                valueLabel(position),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 16.dp)
            )
        }
        // steps counts the stops between the ends, so 0f..10f with steps 9 gives the eleven whole
        // values 0 to 10.
        Slider(
            value = position,
            onValueChange = { position = it },
            onValueChangeFinished = { onValueChange(position) },
            valueRange = valueRange,
            steps = steps
        )
    }
}

/**
 * Shows whether one runtime permission is held and requests it on tap; below minSdk it always
 * reads as granted.
 */
@Composable
fun PermissionStatusItem(title: String, description: String, permission: String, minSdk: Int) {
    val context = LocalContext.current
    // Below minSdk the permission is granted at install time.
    val isGranted = {
        Build.VERSION.SDK_INT < minSdk ||
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
    // Keyed on the permission, so a different permission string starts from a fresh check.
    var granted by remember(permission) { mutableStateOf(isGranted()) }
    // The result boolean is ignored; isGranted is read again, which also covers the below-minSdk
    // case.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = isGranted()
    }
    // Also re-read on resume, as the permission may have changed in system settings.
    LifecycleResumeEffect(permission) {
        granted = isGranted()
        // Nothing to undo on pause; the effect API requires this closing block.
        onPauseOrDispose { }
    }
    // Taps launch the request only while not granted, so a granted row does nothing.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { if (!granted) launcher.launch(permission) }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Security, null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                Text(description, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            }
        }
        val text = if (granted) "허용됨" else "필요함"
        val color = if (granted) Color.Green.copy(alpha = 0.8f) else MaterialTheme.colorScheme.error
        Text(text, color = color, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp))
    }
}

/**
 * Fills an exposed dropdown box with a read-only field showing selectedChannelName and a menu of
 * every channel in the view model. Picking a channel saves its URL, not its name, then calls
 * onDismiss; with no channels the menu is empty.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.ChannelDropdownItems(
    selectedChannelName: String,
    expanded: Boolean,
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    // The no-op handler keeps the field fixed; its text changes only when the caller passes a new
    // selectedChannelName.
    OutlinedTextField(
        value = selectedChannelName,
        onValueChange = {},
        readOnly = true,
        label = { Text("자동 재생 채널") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
    )
    ExposedDropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        viewModel.channels.forEach { channel ->
            DropdownMenuItem(
                text = { Text(channel.name) },
                onClick = {
                    viewModel.saveAutoPlayChannelUrl(channel.url)
                    onDismiss()
                }
            )
        }
    }
}

// Reading the name needs BLUETOOTH_CONNECT on API 31+, so the address stands in without it.
private fun deviceLabel(device: BluetoothDevice): String =
    try {
        // A paired device that reports no name also falls back to its address.
        device.name ?: device.address
    } catch (e: SecurityException) {
        device.address
    }

/**
 * Shows the Bluetooth auto-play condition as a read-only summary with a menu of check items: one
 * for the ALWAYS_ALLOW_ADDRESS marker and one for each paired device.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.BluetoothDropdownItems(
    viewModel: MainViewModel,
    expanded: Boolean,
    onDismiss: () -> Unit
) {
    val addresses = viewModel.autoPlayDeviceAddresses
    // Saved devices missing from the paired list are shown by address.
    val summary = when {
        // The marker wins over any saved device addresses, which are then not listed. Otherwise
        // the addresses are joined: a paired device named Car plus an unpaired address Y gives
        // "Car, Y".
        addresses.contains(MainViewModel.ALWAYS_ALLOW_ADDRESS) -> "항상"
        addresses.isEmpty() -> "선택 안 함"
        else -> addresses.joinToString(", ") { address ->
            viewModel.pairedBluetoothDevices.find { it.address == address }?.let { deviceLabel(it) } ?: address
        }
    }
    OutlinedTextField(
        value = summary,
        onValueChange = {},
        readOnly = true,
        label = { Text("자동 재생 조건") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
    )
    // Items toggle without closing, so several devices can be chosen in one go.
    ExposedDropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // The checkbox has a null onCheckedChange, so it only displays state and the item's click
        // does the toggling, as in the device items.
        DropdownMenuItem(
            text = { Text("항상 (블루투스 연결 무관)") },
            leadingIcon = { Checkbox(checked = addresses.contains(MainViewModel.ALWAYS_ALLOW_ADDRESS), onCheckedChange = null) },
            onClick = { viewModel.toggleAutoPlayBluetoothDevice(MainViewModel.ALWAYS_ALLOW_ADDRESS) }
        )
        // Devices are matched by address, so an item is ticked whenever its address is in the
        // saved list.
        viewModel.pairedBluetoothDevices.forEach { device ->
            DropdownMenuItem(
                text = { Text(deviceLabel(device)) },
                leadingIcon = { Checkbox(checked = addresses.contains(device.address), onCheckedChange = null) },
                onClick = { viewModel.toggleAutoPlayBluetoothDevice(device.address) }
            )
        }
    }
}
