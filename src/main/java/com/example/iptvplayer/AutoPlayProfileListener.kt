/*
 * Answers one waiting suspend call with whether any connected A2DP device has an address in the
 * model's auto-play list. The service callback works out the answer, resumes the continuation and
 * then closes the proxy. A disconnect callback resumes with false instead, and any profile other
 * than A2DP also yields false.
 */
package com.example.iptvplayer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class AutoPlayProfileListener(
    private val continuation: CancellableContinuation<Boolean>,
    private val bluetoothAdapter: BluetoothAdapter,
    private val model: MainViewModel
) : BluetoothProfile.ServiceListener {

    override fun onServiceConnected(
        profile: Int,
        proxy: BluetoothProfile?
    ) {
        var connected = false
        if (profile == BluetoothProfile.A2DP) {
            // Without BLUETOOTH_CONNECT the device list throws; that counts as not connected.
            val connectedDevices = try {
                proxy?.connectedDevices ?: emptyList()
            } catch (se: SecurityException) {
                emptyList()
            }

            // Addresses must match exactly, so an empty auto-play list gives false.
            connected = connectedDevices.any { device ->
                device.address in model.autoPlayDeviceAddresses
            }
        }

        // The isActive check stops a second resume, after cancellation or an earlier disconnect
        // callback, from throwing.
        if (continuation.isActive) continuation.resume(connected)
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy)
    }

    override fun onServiceDisconnected(profile: Int) {
        if (continuation.isActive) continuation.resume(false)
    }
}
