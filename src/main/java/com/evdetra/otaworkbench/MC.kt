/*
 * Holds the BLE UUIDs and numeric codes of the companion protocol over the Nordic UART service.
 * These are the commands the app writes, plus the response and unsolicited push codes found in the
 * first byte of notification frames. rxName turns any first byte into a readable label for logging
 * and falls back to hex for unknown codes.
 */
package com.evdetra.otaworkbench

import java.util.UUID

object MC {
    // Companion (Nordic UART) service.
    val SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
    val RX_CHAR: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E") // we write commands
    val TX_CHAR: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E") // we subscribe
    /**
     * Standard Client Characteristic Configuration Descriptor UUID, the descriptor used to switch
     * notifications on.
     */
    val CCCD: UUID    = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

    // --- Commands (App → Companion) ---
    object Cmd {
        const val APP_START         = 0x01
        const val SEND_TXT_MSG      = 0x02
        const val GET_CONTACTS      = 0x04
        const val SET_DEVICE_TIME   = 0x06
        const val SYNC_NEXT_MESSAGE = 0x0A
        const val GET_STATS         = 0x38
        const val SEND_LOGIN        = 0x1A
        const val DEVICE_QUERY      = 0x16
    }

    // --- Responses (first byte of a notification frame) ---
    object Resp {
        /**
         * Response codes stay below 0x80 and every Push code is 0x80 or above, so both sets share
         * the first byte without overlap.
         */
        const val OK                  = 0
        const val ERR                 = 1
        const val CONTACTS_START      = 2
        const val CONTACT             = 3
        const val END_OF_CONTACTS     = 4
        const val SELF_INFO           = 5
        const val SENT                = 6
        const val CONTACT_MSG_RECV    = 7
        const val CURR_TIME           = 9
        const val NO_MORE_MESSAGES    = 10
        const val BATT_STORAGE        = 12
        const val DEVICE_INFO         = 13
        const val CONTACT_MSG_RECV_V3 = 16
        const val STATS               = 24
    }

    // --- Push codes (firmware → app, unsolicited) ---
    object Push {
        const val ADVERT          = 0x80
        const val SEND_CONFIRMED  = 0x82
        const val MSG_WAITING     = 0x83
        const val LOGIN_SUCCESS   = 0x85
        const val LOGIN_FAIL      = 0x86
        const val TRACE_DATA      = 0x89
    }

    // text types for sendCli
    object TxtType { const val PLAIN = 0; const val CLI_DATA = 1 }

    // --- RX pretty names ---
    fun rxName(c: Int): String = when (c) {
        Resp.OK -> "OK"
        Resp.ERR -> "ERR"
        Resp.CONTACTS_START -> "CONTACTS_START"
        Resp.CONTACT -> "CONTACT"
        Resp.END_OF_CONTACTS -> "END_OF_CONTACTS"
        Resp.SELF_INFO -> "SELF_INFO"
        Resp.SENT -> "SENT"
        Resp.CONTACT_MSG_RECV -> "CONTACT_MSG"
        // Codes 8, 17 and 0x87 have no named constant and are labelled only here.
        8 -> "CHANNEL_MSG"
        Resp.CURR_TIME -> "CURR_TIME"
        Resp.NO_MORE_MESSAGES -> "NO_MORE_MSGS"
        Resp.BATT_STORAGE -> "BATT_STORAGE"
        Resp.DEVICE_INFO -> "DEVICE_INFO"
        Resp.CONTACT_MSG_RECV_V3 -> "CONTACT_MSG_V3"
        17 -> "CHANNEL_MSG_V3"
        Resp.STATS -> "STATS"
        // Push codes are matched as non-negative ints, so callers must pass the byte masked with
        // 0xff; an unmasked 0x80 arrives as -128 and prints as 0xFFFFFF80.
        Push.ADVERT -> "PUSH_ADVERT"
        Push.SEND_CONFIRMED -> "PUSH_ACK"
        Push.MSG_WAITING -> "PUSH_MSG_WAITING"
        Push.LOGIN_SUCCESS -> "PUSH_LOGIN_OK"
        Push.LOGIN_FAIL -> "PUSH_LOGIN_FAIL"
        0x87 -> "PUSH_STATUS"
        Push.TRACE_DATA -> "PUSH_TRACE"
        else -> "0x%02X".format(c)
    }
}
