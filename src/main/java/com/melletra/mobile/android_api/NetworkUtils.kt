/*
 * Suspends until the callback handed to block reports a result, then resumes with that
 * ApiSTResponse. Block must trigger the callback exactly once.
 */
package com.melletra.mobile.android_api

import com.melletra.mobile.android_api.model.common.ApiSTResponse
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic

object NetworkUtils {
    @JvmStatic
    suspend fun <T> awaitCallback(block: (NetworkSimplifiedCallback<T>) -> Unit): ApiSTResponse<T> = suspendCoroutine { cont ->
        NetworkSimplifiedCallback<T> {
            cont.resume(it)
        }.let(block)
    }
}
