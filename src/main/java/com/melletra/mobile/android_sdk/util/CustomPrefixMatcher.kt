/*
 * Matches content that starts with one of several configured prefixes. Each prefix maps to a
 * RegexInfo giving its regex and capture-group numbers. The code id, an inner parameters string,
 * the host and an optional custom key are extracted into a MatcherResultST.
 */
package com.melletra.mobile.android_sdk.util

import com.melletra.mobile.android_sdk.def.CodeOrigin
import com.melletra.mobile.android_sdk.def.MatcherResultST

class CustomPrefixMatcher(private val prefixVariants: HashMap<String, RegexInfo>) : BaseCombinedMatcher(prefixVariants.keys) {

    override fun getRegex(keyword: String): String = prefixVariants[keyword]?.pattern
            ?: throw RuntimeException("The provided variants should be using non-null meaningful regex strings")

    override fun makeResult(input: String, parseOutput: ParseOutput): MatcherResultST {
        // No prefix found gives the same unmatched result as a failed match.
        val matcher = parseOutput.matcher

        return if (matcher != null && matcher.matches()) {
            // When the keyword has no entry, the id defaults to group 1, and -1 marks that no
            // custom key group exists.
            val idGroup = prefixVariants[parseOutput.keyword]?.idGroup ?: 1
            val customKeyGroup = prefixVariants[parseOutput.keyword]?.customKeyGroup ?: -1
            val code: String? = matcher.group(idGroup)
            val encodedParamsString = code?.let {
                try {
                    // Strips 10 characters from each end. A 25-character code gives its middle 5
                    // characters. A 20-character code gives "" and then null, and anything shorter
                    // throws and is also mapped to null.
                    it.substring(10, it.length - 10).ifEmpty { null }
                } catch (e: IndexOutOfBoundsException) {
                    null
                }
            }

            val host = parseOutput.keyword
                    ?.substringAfter("://", "")
                    ?.substringBefore("/", "")
                    .let {
                        if (it == "") null
                        else it
                    }

            MatcherResultST.Builder(input, true, CodeOrigin.REGULAR)
                    .codeId(code)
                    .encodedParamsString(encodedParamsString)
                    .baseUrl(parseOutput.keyword)
                    .host(host)
                    .apply {
                        // The custom key is set only when the variant names a group for it.
                        if (customKeyGroup != -1) customKey(matcher.group(customKeyGroup))
                    }
                    .build()
        } else {
            MatcherResultST.Builder(input, false, CodeOrigin.UNKNOWN).build()
        }
    }

    data class RegexInfo(val pattern: String, val idGroup: Int, val customKeyGroup: Int)
}
