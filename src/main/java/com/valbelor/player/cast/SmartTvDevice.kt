/*
 * Holds one discovered TV with the addresses it can be reached by, and builds a one-line label
 * from whichever of those addresses are set.
 */
package com.valbelor.player.cast

data class SmartTvDevice(
    val id: String,
    val name: String,
    val manufacturer: String = "",
    val hostIp: String = "",
    val dialAppUrl: String? = null,
    val avTransportControlUrl: String? = null,
    val rokuBaseUrl: String? = null,
    val samsungWsIp: String? = null,
    val lgWebOsIp: String? = null,
    val castRouteId: String? = null,
    val isGoogleCast: Boolean = false,
    val isPairedCodeTv: Boolean = false
) {
    /**
     * The checks run in order and the first match wins. A device with both a Roku URL and a
     * Samsung address is labelled Roku, and Google Cast outranks every other route.
     */
    fun subtitle(): String = when {
        isGoogleCast -> "Chromecast / Android TV / Google TV"
        rokuBaseUrl != null -> "Roku TV ($hostIp)"
        samsungWsIp != null -> "Samsung Smart TV ($hostIp)"
        lgWebOsIp != null -> "LG webOS Smart TV ($hostIp)"
        dialAppUrl != null && avTransportControlUrl != null ->
            "${manufacturer.ifBlank { "Smart TV" }} • Wi-Fi / DLNA ($hostIp)"
        avTransportControlUrl != null ->
            "${manufacturer.ifBlank { "Smart TV" }} • DLNA ($hostIp)"
        dialAppUrl != null ->
            "${manufacturer.ifBlank { "Smart TV" }} • Wi-Fi ($hostIp)"
        else -> "Smart TV ($hostIp)"
    }
}
