/*
 * Takes a MeshCore companion link through BLE setup: on connect it requests a larger MTU, then
 * discovers services, finds the UART RX and TX characteristics and enables TX notifications by
 * writing its CCCD. All owner state changes happen inside coroutines launched on owner.scope.
 * linkReady becomes true once that write succeeds, or at once when TX has no CCCD. TX
 * notifications are copied and passed to owner.deliver. A disconnect closes the GATT, clears link,
 * session and characteristic fields, and fails every waiter with NotConnected.
 */
package com.evdetra.otaworkbench

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import kotlinx.coroutines.launch

/** GATT callback forwarding events to the owning [MeshCoreCompanion]. */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class MeshCoreCompanionGattCallback(
    private val owner: MeshCoreCompanion,
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                owner.scope.launch {
                    owner.state = "discovering"; owner.console.info("connected; requesting MTU")
                }
                // 517 is the largest MTU Android accepts, and onMtuChanged starts service
                // discovery, so discovery waits for the MTU exchange.
                g.requestMtu(517)
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // The owner's gatt reference is cleared later, inside the launched coroutine.
                g.close()
                owner.scope.launch {
                    owner.linkReady = false; owner.isReady = false; owner.loggedIn = false; owner.isAdmin = false
                    owner.rxCharacteristic = null; owner.txCharacteristic = null; owner.gatt = null
                    owner.state = "disconnected"; owner.console.info("disconnected")
                    owner.failAllWaiters(MCError.NotConnected)
                }
            }
        }
    }

    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
        owner.scope.launch { owner.console.info("MTU = $mtu"); owner.state = "discovering services" }
        // Discovery starts whatever the status, so a failed MTU exchange does not stall setup.
        g.discoverServices()
    }

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        val svc = g.getService(MC.SERVICE)
        val rxc = svc?.getCharacteristic(MC.RX_CHAR)
        val txc = svc?.getCharacteristic(MC.TX_CHAR)
        owner.scope.launch {
            // Both fields are assigned before the null check, so a missing service leaves them
            // null.
            owner.rxCharacteristic = rxc; owner.txCharacteristic = txc
            if (rxc == null || txc == null) {
                owner.state = "service not found"; owner.console.error("MeshCore UART service/characteristics not found"); return@launch
            }
            g.setCharacteristicNotification(txc, true)
            val cccd = txc.getDescriptor(MC.CCCD)
            if (cccd != null) {
                // API 33 added the writeDescriptor overload that takes the value; older versions
                // set it on the descriptor first.
                if (Build.VERSION.SDK_INT >= 33) {
                    g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(cccd)
                }
            } else { owner.linkReady = true; owner.state = "connected — run handshake"; owner.console.ok("BLE link ready") }
        }
    }

    override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // Only CCCD writes affect link state; other descriptor writes are ignored.
        if (descriptor.uuid == MC.CCCD) owner.scope.launch {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                owner.state = "notify enable failed"; owner.console.error("CCCD write failed (status $status)"); return@launch }
            owner.linkReady = true; owner.state = "connected — run handshake"; owner.console.ok("BLE link ready")
        }
    }

    override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
        // The copy gives the coroutine its own array, apart from the buffer handed to the
        // callback.
        if (ch.uuid == MC.TX_CHAR) { val f = value.copyOf(); owner.scope.launch { owner.deliver(f) } }
    }

    override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
        // From API 33 the value-carrying overload above receives notifications, so this guard
        // limits this path to older versions.
        if (Build.VERSION.SDK_INT < 33 && ch.uuid == MC.TX_CHAR) {
            ch.value?.let { val f = it.copyOf(); owner.scope.launch { owner.deliver(f) } }
        }
    }

    override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
        // A failed write is only logged; no waiter is failed here.
        if (status != BluetoothGatt.GATT_SUCCESS) owner.scope.launch { owner.console.error("write failed (status $status)") }
    }
}
