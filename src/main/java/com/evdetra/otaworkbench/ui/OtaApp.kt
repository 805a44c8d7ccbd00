/*
 * Builds the workbench's single screen from the view model's ble, wifi and console objects. The
 * upper area holds the BLE companion and Wi-Fi/OTA controls and scrolls. The console list sits
 * below it and follows the newest line. Text fields keep their values in state remembered inside
 * this composable. Buttons either call ble or wifi members directly or launch suspend jobs
 * (handshakeWithDevice, fetchStats, loginContact, startOtaFor) in the composition's coroutine
 * scope. Jobs aimed at a repeater first go through withRepeater, which turns the typed name into a
 * contact.
 */
package com.evdetra.otaworkbench.ui

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

import com.evdetra.otaworkbench.LogLevel
import com.evdetra.otaworkbench.LogLine
import com.evdetra.otaworkbench.MCContact
import com.evdetra.otaworkbench.MCError
import com.evdetra.otaworkbench.WorkbenchViewModel

/** Console lines are set in the machine's monospace family. */
val Mono: FontFamily = FontFamily.Monospace

/** One colour per level, each readable on the light surface. */
fun colorFor(level: LogLevel): Color = when (level) {
    LogLevel.INFO -> Color(0xFF424242)
    LogLevel.OK -> Color(0xFF2E7D32)
    LogLevel.ERROR -> Color(0xFFC62828)
    LogLevel.TX -> Color(0xFF1565C0)
    LogLevel.RX -> Color(0xFF6A1B9A)
    LogLevel.STAT -> Color(0xFFE65100)
}

