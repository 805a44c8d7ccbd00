/*
 * Mutable holder of optional readings; every field stays null until something assigns it.
 */
package com.evdetra.otaworkbench

data class MCStats(
    var batteryMv: Int? = null,
    var uptimeSecs: Long? = null,
    var queueLen: Int? = null,
    var rssi: Int? = null,
    var snr: Double? = null,
    var noiseFloor: Int? = null,
)
