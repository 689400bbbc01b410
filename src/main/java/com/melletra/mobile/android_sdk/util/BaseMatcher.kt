/*
 * Base for matchers that split work into parse, which yields a regex Matcher plus any found
 * keyword, and makeResult.
 */
package com.melletra.mobile.android_sdk.util

import com.melletra.mobile.android_sdk.def.MatcherResultBase
import java.io.Serializable
import java.util.regex.Matcher

abstract class BaseMatcher : Serializable {
    data class ParseOutput(val matcher: Matcher?, val keyword: String?)

    /**
     * Convenience that runs parse, then feeds its output straight into makeResult.
     */
    fun parseAndMakeResult(content: String) = makeResult(content, parse(content))

    abstract fun parse(content: String): ParseOutput

    abstract fun makeResult(input: String, parseOutput: ParseOutput): MatcherResultBase
}
