/*
 * Matches content in two steps. An Aho-Corasick trie finds a keyword, case-insensitively and
 * ignoring overlapping hits. A per-keyword regex built by getRegex is then applied to the text
 * that follows that keyword. The last keyword and its compiled pattern are cached across calls.
 */
package com.melletra.mobile.android_sdk.util

import java.util.regex.Pattern
import org.ahocorasick.trie.Trie

abstract class BaseCombinedMatcher(keywords: Collection<String>) : BaseMatcher() {
    private val trie = Trie.builder()
            .ignoreOverlaps()
            .ignoreCase()
            .addKeywords(keywords)
            .build()
    private var previousKeyword: String? = null
    private var regexPattern: Pattern? = null

    override fun parse(content: String): ParseOutput {
        val foundKeywords = trie.parseText(content)
        return if (foundKeywords.isNotEmpty()) {
            // Only the first emitted keyword is used; any later hits in the content are ignored.
            val keyword = foundKeywords.iterator().next()
            val word = keyword.keyword
            // Recompile only when the matched keyword changes
            if (regexPattern == null || previousKeyword != word) {
                regexPattern = Pattern.compile(getRegex(word))
                previousKeyword = word
            }

            ParseOutput(
                    regexPattern!!.matcher(content.substring(keyword.end + 1)),
                    word
            )
        } else {
            ParseOutput(null, null)
        }
    }

    abstract fun getRegex(keyword: String): String
}
