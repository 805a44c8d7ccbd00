/*
 * Shows a failed scan's error code in the state text and the console.
 */
package com.evdetra.otaworkbench

fun MeshCoreCompanion.scanFailed(errorCode: Int) {
    state = "scan failed ($errorCode)"; console.error("scan failed: $errorCode")
}
