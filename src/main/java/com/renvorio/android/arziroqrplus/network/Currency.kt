package com.renvorio.android.arziroqrplus.network

import com.google.gson.annotations.SerializedName

/**
 * The currency of the country an IP address is in.
 */
data class Currency(
    @SerializedName("code")
    val code: String = "",
    @SerializedName("name")
    val name: String = ""
)
