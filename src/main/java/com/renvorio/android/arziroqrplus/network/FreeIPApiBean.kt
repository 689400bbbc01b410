package com.renvorio.android.arziroqrplus.network

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Kotlin gives the class a no-argument constructor; Gson builds the
 * object with it, and keys missing from the JSON keep their defaults.
 */
data class FreeIPApiBean(
    @SerializedName("ipVersion")
    val ipVersion: Int = 0,
    @SerializedName("ipAddress")
    val ipAddress: String = "",
    @SerializedName("latitude")
    val latitude: Double = 0.0,
    @SerializedName("longitude")
    val longitude: Double = 0.0,
    @SerializedName("countryName")
    val countryName: String = "",
    @SerializedName("countryCode")
    val countryCode: String = "",
    @SerializedName("timeZone")
    val timeZone: String = "",
    @SerializedName("zipCode")
    val zipCode: String = "",
    @SerializedName("cityName")
    val cityName: String = "",
    @SerializedName("regionName")
    val regionName: String = "",
    @SerializedName("continent")
    val continent: String = "",
    @SerializedName("continentCode")
    val continentCode: String = "",
    @SerializedName("isProxy")
    val isProxy: Boolean = false,
    @SerializedName("currency")
    val currency: Currency = Currency(),
    @SerializedName("language")
    val language: String = "",
    @SerializedName("timeZones")
    val timeZones: List<String> = emptyList(),
    @SerializedName("tlds")
    val tlds: List<String> = emptyList()
)
