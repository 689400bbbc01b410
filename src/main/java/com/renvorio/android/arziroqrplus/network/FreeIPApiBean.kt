package com.renvorio.android.arziroqrplus.network

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields by reflection, bypassing the constructor, so Kotlin defaults do not
 * apply to keys missing from the JSON. An absent "timeZones" or "tlds" leaves a null in a non-null
 * List, which throws only when read.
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
    val timeZones: List<String>,
    @SerializedName("tlds")
    val tlds: List<String>
)
