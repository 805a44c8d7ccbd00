/*
 * One immutable console entry: sequence id, epoch-millisecond time, level and text.
 */
package com.evdetra.otaworkbench

data class LogLine(val id: Long, val time: Long, val level: LogLevel, val text: String)
