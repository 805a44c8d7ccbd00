/*
 * Forwards a handshake to the given companion, suspending while it runs.
 */
package com.evdetra.otaworkbench.ui

import com.evdetra.otaworkbench.MeshCoreCompanion

internal suspend fun handshakeWithDevice(ble: MeshCoreCompanion) {
    ble.handshake()
}
