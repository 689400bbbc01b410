/*
 * Decides which API host and code space serve a code input. Custom prefixes are copied at
 * construction into a map from prefix to an [api, codeSpace] pair. getPayload uses the first
 * prefix contained in the lowercased input. When none matches, it looks up a fixed table keyed by
 * the last two labels of the host. A default host is used when that lookup fails too.
 */
package com.melletra.mobile.android_api.model.common

import java.io.Serializable
import java.util.HashMap
import java.util.Locale

class CodeRouteFactory(customPrefixes: CustomPrefixes) : Serializable {

    private val routesByPrefix = HashMap<String, Array<String>>()
    private val hostByDomain: Map<String, String>
    private var prefixList = listOf<String>()

    init {
        // getPayload reads each stored array by position: 0 is the api host and 1 is the code
        // space.
        customPrefixes.prefixes?.forEach { (key, value) ->
            routesByPrefix[key] = arrayOf(value.api, value.codeSpace)
        }
        prefixList = customPrefixes.prefixes?.keys?.toList() ?: listOf()
        hostByDomain = mapOf(
            "qr1.ch" to "api.staging.codes.example", "st4.ch" to "api.codes.example",
            "qr2.ch" to "api.dev.codes.example"
        )
    }

    fun getPayload(codeInput: String, host: String): CodeRoute {

        // Prefixes are compared unchanged against the lowercased input, so a prefix with uppercase
        // letters never matches. When several prefixes match, the first in the prefixes map's key
        // order wins.
        val matchingRoutes = codeInput.toLowerCase(Locale.ROOT).let { cleaned ->
            prefixList.filter { cleaned.contains(it) }
        }

        // No custom prefix matched: pick the API host from the last two labels of the code's host
        if (matchingRoutes.isEmpty()) {
            // For example, host "x.qr1.ch" gives "qr1.ch" and the staging host, while "foo.org"
            // falls back to the default host.
            val domain =
                    host.split('.').takeLast(2).joinToString(".")
                            .toLowerCase(Locale.ROOT)
            val apiHost: String = hostByDomain[domain] ?: "api.codes.example"
            return CodeRoute(apiHost, host)
        }
        val foundRoute: Array<String>? = matchingRoutes.first().let { key -> routesByPrefix[key] }
        return CodeRoute(foundRoute?.get(0) ?: "api.codes.example", foundRoute?.get(1) ?: host)
    }

    fun getMap(): Map<String, Array<String>> = routesByPrefix
}
