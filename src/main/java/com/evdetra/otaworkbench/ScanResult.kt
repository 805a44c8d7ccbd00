/*
 * Logs each scan hit and connects over BLE GATT to a device that has hasUart set or whose name
 * contains wantedName, ignoring case.
 */
package com.evdetra.otaworkbench

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

fun MeshCoreCompanion.scanResult(advName: String?, rssi: Int, hasUart: Boolean, device: BluetoothDevice) {
    console.info("saw '${advName ?: "?"}' rssi $rssi uart:$hasUart")
    val matchesName = wantedName.isNotEmpty() && advName?.lowercase()?.contains(wantedName.lowercase()) == true
    // The gatt == null check stops later hits from opening a second connection; scanning and its
    // timeout are stopped before connecting.
    if ((hasUart || matchesName) && gatt == null) {
        stopScanInternal()
        scanTimeoutJob?.cancel()
        state = "connecting to ${advName ?: "node"}"
        console.ok("connecting to ${advName ?: "node"}")
        @SuppressLint("MissingPermission")
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }
}
