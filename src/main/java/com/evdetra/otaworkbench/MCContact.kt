package com.evdetra.otaworkbench

/** A contact as reported by the companion firmware. */
data class MCContact(
    val publicKey: ByteArray,
    val name: String,
    val type: Int
) {
    /** 6-byte contact prefix used for message addressing (publicKey[0..5]). */
    val prefix: ByteArray get() = publicKey.copyOf(minOf(6, publicKey.size))
}
