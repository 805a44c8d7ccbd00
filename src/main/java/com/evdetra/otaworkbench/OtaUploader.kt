/*
 * Joins a Wi-Fi hotspot by SSID through a Wi-Fi-only network request and uploads a firmware file
 * to an HTTP endpoint as one multipart/form-data POST, exposing state, progress, server response
 * and join status as Compose state. joinAP registers a callback that binds the process to the
 * joined network and stores it in boundNetwork, which doUpload then uses to open its connection;
 * leaveAP unbinds and unregisters. upload resets the observable fields and runs doUpload on the IO
 * dispatcher, which switches to the main dispatcher through ui for its state changes. If joinAP
 * has not yet produced a network, the request uses the default route.
 */
package com.evdetra.otaworkbench

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiNetworkSpecifier
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

/**
 * Phone-as-OTA-uploader. Joins the repeater hotspot (WifiNetworkSpecifier — user-confirmed,
 * Wi-Fi only), then POSTs the firmware .bin via java.net.HttpURLConnection
 * (multipart/form-data, field "update" by default), with byte-level progress.
 *
 *   - Refuses any *-merged.bin. A Wi-Fi disconnect after the whole file was sent is treated
 *     as success (the repeater reboots), and the UI says so.
 *   - bindProcessToNetwork(network) so HttpURLConnection routes over the joined Wi-Fi.
 */
