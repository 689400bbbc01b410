/*
 * Parses a scanned string against one of two combined regexes chosen at construction and turns the
 * match into a MatcherResultST. With proofsheets on, the first alternative fills groups 1–4 for
 * regular code URLs and the second fills groups 5–8 for proofsheet URIs. With them off, groups 5–7
 * instead hold a GS1 URL's scheme, host and path. makeResult decides the branch by which groups
 * are set, so the group numbers depend on the order of the alternatives in the constructor. Input
 * that matches nothing yields an unmatched result with CodeOrigin.UNKNOWN.
 */
package com.melletra.mobile.android_sdk.util

import android.util.Log
import com.melletra.mobile.android_sdk.def.CodeOrigin
import com.melletra.mobile.android_sdk.def.MatcherResultST

/**
 * Matches regular MelleTra code URLs, plus either proofsheet URIs (when [supportProofsheets] is set)
 * or GS1 digital link URLs (when it is not).
 */
class STMatcher @JvmOverloads constructor(
    val supportProofsheets: Boolean = true,
) : BaseRegexMatcher(
    if (supportProofsheets) "^(?i)(HTTP[S]?)://((?:[a-z0-9-]+\\.)*(?:ST4.CH|QR1.CH|QR2.CH))/(?:API/)?(?:Q/)?([A-Z0-9_-]+)(?:/([\\w]{1,16})?[/]?)?\$|^(?i)ST://PROOFSHEET/([\\d]+)/(?:S([\\d]+)/)?R([\\d]+)/C([\\d]+)/\$" else "^(?i)(HTTP[S]?)://((?:[a-z0-9-]+\\.)*(?:ST4.CH|QR1.CH|QR2.CH))/(?:API/)?(?:Q/)?([A-Z0-9_-]+)(?:/([\\w]{1,16})?[/]?)?\$|" +
            "^(?i)(HTTP[S]?)://(.*?)/((?:00/\\d{18}|01/\\d{14})(?:[/?#]|\$).*)"
) {

    override fun makeResult(input: String, parseOutput: ParseOutput): MatcherResultST {

        // Logs every input at info level, before it is known whether it matches.
        Log.i("kim ContentMatcher makeResult", " ${input}")

        // The non-null assertion throws if parseOutput has no matcher, and every group() call
        // below reads this matcher's last match.
        with(parseOutput.matcher!!) {
            when {
                // matches() requires the whole input to fit one alternative, and it must succeed
                // before any group() call, which otherwise throws IllegalStateException.
                matches() -> {
                    // Group 7 is the GS1 alternative's path, so it is set only when that
                    // alternative matched, whatever "/00/" or "/01/" the other URLs hold.
                    if(!supportProofsheets && group(7) != null){
                        // Scheme and host keep the case they were typed in, because the pattern is
                        // case-insensitive.
                        val baseUrl = "${group(5)}://${group(6)}"
                        // The code id is the whole GS1 path from "00/" or "01/" onward, including
                        // any query or fragment.
                        val codeId = group(7)
                        val encodedParams = try {
                            // Drops 10 characters from each end, so a 25-character id keeps
                            // characters 10 to 14. Under 20 characters the end index falls below
                            // the start and the catch yields null; exactly 20 characters gives an
                            // empty string, which also becomes null.
                            codeId?.substring(10, codeId.length - 10)?.takeIf { it.isNotEmpty() }
                        } catch (_: IndexOutOfBoundsException) {
                            null
                        }
                        // GS1 results carry an empty custom key rather than null.
                        return MatcherResultST.Builder(
                            input,
                            true,
                            CodeOrigin.REGULAR
                        )
                            .codeId(codeId)
                            .encodedParamsString(encodedParams)
                            .customKey("")
                            .baseUrl(baseUrl)
                            .host(group(6))
                            .build()
                    } else {
                        if (supportProofsheets) {
                            // The regular alternative requires group 3, so it is null only when
                            // the proofsheet alternative matched.
                            val proofsheetId = group(3)
                            if (proofsheetId == null) {
                                val builder = MatcherResultST.Builder(
                                    input,
                                    true,
                                    CodeOrigin.PROOFSHEET
                                )
                                    .proofsheetId(group(5).toInt())
                                    .psRow(group(7).toInt())
                                    .psColumn(group(8).toInt())
                                // Group 6 is set only when an "S<digits>/" segment is present;
                                // otherwise the substrate id stays unset.
                                group(6)?.let { builder.equipmentSubstrateId(it.toInt()) }
                                return builder.build()
                            }
                        }
                        // Both modes reach this point for regular URLs, because groups 1–4 belong
                        // to the first alternative either way.
                        val host = group(2)
                        val codeId = group(3)
                        val encodedParams = try {
                            // Uses the same trimming as the GS1 branch; for example, a
                            // 12-character id ends below its start and yields null.
                            codeId?.substring(10, codeId.length - 10)?.takeIf { it.isNotEmpty() }
                        } catch (_: IndexOutOfBoundsException) {
                            null
                        }
                        // Null when the URL has no segment after the code id, or only a trailing
                        // slash.
                        val customKey = group(4)
                        return MatcherResultST.Builder(
                            input,
                            true,
                            CodeOrigin.REGULAR
                        )
                            .codeId(codeId)
                            .encodedParamsString(encodedParams)
                            .customKey(customKey)
                            .baseUrl("${group(1)}://" + host)
                            .host(host)
                            .build()
                    }
                }

                else -> {
                    // Non-matching input still yields a result, marked unmatched with origin
                    // UNKNOWN.
                    return MatcherResultST.Builder(
                        input,
                        false,
                        CodeOrigin.UNKNOWN
                    )
                        .build()
                }
            }
        }
    }

    companion object {
        /**
         * Each constant repeats one alternative of the constructor's pattern; their order there
         * fixes the group numbers that makeResult reads.
         */
        const val ST_REGULAR_REGEX_PATTERN = "^(?i)(HTTP[S]?)://((?:[a-z0-9-]+\\.)*(?:ST4.CH|QR1.CH|QR2.CH))/(?:API/)?(?:Q/)?([A-Z0-9_-]+)(?:/([\\w]{1,16})?[/]?)?\$"
        const val ST_PS_REGEX_PATTERN = "^(?i)ST://PROOFSHEET/([\\d]+)/(?:S([\\d]+)/)?R([\\d]+)/C([\\d]+)/\$"
        const val ST_GS1_REGEX = "^(?i)(HTTP[S]?)://(.*?)/((?:00/\\d{18}|01/\\d{14})(?:[/?#]|\$).*)"
    }
}
