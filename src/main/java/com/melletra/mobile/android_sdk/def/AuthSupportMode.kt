package com.melletra.mobile.android_sdk.def

import com.google.gson.annotations.SerializedName

/**
 * Each mode carries a numeric status id alongside its serialized name; ids run 0 to 3 and must
 * stay unique for the id lookup.
 */
enum class AuthSupportMode(val statusId: Int) {

    /**
     * Neither lite nor enhanced authentication is supported.
     */
    @SerializedName("none")
    NONE(0),

    /**
     * Only lite authentication is supported.
     */
    @SerializedName("without_optics")
    WITHOUT_OPTICS(1),

    /**
     * Only enhanced authentication is supported.
     */
    @SerializedName("with_optics")
    WITH_OPTICS(2),

    /**
     * Both lite and enhanced authentication are supported.
     */
    @SerializedName("all")
    ALL(3);

    companion object {

        private val lookup: Map<Int, AuthSupportMode> =
            values().associateBy { it.statusId }

        /**
         * Unknown ids fall back to NONE rather than failing, e.g. fromId(7) gives NONE.
         */
        fun fromId(statusId: Int): AuthSupportMode = lookup[statusId] ?: NONE

    }

}
