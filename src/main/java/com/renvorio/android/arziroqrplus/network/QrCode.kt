/*
 * Holds the status of one QR code serial, read by Gson from snake_case JSON keys.
 */
package com.renvorio.android.arziroqrplus.network

import com.google.gson.annotations.SerializedName

/**
 * message and serialNumber have no defaults, so Kotlin generates no no-argument constructor, and
 * the other defaults apply only when Kotlin code calls this constructor.
 */
data class QrCode(
        @SerializedName("message")
    val message: String,
        @SerializedName("serial_number")
    val serialNumber: String,
        @SerializedName("is_blacklisted")
    val isBlacklisted: Boolean = false,
        @SerializedName("activation_status")
    val activationStatus: String = "",
        @SerializedName("blacklist_reason")
    val blacklistReason: String = "",
        @SerializedName("is_consumed")
    val isConsumed: Boolean = false,
        @SerializedName("is_sid")
    val isSid: Boolean = false
)
