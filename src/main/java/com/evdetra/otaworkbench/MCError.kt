/*
 * Sealed set of companion-link failures, so a when over MCError can cover all four cases
 * exhaustively.
 */
package com.evdetra.otaworkbench

sealed class MCError private constructor(message: String) : Exception(message) {
    object NotConnected : MCError("not connected")
    class Timeout(what: String) : MCError("timeout waiting for $what")
    class ContactNotFound(n: String) : MCError("contact '$n' not found")
    object LoginFailed : MCError("login failed / timed out")
}
