/*
 * Matches only regular code URLs, using the same pattern as STMatcher's first alternative. It
 * builds a REGULAR result from the scheme, host, code id and optional custom key in groups 1 to 4.
 * Anything else gives an unmatched UNKNOWN result.
 */
package com.melletra.mobile.android_sdk.util

import com.melletra.mobile.android_sdk.def.CodeOrigin
import com.melletra.mobile.android_sdk.def.MatcherResultST

/**
 * @deprecated use STMatcher(false) instead.
 */
@Deprecated(message = "use STMatcher(false) instead.", replaceWith = ReplaceWith("STMatcher(false)", "com.melletra.mobile.android_sdk.util.STMatcher"))
class STRegularMatcher : BaseRegexMatcher(
    "^(?i)(HTTP[S]?)://((?:[a-z0-9-]+\\.)*(?:ST4.CH|QR1.CH|QR2.CH))/(?:API/)?(?:Q/)?([A-Z0-9_-]+)(?:/([\\w]{1,16})?[/]?)?\$"
) {
    override fun makeResult(input: String, parseOutput: ParseOutput): MatcherResultST {

        // Throws if parseOutput holds no matcher, and matches() below must succeed before any
        // group() is read.
        with(parseOutput.matcher!!) {
            when {

                matches() -> {
                    val host = group(2)
                    val codeId = group(3)
                    val encodedParams = try {
                        // Group 3 is required here, so codeId is non-null after a match. Dropping
                        // 10 characters from each end gives null for ids under 20 characters
                        // (through the catch) or exactly 20 characters (an empty string).
                        codeId.substring(10, codeId.length - 10).takeIf { it.isNotEmpty() }
                    } catch (_: IndexOutOfBoundsException) {
                        null
                    }
                    // Null when no segment follows the code id.
                    val customKey = group(4)

                    return MatcherResultST.Builder(
                        input,
                        true,
                        CodeOrigin.REGULAR,
                    )
                        .codeId(codeId)
                        .encodedParamsString(encodedParams)
                        .customKey(customKey)
                        .baseUrl("${group(1)}://" + host)
                        .host(host)
                        .build()
                }

                else -> {
                    return MatcherResultST.Builder(
                        input,
                        false,
                        CodeOrigin.UNKNOWN,
                    ).build()
                }
            }
        }
    }
}
