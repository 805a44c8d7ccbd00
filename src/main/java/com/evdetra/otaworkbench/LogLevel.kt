/*
 * Tags each console line; TX and RX mark frame direction.
 */
package com.evdetra.otaworkbench

enum class LogLevel { INFO, OK, ERROR, TX, RX, STAT }
