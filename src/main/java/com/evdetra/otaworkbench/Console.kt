/*
 * Keeps an in-memory, Compose-observable log of timestamped lines, capped at the newest 600, with
 * level helpers and hex rendering of sent and received frames.
 */
package com.evdetra.otaworkbench

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Console {
    val lines: SnapshotStateList<LogLine> = mutableStateListOf<LogLine>()
    /**
     * Source of LogLine ids, starting at 0; clear() does not reset it, so ids are never reused
     * within one Console.
     */
    private var counter = 0L
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun add(level: LogLevel, text: String) {
        lines.add(LogLine(counter++, System.currentTimeMillis(), level, text))
        // Keep only the newest 600 lines
        if (lines.size > 600) repeat(lines.size - 600) { lines.removeAt(0) }
    }

    fun info(text: String) = add(LogLevel.INFO, text)
    fun ok(text: String) = add(LogLevel.OK, text)
    fun error(text: String) = add(LogLevel.ERROR, text)
    fun stat(text: String) = add(LogLevel.STAT, text)
    fun tx(data: ByteArray, name: String) = add(LogLevel.TX, "→ $name  [${hex(data)}]")
    fun rx(data: ByteArray, name: String) = add(LogLevel.RX, "← $name  [${hex(data)}]")

    fun clear() = lines.clear()

    fun timeString(t: Long): String = fmt.format(Date(t))

    private fun hex(data: ByteArray, max: Int = 40): String {
        // Shows at most max bytes as two-digit lowercase hex, with masking so -1 prints as ff; a
        // 50-byte frame shows 40 bytes then …(50B).
        val s = data.take(max).joinToString(" ") { "%02x".format(it.toInt() and 0xff) }
        return if (data.size > max) "$s …(${data.size}B)" else s
    }
}
