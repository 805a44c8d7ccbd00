/*
 * Drives a Bluetooth LE central link to a MeshCore node: it scans, connects, discovers the
 * service, turns on notifications on the TX characteristic, asks for a larger MTU and then runs
 * the companion handshake. Commands are written to the RX characteristic and replies come back as
 * TX notifications. deliver hands each reply to the oldest waiter registered for its code, or
 * parks it in unclaimed until the next write. Every Bluetooth callback launches onto scope before
 * it touches state, so the waiter lists and Compose holders are changed from coroutines there.
 * When the link drops, all waiters fail with NotConnected, and a reconnect follows while a name
 * prefix is still set.
 */
package com.evdetra.otaworkbench

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/** Central-side MeshCore companion client. */
class MeshCoreCompanion(
    internal val context: Context,
    internal val console: Console,
    internal val scope: CoroutineScope,
) {
    // ---- observable state (read by Compose via these holders) ----
    var state by mutableStateOf("idle"); internal set
    /**
     * Becomes true only after notifications are on and the MTU step has finished. isReady follows
     * only once the handshake and contact load succeed, and the disconnect handler clears both.
     */
    var linkReady by mutableStateOf(false); internal set
    var isReady by mutableStateOf(false); internal set
    /**
     * Set by login and cleared on disconnect, together with isAdmin.
     */
    var loggedIn by mutableStateOf(false); internal set
    var isAdmin by mutableStateOf(false); internal set
    /**
     * getStats fills a copy and then reassigns the holder, so observers see the new readings as
     * one change.
     */
    var stats by mutableStateOf(MCStats()); private set
    /**
     * Replaced in full by loadContacts and emptied on disconnect. contact() searches it.
     */
    val contacts = mutableStateListOf<MCContact>()

    /**
     * Null when the system has no BluetoothManager, which connect reports as "no Bluetooth".
     */
    private val adapter: BluetoothAdapter? by lazy {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }
    internal var gatt: BluetoothGatt? = null
    internal var rxCharacteristic: BluetoothGattCharacteristic? = null
    internal var txCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Guards stopScanInternal, so the scanner's stopScan is called once per started scan.
     */
    private var scanning = false
    internal var scanTimeoutJob: Job? = null
    /**
     * A non-empty value makes the disconnect handler call connect again with it.
     */
    internal var wantedName = ""
    private var wantsScan = false

    // ---- completion waiters ----
    internal data class Waiter(val codes: Set<Int>, val cont: CancellableContinuation<ByteArray>)
    internal val waiters = mutableListOf<Waiter>()
    /**
     * Frames that arrived with no matching waiter. Every write empties this list.
     */
    private val unclaimed = mutableListOf<ByteArray>()

    // ============================ scanning ============================

    fun connect(namePrefix: String = "") {
        /**
         * The prefix is stored before the adapter checks, so it survives an early return and is
         * reused on reconnect.
         */
        wantedName = namePrefix
        wantsScan = true
        if (adapter == null) {
            state = "no Bluetooth"; console.error("no Bluetooth adapter on this device"); return
        }
        if (adapter?.isEnabled != true) { state = "enable Bluetooth"
            console.error("Bluetooth is off — turn it on, then Connect again"); return }
        beginScan()
    }

    private fun beginScan() {
        wantsScan = false
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) { state = "scanner unavailable"; console.error("BLE scanner unavailable"); return }
        state = "scanning"; console.info("scanning (all devices)…")
        scanning = true
        // A null filter list reports every advertiser. Each result goes to scanResult with its
        // name, RSSI and service flag.
        scanner.startScan(null, ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
        // Cancels any earlier timer, so an older 15 s countdown cannot stop a fresh scan.
        scanTimeoutJob?.cancel()
        scanTimeoutJob = scope.launch {
            delay(15_000)
            // gatt is set only on STATE_CONNECTED, so the timer does nothing once a connection
            // exists.
            if (gatt == null && scanning) { stopScanInternal(); state = "scan timed out"
                console.error("scan timed out — no matching node found") }
        }
    }

    fun stopScan() {
        // The timer is cancelled first, so it cannot later overwrite "scan cancelled" with "scan
        // timed out".
        scanTimeoutJob?.cancel(); wantsScan = false; stopScanInternal()
        state = "scan cancelled"; console.info("scan cancelled")
    }

    internal fun stopScanInternal() {
        if (scanning) {
            // Errors from stopScan are ignored, and scanning is cleared either way.
            try { adapter?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}
            scanning = false
        }
    }

    // Clearing the prefix keeps the disconnect handler from reconnecting after the user's own
    // disconnect.
    fun disconnect() { wantedName = ""; gatt?.disconnect() }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            val adv = result.scanRecord
            val advName = adv?.deviceName ?: device.name
            // False when the scan record is missing, as well as when the service UUID is absent.
            val hasService = adv?.serviceUuids?.any { it.uuid == MC.SERVICE } ?: false
            val rssi = result.rssi
            scope.launch { scanResult(advName, rssi, hasService, device) }
        }
        override fun onScanFailed(errorCode: Int) {
            scope.launch { scanFailed(errorCode) }
        }
    }

    // ============================ GATT ============================

    internal val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            scope.launch {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // gatt is stored only here, and write and the scan timer depend on it.
                        state = "discovering"; this@MeshCoreCompanion.gatt = gatt
                        gatt.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        state = "disconnected"
                        isReady = false; linkReady = false; loggedIn = false; isAdmin = false
                        // Closing releases the client, and clearing gatt makes later writes throw
                        // NotConnected.
                        contacts.clear(); gatt.close(); this@MeshCoreCompanion.gatt = null
                        // Suspended handshake, login or stats calls resume with this error and end
                        // in their own catch blocks.
                        failAllWaiters(MCError.NotConnected)
                        // Reconnect to the same node after the link drops.
                        if (wantedName.isNotEmpty()) {
                            // Waits one second before connect starts a new scan for the same
                            // prefix.
                            delay(1000)
                            console.info("link lost — trying to reconnect...")
                            connect(wantedName)
                        }
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            scope.launch {
                // Setup stops here without a service, so linkReady stays false and no handshake
                // runs.
                val svc = gatt.getService(MC.SERVICE) ?: run {
                    state = "no MC service"; console.error("MeshCore service not found"); return@launch }
                rxCharacteristic = svc.getCharacteristic(MC.RX_CHAR)
                txCharacteristic = svc.getCharacteristic(MC.TX_CHAR)
                val tx = txCharacteristic ?: run { state = "no TX char"; return@launch }
                // Android needs both the local notification flag and the CCCD write before
                // notifications reach onCharacteristicChanged.
                gatt.setCharacteristicNotification(tx, true)
                val cccd = tx.getDescriptor(MC.CCCD)
                @Suppress("DEPRECATION")
                if (Build.VERSION.SDK_INT >= 33) {
                    // On API 33 and later the value goes with the call. Older levels set it on the
                    // descriptor first.
                    gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else {
                    cccd?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    gatt.writeDescriptor(cccd)
                }
            }
        }

        // GATT runs one request at a time, so the MTU request waits for the descriptor write, and
        // the handshake for the MTU answer.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            scope.launch {
                // A failed CCCD write ends setup before the MTU request, so the handshake never
                // starts.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    state = "notify enable failed"; console.error("CCCD write failed: status=$status"); return@launch }
                // Request a larger MTU. When it cannot be asked, the handshake starts at once.
                if (!(try { gatt.requestMtu(247) } catch (_: Exception) { false })) onMtuChanged(gatt, 23, BluetoothGatt.GATT_FAILURE)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            scope.launch {
                // Runs the handshake whatever mtu or status is reported. It is also called
                // directly with 23, the default ATT MTU, when requestMtu returns false or throws.
                linkReady = true; state = "link ready — handshaking"
                console.ok("GATT ready. Running handshake…")
                handshake()
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            scope.launch { deliver(value) }
        }

        @Deprecated("Used on API < 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The pre-33 callback reads the value from the characteristic, and a null value is
            // dropped.
            @Suppress("DEPRECATION") val v = characteristic.value ?: return
            scope.launch { deliver(v) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // A failed write is only logged. The matching waiter stays until its timeout.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                scope.launch { console.error("RX write failed: status=$status") }
            }
        }
    }

    // ============================ write ============================

    /** GATT write of a frame to RX (companion → node). */
    private fun write(frame: ByteArray, name: String) {
        // Both missing-link cases throw NotConnected, which callers of send and write catch.
        val g = gatt ?: throw MCError.NotConnected
        val ch = rxCharacteristic ?: throw MCError.NotConnected
        console.tx(frame, name)
        // Frames parked from an earlier exchange cannot answer the command being written now.
        unclaimed.clear()
        if (Build.VERSION.SDK_INT >= 33) {
            g.writeCharacteristic(ch, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            @Suppress("DEPRECATION")
            run { ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; ch.value = frame; g.writeCharacteristic(ch) }
        }
    }

    /** Write a command and suspend until the node replies with one of [awaiting]. */
    private suspend fun send(frame: ByteArray, name: String, awaiting: Set<Int>, timeoutMs: Long = 6000): ByteArray {
        // A reply that lands between the write and the waiter registration is parked in unclaimed,
        // and waitFor takes it first.
        write(frame, name)
        return waitFor(awaiting, timeoutMs, name)
    }

    private suspend fun waitFor(codes: Set<Int>, timeoutMs: Long, label: String): ByteArray =
        suspendCancellableCoroutine { cont ->
            // A frame that came before this wait was registered is taken first.
            unclaimed.firstOrNull { it.code() in codes }?.let { unclaimed.remove(it); cont.resume(it); return@suspendCancellableCoroutine }
            val w = Waiter(codes, cont)
            waiters.add(w)
            // The timeout runs in its own coroutine on scope with the same waiter. Cancelling the
            // wait removes the waiter and stops that job.
            val job = scope.launch { waitForTimeout(timeoutMs, w, cont, label) }
            cont.invokeOnCancellation { waiters.remove(w); job.cancel() }
        }

    internal fun deliver(data: ByteArray) {
        // A frame whose code() is negative is dropped without logging or parking.
        val c = data.code(); if (c < 0) return
        console.rx(data, MC.rxName(c))
        // The oldest waiter whose code set contains this code gets the frame. A frame nobody waits
        // for yet is kept for the next wait on its code until the next command is written, so a
        // burst is not lost between two waits, while a late reply after a timeout still is.
        val idx = waiters.indexOfFirst { c in it.codes }
        if (idx >= 0) {
            val w = waiters.removeAt(idx)
            // The waiter is already off the list. Only an active continuation is resumed, so a
            // cancelled wait is skipped.
            if (w.cont.isActive) w.cont.resume(data)
        } else unclaimed.add(data)
    }

    internal fun failAllWaiters(error: Throwable) {
        // The list is copied and cleared before resuming, so waits registered during resumption
        // are neither failed nor iterated over.
        val copy = waiters.toList(); waiters.clear()
        copy.forEach { if (it.cont.isActive) it.cont.resumeWithException(error) }
    }

    // ============================ companion API ============================

    /** APP_START then DEVICE_QUERY then set time then load contacts (companion handshake). */
    suspend fun handshake() {
        try {
            state = "app_start"
            // Each step waits for its own response. A timeout or disconnect throws into the catch,
            // which leaves isReady false.
            send(MCFrame.appStart(), "CMD_APP_START", setOf(MC.Resp.SELF_INFO))
            state = "device_query"
            val info = send(MCFrame.deviceQuery(), "CMD_DEVICE_QUERY", setOf(MC.Resp.DEVICE_INFO))
            // Byte 1 is the firmware number and bytes 4 to 7 hold a little-endian u32, so at least
            // 8 bytes are needed. A shorter reply skips the log line but not the handshake.
            if (info.size >= 8) {
                val fw = info[1].toInt() and 0xFF
                console.stat("firmware v$fw, blePin ${info.u32le(4)}")
            }
            state = "set_time"
            // Either OK or ERR ends the wait. The code itself is not checked.
            send(MCFrame.setDeviceTime(), "CMD_SET_DEVICE_TIME", setOf(MC.Resp.OK, MC.Resp.ERR))
            // isReady is set only after the contact list has loaded, so the count shown is the
            // loaded one.
            state = "get_contacts"; loadContacts()
            isReady = true; state = "ready (${contacts.size} contacts)"
            console.ok("handshake complete")
        } catch (e: Exception) {
            state = "handshake failed"; console.error("handshake: ${e.message}")
        }
    }

    /** CMD_GET_CONTACTS -> CONTACTS_START, then PUSH_CONTACT_ITEM* until END_OF_CONTACTS. */
    private suspend fun loadContacts() {
        write(MCFrame.getContacts(), "CMD_GET_CONTACTS")
        waitFor(setOf(MC.Resp.CONTACTS_START), 6000, "CONTACTS_START")
        val result = mutableListOf<MCContact>()
        // Each item gets its own 6 s wait, so a long list has no overall limit, but one gap over 6
        // s aborts the load.
        var item = waitFor(setOf(MC.Resp.CONTACT, MC.Resp.END_OF_CONTACTS), 6000, "CONTACT")
        loop@ while (true) {
            when (item.code()) {
                MC.Resp.END_OF_CONTACTS -> break@loop
                else -> {
                    // Items under 100 bytes are skipped but still use up a wait. The key is bytes
                    // 1 to 32, the type is byte 33, and the name starts at byte 100 for at most 32
                    // bytes and is cut at the first NUL. A 120-byte item gives name bytes 100 to
                    // 119.
                    if (item.size >= 100) {
                        val key = item.copyOfRange(1, 33)
                        val type = item[33].toInt() and 0xFF
                        val nameRaw = item.copyOfRange(100, minOf(132, item.size))
                        val nul = nameRaw.indexOf(0.toByte())
                        val trimmed = if (nul >= 0) nameRaw.copyOf(nul) else nameRaw
                        // String(bytes) decodes with the platform default charset, which is UTF-8
                        // on Android.
                        result.add(MCContact(key, String(trimmed), type))
                    }
                    item = waitFor(setOf(MC.Resp.CONTACT, MC.Resp.END_OF_CONTACTS), 6000, "CONTACT")
                }
            }
        }
        // The list is swapped only after END_OF_CONTACTS. If the load throws, the previous
        // contacts stay.
        contacts.clear(); contacts.addAll(result)
        console.ok("loaded ${result.size} contacts")
    }

    fun contact(name: String): MCContact? {
        // An exact case-insensitive match wins over a substring match. With "rep" and contacts
        // "Repeater1" then "rep", it returns "rep".
        if (name.isEmpty()) return null
        return contacts.firstOrNull { it.name.equals(name, true) }
            ?: contacts.firstOrNull { it.name.lowercase().contains(name.lowercase()) }
    }

    /** CMD_GET_STATS for core and radio blocks. */
    suspend fun getStats() {
        try {
            // Values are written to a copy and assigned only after both blocks succeed, so a
            // failure in the radio request throws away the core values too.
            val s = stats.copy()
            run {
                val r = send(MCFrame.getStats(0), "CMD_GET_STATS(core)", setOf(MC.Resp.STATS))
                // Byte 1 echoes the requested block. The core block holds battery as i16 at 2,
                // uptime as u32 at 4 and the queue length at byte 10, so it needs 11 bytes.
                if (r.size >= 11 && (r[1].toInt() and 0xFF) == 0) {
                    s.batteryMv = r.i16le(2); s.uptimeSecs = r.u32le(4); s.queueLen = r[10].toInt() and 0xFF
                }
            }
            run {
                val r = send(MCFrame.getStats(1), "CMD_GET_STATS(radio)", setOf(MC.Resp.STATS))
                if (r.size >= 6 && (r[1].toInt() and 0xFF) == 1) {
                    // The SNR byte is in quarter units, so a raw 10 gives 2.5 and a raw -6 gives
                    // -1.5.
                    s.noiseFloor = r.i16le(2); s.rssi = r.i8(4); s.snr = r.i8(5) / 4.0
                }
            }
            stats = s
            // Fields that were never filled print as 0.
            console.stat("stats: batt ${s.batteryMv ?: 0}mV, up ${s.uptimeSecs ?: 0}s, rssi ${s.rssi ?: 0}, snr ${s.snr ?: 0.0}")
        } catch (e: Exception) { console.error("stats: ${e.message}") }
    }

    /** CMD_SEND_LOGIN -> SENT then LOGIN_SUCCESS/LOGIN_FAILED. */
    suspend fun login(target: MCContact, password: String): Boolean {
        try {
            state = "login ${target.name}"
            // SENT and ERR only end the first wait. The outcome comes in a separate reply with up
            // to 20 s allowed.
            send(MCFrame.sendLogin(target.publicKey, password), "CMD_SEND_LOGIN", setOf(MC.Resp.SENT, MC.Resp.ERR))
            // A timeout or disconnect here throws, so it ends in the catch, returns false and sets
            // "login error".
            val result = waitFor(setOf(MC.Push.LOGIN_SUCCESS, MC.Push.LOGIN_FAIL), 20_000, "LOGIN result")
            // Only LOGIN_FAIL means failure, so LOGIN_SUCCESS is success.
            if (result.code() == MC.Push.LOGIN_FAIL) {
                loggedIn = false; console.error("login failed/timeout"); state = "login failed"; return false
            }
            loggedIn = true
            // Admin is bit 0 of byte 1. A one-byte success frame gives isAdmin false.
            isAdmin = result.size > 1 && (result[1].toInt() and 0x01) == 1
            console.ok("login OK (admin=$isAdmin)"); state = "logged in"; return true
        } catch (e: Exception) {
            console.error("login: ${e.message}"); state = "login error"; return false
        }
    }

    /** CMD_SEND_TXT_MSG "start ota" -> drain RESP_MSG_SENT and repeater reply. */
    suspend fun startOTA(target: MCContact): String {
        try {
            state = "start ota"
            // The command is addressed with the contact's prefix, not its full public key.
            val frame = MCFrame.sendCli(target.prefix, "start ota")
            send(frame, "CMD_SEND_TXT_MSG(start ota)", setOf(MC.Resp.SENT, MC.Resp.ERR))
            console.info("start ota dispatched; awaiting reply")
            // A missing notice within 15 s is ignored, so the sync is still sent.
            try { waitFor(setOf(MC.Push.MSG_WAITING), 15_000, "reply notify") } catch (_: Exception) {}
            // This write also empties unclaimed, so a message frame parked before it cannot be
            // taken as the reply.
            write(MCFrame.syncNextMessage(), "CMD_SYNC_NEXT_MESSAGE")
            // NO_MORE_MESSAGES is accepted, but replyText turns it into "(no reply)".
            val m = waitFor(setOf(MC.Resp.CONTACT_MSG_RECV, MC.Resp.CONTACT_MSG_RECV_V3, MC.Resp.NO_MORE_MESSAGES), 8_000, "reply msg")
            // The reply text is returned and logged. On an error the empty string is returned
            // instead.
            val r = replyText(m); console.ok("repeater reply: $r"); state = "ota triggered"; return r
        } catch (e: Exception) {
            console.error("start ota: ${e.message}"); state = "ota error"; return ""
        }
    }

    private fun replyText(d: ByteArray): String {
        val c = d.code(); if (c < 0) return ""
        // Text starts at a fixed offset that depends on the message frame type
        val off = when (c) { MC.Resp.CONTACT_MSG_RECV -> 13; MC.Resp.CONTACT_MSG_RECV_V3 -> 16; else -> return "(no reply)" }
        return if (d.size > off) String(d.copyOfRange(off, d.size)) else ""
    }
}
