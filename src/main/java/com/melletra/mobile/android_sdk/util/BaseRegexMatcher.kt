/*
 * Matcher that applies one fixed regex, compiled once at construction, to the whole content.
 */
package com.melletra.mobile.android_sdk.util

import android.util.Log
import java.util.regex.Pattern

abstract class BaseRegexMatcher(
        val regex: String
) : BaseMatcher() {
    private val regexPattern = Pattern.compile(regex)

    /**
     * The keyword is always null here, since no prefix lookup takes place.
     */
    override fun parse(content: String): ParseOutput {
        Log.i("sam ContentMatcher", " BaseRegexMatcher:: " + regex)
        return ParseOutput(regexPattern.matcher(content), null)
    }
}
