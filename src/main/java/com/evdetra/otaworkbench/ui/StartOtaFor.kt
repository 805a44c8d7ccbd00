/*
 * Asks the companion to start OTA for the given contact, suspending meanwhile.
 */
package com.evdetra.otaworkbench.ui

import com.evdetra.otaworkbench.MCContact
import com.evdetra.otaworkbench.MeshCoreCompanion

internal suspend fun startOtaFor(ble: MeshCoreCompanion, contact: MCContact) {
    ble.startOTA(contact)
}
