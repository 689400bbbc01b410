package com.melletra.mobile.android_sdk.def

/**
 * Shared result of matching a scanned value; codeId, params, customKey and host stay null when the
 * parse did not produce them.
 */
open class MatcherResultBase @JvmOverloads constructor(

        /** The value that was parsed. */
        val input: String,

        val matches: Boolean,

        val origin: CodeOrigin,

        /** The code id, mainly in regular codes. */
        val codeId: String? = null,

        /** The original encoded parameter string. */
        val encodedParamsString: String? = null,

        /** The custom key identified during parsing (if any). */
        val customKey: String? = null,

        /** The host that was used. */
        val host: String? = null,

)
