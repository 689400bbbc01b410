/*
 * Holds a parse result that adds a base URL and four proof sheet integers to the fields of
 * MatcherResultBase. The constructor is private, so every instance comes from the nested Builder.
 * A caller creates the builder with input, matches and origin, then chains its setters, each of
 * which changes the builder and returns it. Calling build then copies every field into a new
 * result.
 */
package com.melletra.mobile.android_sdk.def

/**
 * The origin is passed through unchanged here, unlike MatcherResultExternal, which derives it from
 * matches.
 */
class MatcherResultST private constructor(

        /** The value that was parsed. */
        input: String,

        matches: Boolean,

        origin: CodeOrigin,

        /** The code id, mainly in regular codes. */
        codeId: String?,

        /** The original encoded parameter string. */
        encodedParamsString: String?,

        /** The custom key identified during parsing (if any). */
        customKey: String?,

        /** The host that was used. */
        host: String?,

        val baseUrl: String?,

        /** Contains the proof sheet id parameter. */
        val proofsheetId: Int,

        /** Contains the equipment substrate id parameter. */
        val equipmentSubstrateId: Int,

        /** Contains the Proof Sheet row. */
        val psRow: Int,

        /** Contains the Proof Sheet column. */
        val psColumn: Int,


): MatcherResultBase(
        input = input,
        matches = matches,
        origin = origin,
        codeId = codeId,
        encodedParamsString = encodedParamsString,
        customKey = customKey,
        host = host,
) {

    /**
     * Each of the four Int fields defaults to -1 when it is never set, and build copies that value
     * unchanged, so a result built without proofsheetId(…) reports proofsheetId == -1. As a data
     * class, the builder also gets equals, copy and componentN over all twelve fields.
     */
    data class Builder @JvmOverloads constructor(
            var input: String,
            var matches: Boolean,
            var origin: CodeOrigin,
            var codeId: String? = null,
            var encodedParamsString: String? = null,
            var customKey: String? = null,
            var host: String? = null,
            var baseUrl: String? = null,
            var proofsheetId: Int = -1,
            var equipmentSubstrateId: Int = -1,
            var psRow: Int = -1,
            var psColumn: Int = -1,
    ) {

        fun baseUrl(baseUrl: String?) = apply { this.baseUrl = baseUrl }

        /**
         * Reads the builder's current values when it is called, so calling build twice with one
         * setter call in between gives two results that differ only in that field.
         */
        fun build() = MatcherResultST(
                input = input,
                matches = matches,
                origin = origin,
                codeId = codeId,
                encodedParamsString = encodedParamsString,
                customKey = customKey,
                host = host,
                baseUrl = baseUrl,
                proofsheetId = proofsheetId,
                equipmentSubstrateId = equipmentSubstrateId,
                psRow = psRow,
                psColumn = psColumn,
        )

        fun codeId(codeId: String?) = apply { this.codeId = codeId }

        fun customKey(customKey: String?) = apply { this.customKey = customKey }

        fun encodedParamsString(encodedParamsString: String?) = apply { this.encodedParamsString = encodedParamsString }

        fun equipmentSubstrateId(equipmentSubstrateId: Int) = apply { this.equipmentSubstrateId = equipmentSubstrateId }

        fun host(host: String?) = apply { this.host = host }

        fun input(input: String) = apply { this.input = input }

        fun matches(matches: Boolean) = apply { this.matches = matches }

        fun origin(origin: CodeOrigin) = apply { this.origin = origin }

        fun proofsheetId(proofsheetId: Int) = apply { this.proofsheetId = proofsheetId }

        fun psColumn(psColumn: Int) = apply { this.psColumn = psColumn }

        fun psRow(psRow: Int) = apply { this.psRow = psRow }


    }

}
