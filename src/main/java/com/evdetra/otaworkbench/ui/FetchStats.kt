/*
 * Forwards a stats request to the given companion, suspending while it runs.
 */
package com.evdetra.otaworkbench.ui

import com.evdetra.otaworkbench.MeshCoreCompanion

internal suspend fun fetchStats(ble: MeshCoreCompanion) {
    ble.getStats()
}
