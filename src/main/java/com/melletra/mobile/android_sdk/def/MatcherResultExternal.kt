/*
 * Wraps a plain parse result in MatcherResultBase and derives the origin from the match flag: a
 * match becomes CodeOrigin.REGULAR and a miss becomes CodeOrigin.UNKNOWN.
 */
package com.melletra.mobile.android_sdk.def

class MatcherResultExternal @JvmOverloads constructor(
        input: String,
        matches: Boolean,
        codeId: String? = null,
        params: String? = null,
        customKey: String? = null,
        host: String? = null,

        ): MatcherResultBase(
        input = input,
        matches = matches,
        origin = if (matches) CodeOrigin.REGULAR else CodeOrigin.UNKNOWN,
        codeId = codeId,
        encodedParamsString = params,
        customKey = customKey,
        host = host,
)
