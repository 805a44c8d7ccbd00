/*
 * Draws one lazy-list row as full-width 10sp monospace text, taking the item by index and
 * prefixing its time as formatted by the console.
 */
package com.evdetra.otaworkbench.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.evdetra.otaworkbench.Console
import com.evdetra.otaworkbench.LogLine

// Renders one console log line as "<time>  <text>", colored by its level.
class ConsoleLogItem(
    private val items: List<Any?>,
    private val console: Console,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws ClassCastException unless items holds a LogLine at this index.
        val line = items[index] as LogLine
        // Two spaces separate time and text, and the color is chosen from the line's level.
        Text(
            text = "${console.timeString(line.time)}  ${line.text}",
            modifier = Modifier.fillMaxWidth(),
            color = colorFor(line.level),
            fontSize = 10.sp,
            fontFamily = Mono,
        )
    }
}
