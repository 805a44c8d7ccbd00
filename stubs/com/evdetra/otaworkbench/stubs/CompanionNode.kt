// Stand-in for the MeshCore companion node, a BLE peripheral that this machine lacks. It shows up
// to Robolectric's ShadowBluetoothLeScanner under its name with the companion service UUID, takes
// the GATT connection through ShadowBluetoothDevice's interceptor, offers the service with its RX,
// TX and CCCD, and answers each frame written to RX with notifications on TX, computed from its
// own state: its contacts, its repeaters' passwords and CLI, its clock and its radio figures.
package com.evdetra.otaworkbench.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** A node's or contact's 32-byte public key, derived from its name. */
private fun keyOf(name: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(name.toByteArray())

class CompanionNode(val name: String, val contacts: List<Peer>, val firmware: Int = 9, val blePin: Long = 123456) {
    /** A contact of the node. A repeater (type 2) has an admin password and runs CLI commands. */
    class Peer(val name: String, val type: Int = 1, val password: String? = null) {
        /**
         * A MeshCore node's key is the public half of a generated Ed25519 key pair; here it is the
         * SHA-256 of the name, so two peers with the same name share a key.
         */
        val key: ByteArray = keyOf(name)
        var otaStarted = false
        /**
         * Only "start ota" runs here, while a MeshCore repeater's CLI takes many commands; any
         * other text gives this error reply.
         */
        fun run(command: String): String = when (command.trim()) {
            "start ota" -> { otaStarted = true; "OK - OTA started" }
            else -> "Err - unknown command: $command"
        }
    }

    val batteryMv = 3987; val noiseFloor = -112; val lastRssi = -71; val lastSnrQuarters = 26
    private val service = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
    private val rxUuid = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
    private val txUuid = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
    private val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    private val bootMs = SystemClock.uptimeMillis()
    private val selfKey = keyOf(name)
    private var clock = 0L
    private val loggedIn = mutableSetOf<Peer>()
    private val inbox = ArrayDeque<Pair<Peer, String>>()
    private val main = Handler(Looper.getMainLooper())
    private var link: BluetoothGatt? = null

    /** The radio link breaks (the node went out of range): the phone's stack reports it lost. */
    fun dropLink() = main.post { link?.let { shadowOf(it).gattCallback.onConnectionStateChange(it, 8, BluetoothProfile.STATE_DISCONNECTED) } }

    /** Starts advertising: every scan the phone starts from now on sees this node. */
    fun powerOn() {
        val device = ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:01")
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val adv = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
            .addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos()))
    }

    private fun accept(gatt: BluetoothGatt) {
        val svc = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(rxUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val tx = BluetoothGattCharacteristic(txUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        tx.addDescriptor(BluetoothGattDescriptor(cccdUuid, BluetoothGattDescriptor.PERMISSION_WRITE))
        svc.addCharacteristic(rx); svc.addCharacteristic(tx)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(svc); shadow.allowCharacteristicNotification(tx)
        val app = shadow.gattCallback
        // The radio link: every event reaches the app's callback, and frames written to RX reach
        // this node, whose replies come later, after the write has returned, all in one burst. The
        // phone's stack runs one request at a time: one made while another is pending is refused.
        var busy = false
        fun pending(done: () -> Unit): Boolean {
            if (busy) return false
            busy = true; main.postDelayed({ busy = false; done() }, 10); return true
        }
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { pending { app.onMtuChanged(g, mtu, status) } }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) { pending { app.onDescriptorWrite(g, d, status) } }
            override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION") val frame = ch.value.copyOf()
                if (pending { app.onCharacteristicWrite(g, ch, status) } && ch.uuid == rxUuid) answer(frame).forEach { reply ->
                    main.postDelayed({ app.onCharacteristicChanged(g, tx, reply) }, 20L)
                }
            }
        })
        link = gatt
        main.post { gatt.connect() }
    }

    private fun u32(v: Long) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v.toInt()).array()
    private fun i16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
    private fun peerBy(prefix: ByteArray) = contacts.firstOrNull { it.key.copyOf(prefix.size).contentEquals(prefix) }
    private val sent get() = byteArrayOf(6, 0) + u32(clock) + u32(3000)

    private fun answer(f: ByteArray): List<ByteArray> = when (f[0].toInt() and 0xFF) {
        0x01 -> listOf(byteArrayOf(5, 1, 22, 22) + selfKey + name.toByteArray())            // APP_START → SELF_INFO
        0x16 -> listOf(byteArrayOf(13, firmware.toByte(), 50, 8) + u32(blePin))               // DEVICE_QUERY → DEVICE_INFO
        0x06 -> { clock = ByteBuffer.wrap(f, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL; listOf(byteArrayOf(0)) }
        0x04 -> listOf(byteArrayOf(2) + u32(contacts.size.toLong())) + contacts.map { contactRecord(it) } + listOf(byteArrayOf(4) + u32(clock))
        0x38 -> listOf(stats(f[1].toInt()))
        0x1A -> login(f.copyOfRange(1, minOf(33, f.size)), String(f.copyOfRange(minOf(33, f.size), f.size)))
        0x02 -> cli(f.copyOfRange(7, 13), String(f.copyOfRange(13, f.size)))
        0x0A -> listOf(inbox.removeFirstOrNull()?.let { (peer, text) ->                      // SYNC_NEXT_MESSAGE
            byteArrayOf(16, lastSnrQuarters.toByte(), 0, 0) + peer.key.copyOf(6) + byteArrayOf(-1, 1) + u32(clock) + text.toByteArray()
        } ?: byteArrayOf(10))
        else -> listOf(byteArrayOf(1))
    }

    // CONTACT: key at 1..32, type at 33, flags, path length and path to 99, name from 100 (32 bytes), last advert.
    private fun contactRecord(p: Peer) = byteArrayOf(3) + p.key + byteArrayOf(p.type.toByte()) + ByteArray(66) +
        p.name.toByteArray().copyOf(32) + u32(clock)

    private fun stats(block: Int): ByteArray = when (block) {
        0 -> byteArrayOf(24, 0) + i16(batteryMv) + u32((SystemClock.uptimeMillis() - bootMs) / 1000) + i16(0) + byteArrayOf(inbox.size.toByte())
        1 -> byteArrayOf(24, 1) + i16(noiseFloor) + byteArrayOf(lastRssi.toByte(), lastSnrQuarters.toByte())
        else -> byteArrayOf(1)
    }

    private fun login(key: ByteArray, password: String): List<ByteArray> {
        val peer = peerBy(key)?.takeIf { it.password != null } ?: return listOf(byteArrayOf(1))
        if (password != peer.password) { loggedIn -= peer; return listOf(sent, byteArrayOf(0x86.toByte(), 0) + key.copyOf(6)) }
        loggedIn += peer
        return listOf(sent, byteArrayOf(0x85.toByte(), 1) + key.copyOf(6))
    }

    // A repeater runs CLI text only from an admin that logged in; otherwise no reply waits.
    private fun cli(prefix: ByteArray, text: String): List<ByteArray> {
        val peer = peerBy(prefix) ?: return listOf(byteArrayOf(1))
        if (peer !in loggedIn) return listOf(sent)
        inbox.addLast(peer to peer.run(text))
        return listOf(sent, byteArrayOf(0x83.toByte()))
    }
}
