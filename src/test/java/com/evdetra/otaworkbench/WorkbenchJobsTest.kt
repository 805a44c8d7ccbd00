/*
 * Drives every user job end to end through MainActivity under Robolectric, reading and tapping the
 * OtaApp screen with Screen. CompanionNode answers as the BLE node, RepeaterUpdater as the HTTP
 * update server, and WifiHotspot settles join requests. Each test gets a fresh activity after the
 * Bluetooth permissions are granted and the adapter is switched on. The test reads the same
 * WorkbenchViewModel the screen uses to check console lines and state. BLE work runs on the main
 * looper and advances only when settle moves its clock. Uploads finish on another thread, so those
 * tests poll with await.
 */
package com.evdetra.otaworkbench

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.evdetra.otaworkbench.stubs.CompanionNode
import com.evdetra.otaworkbench.stubs.RepeaterUpdater
import com.evdetra.otaworkbench.stubs.Screen
import com.evdetra.otaworkbench.stubs.WifiHotspot
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each job of the app, driven through MainActivity's screen against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class WorkbenchJobsTest {
    /**
     * The repeater is type 2 with an admin password; Alice is a plain type 1 contact with none.
     */
    private val repeater = CompanionNode.Peer("OTA-Repeater", 2, "s3cret")
    private val node = CompanionNode("MeshCore-Node", listOf(repeater, CompanionNode.Peer("Alice")))
    private val updater = RepeaterUpdater()
    private lateinit var activity: Activity
    private lateinit var screen: Screen
    private lateinit var vm: WorkbenchViewModel

    @Before fun start() {
        // With both permissions already granted, the permission contract returns its result at
        // once without a dialog, so Connect goes straight to connect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen = Screen(activity)
        // Both the activity's provider and the composable's viewModel() use the activity as owner,
        // so this is the instance the screen shows.
        vm = ViewModelProvider(activity as MainActivity)[WorkbenchViewModel::class.java]
    }

    /**
     * Stops the HTTP server after every test so its port is freed.
     */
    @After fun stop() = updater.close()

    /**
     * On failure the message lists every text on screen.
     */
    private fun shows(vararg parts: String) = parts.forEach { assertTrue("'$it' not in ${screen.texts()}", screen.shows(it)) }
    private fun logged(part: String) = assertTrue("'$part' not logged", vm.console.lines.any { part in it.text })

    private fun connect() {
        node.powerOn()
        // The name is typed in lower case, while the node advertises "MeshCore-Node", so a found
        // node shows the name match ignores case.
        screen.type("Node name", "meshcore-node"); screen.click("Connect")
    }

    private fun login(name: String, password: String) {
        screen.type("Repeater name", name); screen.type("Password", password); screen.click("Login")
    }

    private fun upload(file: File, endpoint: String = updater.endpoint) {
        screen.click("Pick firmware")
        // The OpenDocument launcher appears as an activity started for result. Answering it with
        // the file's Uri sets the firmware the Upload button needs.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        screen.type("Endpoint", endpoint); screen.click("Upload")
    }

    private val dir = Files.createTempDirectory("firmware").toFile()
    private fun firmware(name: String, size: Int) = File(dir, name).apply { writeBytes(ByteArray(size) { (it % 251).toByte() }) }

    @Test fun startShowsBlePanelWifiPanelAndConsole() =
        shows("BLE companion", "state: idle", "Wi-Fi / OTA", "Endpoint http://192.168.4.1/update", "wifi: idle", "Console", "Clear")

    @Test fun connectFindsTheNodeAndReconnectsAfterTheLinkIsLost() {
        connect()
        // Connect alone reaches two contacts, without the Handshake button being pressed.
        shows("state: ready (2 contacts)", "link true")
        logged("connecting to MeshCore-Node"); logged("GATT ready")
        val lost = vm.ble.gatt!!
        // 20 ms lets the posted drop run; the lost GATT must be closed, not reused.
        node.dropLink(); screen.settle(20)
        shows("state: disconnected", "link false"); assertTrue(shadowOf(lost).isClosed)
        // After another 1.1 s a new link is up on its own.
        screen.settle(1_100)
        logged("link lost — trying to reconnect"); shows("link true")
        // After Disconnect the same wait brings no reconnect.
        screen.click("Disconnect"); screen.settle(1_100)
        shows("state: disconnected", "link false")
    }

    @Test fun connectErrorPaths() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        screen.click("Connect"); shows("state: enable Bluetooth")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        screen.click("Connect"); shows("state: scanning")
        // 15 s of looper time with no advertiser in range ends the scan as timed out.
        screen.settle(15_000); shows("state: scan timed out")
        screen.click("Connect"); screen.click("Stop scan"); shows("state: scan cancelled")
        screen.click("Connect")
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.single().onScanFailed(2)
        screen.settle(); shows("state: scan failed (2)")
    }

    @Test fun handshakeLoadsTheNodesContacts() {
        connect()
        screen.click("Handshake")
        shows("state: ready (2 contacts)", "contacts: OTA-Repeater, Alice", "ready true")
        logged("firmware v9, blePin 123456")
        assertEquals(repeater.key.toList(), vm.ble.contact("OTA-Repeater")!!.publicKey.toList())
    }

    @Test fun statsShowTheNodesFigures() {
        connect()
        // 42 s of looper time pass before the request. The node counts uptime from its creation,
        // so with the settles the figure falls in 40–49 s. An SNR of 26 quarters reads as 6.5.
        screen.settle(42_000)
        screen.click("Stats")
        assertTrue(screen.texts().any { Regex("batt 3987 mV · up 4\\d s · queue 0 · noise -112 · rssi -71 · snr 6.5").matches(it) })
    }

    @Test fun loginChecksThePasswordAndTheName() {
        connect()
        // Bob is not among the node's contacts, so only the not-found line is logged.
        login("Bob", "s3cret"); logged("contact 'Bob' not found")
        // The lower-case name still finds OTA-Repeater; the wrong password leaves the companion
        // logged out.
        login("ota-repeater", "wrong"); shows("state: login failed", "logged in false")
        // The node's success reply sets bit zero of its second byte, hence admin true.
        login("ota-repeater", "s3cret"); shows("state: logged in", "logged in true · admin true")
    }

    @Test fun startOtaGivesTheRepeatersReply() {
        connect()
        login("OTA-Repeater", "s3cret")
        screen.click("Start OTA")
        shows("state: ota triggered"); logged("repeater reply: OK - OTA started")
        assertTrue(repeater.otaStarted)
    }

    @Test fun startOtaWithNoReplyWaitingSaysSo() {
        connect()
        // Without a login the repeater runs nothing, so after 15 s the job gives up with "(no
        // reply)".
        screen.type("Repeater name", "OTA-Repeater"); screen.click("Start OTA")
        screen.settle(15_000)
        logged("repeater reply: (no reply)")
        assertFalse(repeater.otaStarted)
    }

    @Test fun joinAndLeaveTheRepeatersWifi() {
        screen.click("Join"); shows("wifi: joining MeshCore-OTA…")
        // Each answer settles only the join request that is pending at that moment.
        WifiHotspot(activity).answer(false); screen.settle(); shows("wifi: join failed")
        screen.click("Join"); WifiHotspot(activity).answer(true); screen.settle(); shows("wifi: joined MeshCore-OTA")
        screen.click("Leave"); shows("wifi: left MeshCore-OTA")
    }

    @Test fun uploadSendsTheFirmwareWithProgress() {
        screen.click("Join"); WifiHotspot(activity).answer(true)
        upload(firmware("repeater-v1.bin", 10_000))
        // The upload runs off the main thread, so the screen is polled in real time instead of
        // settled.
        screen.await("wifi: done (HTTP 200)")
        shows("server: OK repeater-v1.bin 10000 bytes")
        assertEquals(1.0, vm.wifi.progress, 0.0)
        assertEquals(10_000, updater.received!!.second.size)
    }

    @Test fun uploadErrorPaths() {
        // Each failure reaches its own state: the file name containing "merged", a missing file,
        // and an endpoint that is not a URL.
        upload(firmware("repeater-merged.bin", 10)); screen.await("wifi: refused merged image")
        upload(File(dir, "missing.bin")); screen.await("wifi: read failed")
        upload(firmware("repeater.bin", 10), "not a url"); screen.await("wifi: bad endpoint")
        updater.dropAfterBody = true
        // The server reads the body and closes without a reply, which the app reports as a
        // rebooting repeater rather than a failure.
        upload(firmware("repeater.bin", 5_000)); screen.await("wifi: done — repeater rebooting")
        updater.close()
        upload(firmware("repeater.bin", 5_000)); screen.await("wifi: upload failed")
    }

    @Test fun consoleShowsTimedLinesAndClears() {
        connect()
        // A row is the time to the millisecond, two spaces, the arrow and frame name, two spaces,
        // then the bytes in brackets starting with 04.
        val line = Regex("""\d\d:\d\d:\d\d\.\d{3} {2}← END_OF_CONTACTS {2}\[04 .*""")
        assertTrue(screen.texts().toString(), screen.texts().any { line.matches(it) })
        screen.click("Clear")
        assertTrue(vm.console.lines.isEmpty())
        // After Clear, no row on screen starts with a time.
        assertFalse(screen.texts().any { it.contains(Regex("""^\d\d:\d\d""")) })
    }
}
