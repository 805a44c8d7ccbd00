package com.evdetra.otaworkbench

/** Builders for the binary companion wire format. */
object MCFrame {
    fun appStart(name: String = "evdetra"): ByteArray =
        byteArrayOf(MC.Cmd.APP_START.toByte(), 1, 0, 0, 0, 0, 0, 0) + name.toByteArray()

    fun deviceQuery(): ByteArray = byteArrayOf(MC.Cmd.DEVICE_QUERY.toByte(), 3)

    fun setDeviceTime(epoch: Long = System.currentTimeMillis() / 1000L): ByteArray =
        byteArrayOf(MC.Cmd.SET_DEVICE_TIME.toByte()) + u32le(epoch)

    /** GET_CONTACTS with no further arguments. */
    fun getContacts(): ByteArray = byteArrayOf(MC.Cmd.GET_CONTACTS.toByte())

    fun syncNextMessage(): ByteArray = byteArrayOf(MC.Cmd.SYNC_NEXT_MESSAGE.toByte())

    fun getStats(sub: Int): ByteArray = byteArrayOf(MC.Cmd.GET_STATS.toByte(), sub.toByte())

    /**
     * SEND_LOGIN: [0x1A][pubkey, up to 32 bytes][password...] — password truncated to 15 bytes.
     */
    fun sendLogin(pubKey: ByteArray, password: String): ByteArray {
        val pw = password.toByteArray().let { if (it.size > 15) it.copyOf(15) else it }
        // Keys shorter than 32 bytes are not padded, so the password starts right after the last
        // key byte.
        return byteArrayOf(MC.Cmd.SEND_LOGIN.toByte()) + pubKey.copyOf(minOf(PUB_KEY_SIZE, pubKey.size)) + pw
    }

    /**
     * sendCommand (CLI): [0x02][TXT_TYPE_CLI_DATA][attempt=0][ts u32][pubPrefix 6][cmdUtf8...]
     * Frame is header(7) + 6 prefix + command bytes — no null terminator.
     */
    fun sendCli(prefix: ByteArray, text: String, ts: Long = System.currentTimeMillis() / 1000L): ByteArray =
        byteArrayOf(MC.Cmd.SEND_TXT_MSG.toByte(), MC.TxtType.CLI_DATA.toByte(), 0) +
            u32le(ts) + prefix.copyOf(minOf(6, prefix.size)) + text.toByteArray()

    private const val PUB_KEY_SIZE = 32
}
