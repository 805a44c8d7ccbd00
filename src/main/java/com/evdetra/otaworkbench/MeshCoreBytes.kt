/*
 * Little-endian byte helpers for packed byte arrays: readers mask each byte to unsigned before
 * shifting, and the signed readers reinterpret that unsigned result.
 */
package com.evdetra.otaworkbench

/** ── byte helpers (little-endian) ── */
private fun ByteArray.u16le(i: Int): Int =
    (this[i].toInt() and 0xFF) or ((this[i + 1].toInt() and 0xFF) shl 8)

internal fun ByteArray.u32le(i: Int): Long =
    (this[i].toLong() and 0xFF) or
    ((this[i + 1].toLong() and 0xFF) shl 8) or
    ((this[i + 2].toLong() and 0xFF) shl 16) or
    ((this[i + 3].toLong() and 0xFF) shl 24)

/**
 * Reinterprets the unsigned 16-bit value as signed, e.g. bytes FF FF give 65535, which becomes -1.
 */
internal fun ByteArray.i16le(i: Int): Int = u16le(i).toShort().toInt()
internal fun ByteArray.i8(i: Int): Int = this[i].toInt()          // signed int8
/**
 * Gives -1 for an empty array, otherwise the first byte as 0–255.
 */
internal fun ByteArray.code(): Int = if (size == 0) -1 else this[0].toInt() and 0xFF

/** u32 LE → 4 bytes (little-endian) */
internal fun u32le(v: Long): ByteArray = byteArrayOf(
    (v and 0xFF).toByte(), ((v shr 8) and 0xFF).toByte(),
    ((v shr 16) and 0xFF).toByte(), ((v shr 24) and 0xFF).toByte(),
)
