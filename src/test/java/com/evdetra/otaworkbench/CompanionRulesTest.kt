/*
 * Checks the byte-level rules of MeshCoreCompanion and its helpers without scanning for a device:
 * frame builders, little-endian readers, Console trimming, contact lookup, and how replies end a
 * pending request. linked() attaches a shadow GATT to the companion's callback and sets its gatt
 * and RX characteristic, so requests can be written without a real link. Each test then plays the
 * node by handing reply frames to ble.deliver. Jobs start with async on
 * Dispatchers.Main.immediate, so they run up to their first wait at once. Frames delivered right
 * after the async call therefore reach a job that is already waiting, and getCompleted reads its
 * result without blocking.
 */
package com.evdetra.otaworkbench

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Looper
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

/** The frame layouts, byte rules and reply handling that the BLE jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CompanionRulesTest {
    private val console = Console()
    private val scope = CoroutineScope(Dispatchers.Main.immediate)
    private val ble = MeshCoreCompanion(RuntimeEnvironment.getApplication(), console, scope)
    /**
     * Each Int keeps only its low byte, so values such as 0x85 and 0xFE can be written unsigned.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** A link whose replies the test writes itself, so it can send what the node would not. */
    private fun linked() {
        val gatt = ShadowBluetoothGatt.newInstance(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"))
        shadowOf(gatt).setGattCallback(ble.gattCallback)
        val rx = BluetoothGattCharacteristic(MC.RX_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        BluetoothGattService(MC.SERVICE, 0).addCharacteristic(rx)
        ble.gatt = gatt; ble.rxCharacteristic = rx
    }

    @Test fun frameLayouts() {
        val login = MCFrame.sendLogin(ByteArray(32) { 7 }, "0123456789abcdefXYZ")
        // A login frame is the code byte, the 32-byte key and at most 15 password bytes: the
        // 19-character password is cut to "0123456789abcde".
        assertEquals(1 + 32 + 15, login.size)
        assertEquals("0123456789abcde", String(login.copyOfRange(33, login.size)))
        // A key shorter than 32 bytes is copied as given, after the code 0x1A.
        assertArrayEquals(b(0x1A, 1, 2, 3, 4) + "pw".toByteArray(), MCFrame.sendLogin(b(1, 2, 3, 4), "pw"))
        // Traced bytes: code 2, then 1 and 0, then 0x01020304 little-endian as 4, 3, 2, 1, then
        // only the first 6 of the 8 key bytes, then the command text.
        assertArrayEquals(b(2, 1, 0, 4, 3, 2, 1, 9, 9, 9, 9, 9, 9) + "start ota".toByteArray(),
            MCFrame.sendCli(ByteArray(8) { 9 }, "start ota", 0x01020304))
    }

    @Test fun rxNamesAndBytes() {
        assertEquals("PUSH_LOGIN_OK", MC.rxName(0x85)); assertEquals("0x2A", MC.rxName(42))
        // FE FF read as i16le is 0xFFFE, which is -2; F6 as i8 is -10; u32le widens to Long, so
        // four FF bytes give 4294967295 and not -1. code() gives the first byte unsigned, 133 for
        // 0x85, and -1 for an empty frame.
        assertEquals(-2, b(0xFE, 0xFF).i16le(0)); assertEquals(-10, b(0xF6).i8(0))
        assertEquals(4294967295L, b(0xFF, 0xFF, 0xFF, 0xFF).u32le(0))
        assertEquals(133, b(0x85).code()); assertEquals(-1, ByteArray(0).code())
    }

    @Test fun consoleKeepsTheNewest600AndIdsKeepRising() {
        repeat(601) { console.info("line $it") }
        assertEquals(600, console.lines.size); assertEquals("line 1", console.lines.first().text)
        console.clear(); console.ok("after")
        assertEquals(601L, console.lines.single().id)
        // Only the pattern is checked because the hour of time 0 depends on the machine's time
        // zone, while the milliseconds are always 000.
        assertTrue(console.timeString(0).matches(Regex("""\d\d:\d\d:\d\d\.000""")))
    }

    @Test fun contactPrefersAnExactName() {
        ble.contacts.addAll(listOf(MCContact(b(1), "Rep-2", 2), MCContact(b(2), "rep", 2)))
        // "REP" matches "rep" exactly, ignoring case, ahead of "Rep-2", which comes first in the
        // list; "rep-" matches only as a prefix of "Rep-2".
        assertEquals("rep", ble.contact("REP")!!.name)
        assertEquals("Rep-2", ble.contact("rep-")!!.name)
        assertNull(ble.contact(""))
    }

    @Test fun statsIgnoreAReplyForTheWrongBlock() {
        linked()
        scope.async { ble.getStats() }
        // Block 1 bytes: 0x90 0xFF is -112, 0xB9 is -71, and the SNR byte counts quarters, so 0x1A
        // would be 6.5 and 0xEC (-20) is -5.0.
        ble.deliver(b(24, 1, 0x90, 0xFF, 0xB9, 0x1A))            // radio figures in answer to "core"
        ble.deliver(b(24, 1, 0x90, 0xFF, 0xB9, 0xEC))
        // Battery stays null because no block 0 reply ever arrives. The -5.0 SNR shows that the
        // second frame's figures are the ones kept.
        assertNull(ble.stats.batteryMv)
        assertEquals(-112, ble.stats.noiseFloor); assertEquals(-71, ble.stats.rssi); assertEquals(-5.0, ble.stats.snr!!, 0.0)
    }

    @Test fun loginAdminIsBitZeroOfByteOne() {
        linked()
        val contact = MCContact(ByteArray(32), "rep", 2)
        // Both success frames leave bit zero of byte one clear (absent, or 2), so neither may set
        // isAdmin. The reply of code 6 comes first, as the node sends it.
        for (success in listOf(b(0x85), b(0x85, 2))) {
            val r = scope.async { ble.login(contact, "pw") }
            ble.deliver(b(6)); ble.deliver(success)
            assertTrue(r.getCompleted()); assertTrue(ble.loggedIn); assertFalse(ble.isAdmin)
        }
    }

    @Test fun replyTextStartsAtTheOffsetOfItsFrameType() {
        linked()
        val contact = MCContact(ByteArray(32), "rep", 2)
        // For frame type 7 the text starts after 1 + 12 bytes; for type 16 it starts after 1 + 15
        // bytes.
        for ((frame, text) in listOf(b(7, *IntArray(12)) + "v7".toByteArray() to "v7",
                                     b(16, *IntArray(15)) + "v3".toByteArray() to "v3")) {
            val r = scope.async { ble.startOTA(contact) }
            ble.deliver(b(6)); ble.deliver(b(0x83)); ble.deliver(frame)
            assertEquals(text, r.getCompleted())
        }
    }

    @Test fun aReplyThatNeverComesFailsTheHandshake() {
        linked()
        scope.async { ble.handshake() }
        // Six seconds of looper time pass with no reply frame, so the handshake's wait runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("handshake failed", ble.state)
        assertTrue(console.lines.last().text.contains("timeout waiting for CMD_APP_START"))
    }
}
