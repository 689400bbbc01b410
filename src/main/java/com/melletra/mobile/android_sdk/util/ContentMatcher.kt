/*
 * Tries an ordered list of matchers against scanned content and returns the first match's result.
 * It uses a single STMatcher when no list is given.
 */
package com.melletra.mobile.android_sdk.util

import android.util.Log
import com.melletra.mobile.android_sdk.def.CodeOrigin
import com.melletra.mobile.android_sdk.def.MatcherResultBase

class ContentMatcher @JvmOverloads constructor(
        private val matchers: List<BaseMatcher> = arrayListOf<BaseMatcher>(
                STMatcher()
        )
) {
    fun matchContent(content: String): MatcherResultBase {
        Log.i("sam ContentMatcher" , " "+matchers.size)
        for (matcher in matchers) {
            val parse = matcher.parse(content)
            // matches() requires the whole parsed text to fit the pattern, and list order decides
            // which matcher wins. If none match, an unmatched UNKNOWN result is returned.
            if (parse.matcher != null && parse.matcher.matches()) {
                return matcher.makeResult(content, parse)
            }
        }

        return MatcherResultBase(content, false, CodeOrigin.UNKNOWN)
    }
}
