/*
 * Maps one scan record to snake_case JSON keys for Gson.
 */
package com.renvorio.android.arziroqrplus.network

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to an empty string, so Kotlin adds a no-argument constructor and omitted
 * arguments stay empty.
 */
data class Scan(@SerializedName("app")
                val app: String = "",
                @SerializedName("reason")
                val reason: String = "",
                @SerializedName("result")
                val result: String = "",
                @SerializedName("auth_failure_mode")
                val authFailureMode: String = "",
                @SerializedName("country")
                val country: String = "")
