/*
 * Enumerates QA support levels, keyed by a numeric id and by Gson serialized names.
 */
package com.melletra.mobile.android_sdk.def

import com.google.gson.annotations.SerializedName

enum class QASupportMode(val statusId: Int) {
    @SerializedName("none") NONE(0),
    @SerializedName("without_optics") WITHOUT_OPTICS(1),
    @SerializedName("with_optics") WITH_OPTICS(2);

    companion object {
        private val lookup = values().associateBy(QASupportMode::statusId)

        /**
         * Ids with no matching constant, such as 7, fall back to NONE instead of throwing.
         */
        fun fromId(statusId: Int): QASupportMode = lookup[statusId] ?: NONE
    }
}