/** The one screen: BLE panel, Wi-Fi/OTA panel and the console. */
@Composable
fun OtaApp(vm: WorkbenchViewModel = viewModel()) {
    val ble = vm.ble; val wifi = vm.wifi; val console = vm.console
    // Jobs launched here are cancelled when OtaApp leaves the composition, so a handshake or login
    // in flight stops with the screen.
    val scope = rememberCoroutineScope()
    var nodeName by remember { mutableStateOf("") }
    var repeaterName by remember { mutableStateOf("") }
    // Unlike the other fields, this is kept as the MutableState holder rather than a delegated
    // string, because loginContact receives the holder itself and not a copy of its current text.
    val password = remember { mutableStateOf("") }
    var endpoint by remember { mutableStateOf("http://192.168.4.1/update") }
    var firmware by remember { mutableStateOf<Uri?>(null) }
    // Connect sends its result here on API 31 and later. connect runs only if every requested
    // permission came back granted; if either of the two is denied, one error line is logged and
    // no scan starts.
    val askBluetooth = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it.values.all { granted -> granted }) ble.connect(nodeName) else console.error("Bluetooth permission denied")
    }
    // A cancelled picker returns null, which leaves any firmware picked earlier in place.
    val pickFirmware = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { if (it != null) firmware = it }
    // A repeater name that ble.contact does not find is reported, and nothing is sent.
    fun withRepeater(job: suspend (MCContact) -> Unit) {
        val c = ble.contact(repeaterName)
        // The lookup runs at click time on the main thread, and only the job itself is launched,
        // so an unknown name logs its error before any coroutine exists.
        if (c == null) console.error(MCError.ContactNotFound(repeaterName).message!!) else scope.launch { job(c) }
    }

    MaterialTheme { Surface(Modifier.fillMaxSize()) { Column(Modifier.padding(8.dp)) {
        // The panels get weight 2 and the console list weight 1. After the unweighted console
        // header row is measured, the panels take two thirds of the remaining height and the list
        // one third.
        Column(Modifier.weight(2f).verticalScroll(rememberScrollState())) {
            Text("BLE companion", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(nodeName, { nodeName = it }, Modifier.fillMaxWidth(), label = { Text("Node name") }, singleLine = true)
            Row {
                Button({
                    // API 31 introduced the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime
                    // permissions, so older systems connect at once without asking.
                    if (Build.VERSION.SDK_INT >= 31) {
                        askBluetooth.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
                    } else ble.connect(nodeName)
                }) { Text("Connect") }
                OutlinedButton({ ble.stopScan() }) { Text("Stop scan") }
                OutlinedButton({ ble.disconnect() }) { Text("Disconnect") }
            }
            Row {
                Button({ scope.launch { handshakeWithDevice(ble) } }) { Text("Handshake") }
                Button({ scope.launch { fetchStats(ble) } }) { Text("Stats") }
            }
            Text("state: ${ble.state}")
            Text("link ${ble.linkReady} · ready ${ble.isReady} · logged in ${ble.loggedIn} · admin ${ble.isAdmin}")
            val s = ble.stats
            // Each figure shows "-" while it is null, for example before any stats reply has
            // arrived.
            Text("batt ${s.batteryMv ?: "-"} mV · up ${s.uptimeSecs ?: "-"} s · queue ${s.queueLen ?: "-"} · " +
                "noise ${s.noiseFloor ?: "-"} · rssi ${s.rssi ?: "-"} · snr ${s.snr ?: "-"}")
            // joinToString's default separator gives, for example, "contacts: OTA-Repeater,
            // Alice".
            Text("contacts: ${ble.contacts.joinToString { it.name }}")
            OutlinedTextField(repeaterName, { repeaterName = it }, Modifier.fillMaxWidth(), label = { Text("Repeater name") }, singleLine = true)
            OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
                singleLine = true, visualTransformation = PasswordVisualTransformation())
            Row {
                Button({ withRepeater { loginContact(ble, it, password) } }) { Text("Login") }
                Button({ withRepeater { startOtaFor(ble, it) } }) { Text("Start OTA") }
            }

            Text("Wi-Fi / OTA", style = MaterialTheme.typography.titleMedium)
            Row {
                Button({ wifi.joinAP() }) { Text("Join") }
                OutlinedButton({ wifi.leaveAP() }) { Text("Leave") }
                OutlinedButton({ pickFirmware.launch(arrayOf("*/*")) }) { Text("Pick firmware") }
            }
            Text("firmware: ${firmware?.lastPathSegment ?: "none"}")
            OutlinedTextField(endpoint, { endpoint = it }, Modifier.fillMaxWidth(), label = { Text("Endpoint") }, singleLine = true)
            // The button is disabled until a file is picked; the let still guards the null case.
            Button({ firmware?.let { wifi.upload(it, endpoint) } }, enabled = firmware != null) { Text("Upload") }
            // The lambda form reads progress when the bar is drawn, so upload progress redraws the
            // bar without recomposing the panel; progress is expected in 0..1.
            LinearProgressIndicator({ wifi.progress.toFloat() }, Modifier.fillMaxWidth())
            Text("wifi: ${wifi.state}")
            // The server line appears only once a response body has been recorded.
            if (wifi.serverResponse.isNotEmpty()) Text("server: ${wifi.serverResponse}")
        }

        Row {
            Text("Console", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            OutlinedButton({ console.clear() }) { Text("Clear") }
        }
        val lines = console.lines
        val list = rememberLazyListState()
        // Keyed on the line count, the effect reruns each time the count changes and jumps to the
        // last index, for example index 599 when 600 lines are held.
        LaunchedEffect(lines.size) { if (lines.isNotEmpty()) list.scrollToItem(lines.size - 1) }
        // Rebuilt only if the console object changes, not on every new line.
        val logItem = remember(console) { ConsoleLogItem(lines, console) }
        LazyColumn(Modifier.weight(1f), list) {
            // The cast makes the key lambda handed to ConsoleItemKey, which reads a LogLine's id,
            // fit items' (Int) -> Any parameter. Those ids keep rising across clears, so keys stay
            // unique.
            @Suppress("UNCHECKED_CAST")
            items(
                count = lines.size,
                key = ConsoleItemKey({ (it as LogLine).id }, lines) as (Int) -> Any,
                contentType = ConsoleItemContentType(ConsoleItemDefaultKey, lines),
            ) { index -> with(logItem) { invoke(index) } }
        }
    } } }
}