class OtaUploader(private val context: Context,
                  private val console: Console,
                  private val scope: CoroutineScope) {

    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Holds the one registered callback; each joinAP replaces it and leaveAP clears it.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set in onAvailable and cleared only in leaveAP; doUpload opens through it when it is
     * non-null.
     */
    private var boundNetwork: Network? = null

    var state by mutableStateOf("idle")
        private set
    /**
     * Fraction of the whole multipart body written, head and tail included, so with a 150-byte
     * head, a 10000-byte file and a 50-byte tail it is about 0.015 after the head.
     */
    var progress by mutableStateOf(0.0)      // 0..1
        private set
    var serverResponse by mutableStateOf("")
        private set
    var joined by mutableStateOf(false)
        private set

    // ---- Wi-Fi join (user-confirmed) ----
    fun joinAP(ssid: String = "MeshCore-OTA") {
        state = "joining $ssid…"
        console.info("joining Wi-Fi $ssid")
        // Drop any prior request before re-issuing it.
        netCallback?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        val specifier = WifiNetworkSpecifier.Builder().setSsid(ssid).build()
        // Dropping the INTERNET capability lets a hotspot without upstream internet satisfy the
        // request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        // Held as netCallback so it can be unregistered later.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                boundNetwork = network
                // Process binding makes every socket of the app use this network, including the
                // url.openConnection fallback in doUpload.
                try { cm.bindProcessToNetwork(network) } catch (_: Exception) {}
                scope.launch {
                    joined = true
                    state = "joined $ssid"
                    console.ok("joined $ssid")
                }
                // Stay registered while joined; released in leaveAP().
            }
            override fun onUnavailable() {
                scope.launch { joined = false; state = "join failed"; console.error("join failed / cancelled") }
            }
            // Only joined is cleared here; boundNetwork, the process binding and the registration
            // stay until leaveAP.
            override fun onLost(network: Network) {
                scope.launch { joined = false; console.info("Wi-Fi $ssid lost") }
            }
        }
        netCallback = cb
        try {
            // If this throws, netCallback still refers to cb although it was never registered, and
            // a later unregister attempt throws and is swallowed.
            cm.requestNetwork(request, cb)
        } catch (e: Exception) {
            state = "join failed"
            console.error("join: ${e.message}")
        }
    }

    fun leaveAP(ssid: String = "MeshCore-OTA") {
        // Unbinding first returns later connections to the default route.
        try { cm.bindProcessToNetwork(null) } catch (_: Exception) {}
        netCallback?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {} }
        netCallback = null
        boundNetwork = null
        joined = false
        state = "left $ssid"
        console.info("left $ssid")
    }

    // ---- Upload (REAL progress) ----
    fun upload(uri: Uri, endpoint: String = "http://192.168.4.1/update", fieldName: String = "update") {
        state = "reading file"; progress = 0.0; serverResponse = ""
        // Returns at once; the blocking read and HTTP work run on the IO dispatcher.
        scope.launch { withContext(Dispatchers.IO) { doUpload(uri, endpoint, fieldName) } }
    }

    private suspend fun doUpload(uri: Uri, endpoint: String, fieldName: String) {
        // "firmware.bin" is used only when neither the display name nor the last path segment is
        // available.
        val name = queryDisplayName(uri) ?: "firmware.bin"
        // Never upload the *-merged.bin.
        if (name.lowercase().contains("merged")) {
            ui { state = "refused merged image"; console.error("refusing *-merged.bin") }
            return
        }
        val bytes = try {
            // The whole file is read into memory; a null stream and an exception both end as "read
            // failed".
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) { null }
        if (bytes == null) { ui { state = "read failed"; console.error("cannot read file") }; return }

        val url = try { URL(endpoint) } catch (e: Exception) {
            ui { state = "bad endpoint"; console.error("bad endpoint URL") }; return
        }
        // A random UUID in the boundary makes a clash with the file content unlikely.
        val boundary = "----evdetra-${UUID.randomUUID()}"
        val head = ("--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$name\"\r\n" +
                "Content-Type: application/octet-stream\r\n\r\n").toByteArray()
        val tail = "\r\n--$boundary--\r\n".toByteArray()
        // This sum must equal the bytes actually written, because it is passed as the fixed
        // streaming length.
        val total = head.size + bytes.size + tail.size

        ui { console.info("upload $name ${bytes.size}B -> $endpoint field=$fieldName"); state = "uploading" }
        var done = 0
        // Each call adds to done and launches a separate update of progress with the new fraction.
        fun bump(n: Int) {
            done += n
            val p = if (total > 0) done.toDouble() / total else 0.0
            scope.launch { progress = p }
        }

        var conn: HttpURLConnection? = null
        var sentEverything = false
        try {
            val c = (boundNetwork?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            conn = c
            c.doOutput = true
            c.requestMethod = "POST"
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The body is streamed rather than buffered, so progress follows bytes handed to the
            // connection, and writing more or fewer than total bytes throws.
            c.setFixedLengthStreamingMode(total)   // exact length -> honest per-byte progress
            c.connectTimeout = 15000
            c.readTimeout = 60000
            c.outputStream.use { out ->
                out.write(head); bump(head.size)
                var off = 0
                while (off < bytes.size) {
                    // Chunks are 4096 bytes; a 10000-byte file goes as 4096, 4096 and 1808.
                    val end = min(off + 4096, bytes.size)
                    out.write(bytes, off, end - off)
                    bump(end - off)
                    off = end
                }
                out.write(tail); bump(tail.size)
                out.flush()
                // Set only after the tail is written and flushed, so the IOException branch can
                // tell a complete send from a partial one.
                sentEverything = true
            }
            // Blocks until the status line arrives, bounded by the 60-second read timeout.
            val code = c.responseCode
            // For error statuses the input stream throws, so the error stream is read; if that is
            // null the response is "".
            val resp = try { c.inputStream } catch (e: Exception) { c.errorStream }
                ?.use { String(it.readBytes()) } ?: ""
            ui {
                serverResponse = resp
                progress = 1.0
                // Only a 2xx status means the repeater took the firmware.
                if (code in 200..299) { state = "done (HTTP $code)"; console.ok("upload done HTTP $code") }
                else { state = "upload failed (HTTP $code)"; console.error("upload rejected HTTP $code") }
            }
        } catch (e: IOException) {
            // After a complete transfer the device reboots and drops Wi-Fi — expected, NOT a failure.
            if (sentEverything) {
                // Any IOException after a complete send, including a read timeout, is reported as
                // success.
                ui { progress = 1.0; state = "done — repeater rebooting (upload complete)";
                     console.ok("upload complete; repeater dropped link to reboot (expected)") }
            } else {
                ui { state = "upload failed"; console.error("upload: ${e.message}") }
            }
        } catch (e: Exception) {
            // Non-IO exceptions, such as a URL whose connection is not HttpURLConnection, are
            // failures even after a complete send.
            ui { state = "upload failed"; console.error("upload: ${e.message}") }
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * Asks the content provider for DISPLAY_NAME; an exception, a missing column or an empty
     * cursor falls back to the last path segment, which may itself be null.
     */
    private fun queryDisplayName(uri: Uri): String? {
        var name: String? = null
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cur ->
                val idx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && cur.moveToFirst()) name = cur.getString(idx)
            }
        } catch (_: Exception) {}
        if (name == null) name = uri.lastPathSegment
        return name
    }

    /**
     * Suspends until the block has run on the main dispatcher, so the updates from doUpload are
     * applied in order.
     */
    private suspend fun ui(block: () -> Unit) = withContext(Dispatchers.Main) { block() }
}
