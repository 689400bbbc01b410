package com.melletra.mobile.android_api

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

/**
 * A Retrofit callback that sorts a call's end by the same rules as resourceFromResponse: a
 * successful response goes to onSuccess; an error response whose body carries a known error code
 * goes to onSpecificError; any other error response, and a failed call (code -1), to onError.
 */
abstract class NetworkCallback<T> : Callback<T> {

    /** The error code and message that an error response's body carries. */
    data class SpecificError(val errorCode: String, val errorMessage: String?)

    abstract fun onSuccess(call: Call<T>?, response: Response<T>?)

    abstract fun onError(code: Int, message: String?, call: Call<T>?, throwable: Throwable?)

    abstract fun onSpecificError(networkKnownException: KnownError?, httpCode: Int, specificError: SpecificError?, call: Call<T>?, response: Response<T>?)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            onSuccess(call, response)
            return
        }
        /**
         * The error body is read once. A read failure counts as an empty body, and that body
         * string is what onError receives.
         */
        val errorString = try {
            response.errorBody()?.string() ?: ""
        } catch (e: IOException) {
            ""
        }
        /**
         * A body that does not parse, or has no error code, falls through to onError.
         */
        val errorContent = parseErrorBody(errorString)
        if (errorContent?.errorCode != null) {
            val known = KnownError.getExceptionType(response.code(), errorContent.errorCode)
            // A code that getExceptionType maps to UNKNOWN_ERROR is handled like an unparsed body.
            if (known != OtherError.UNKNOWN_ERROR) {
                onSpecificError(known, response.code(), SpecificError(errorContent.errorCode, errorContent.errorMessage), call, response)
                return
            }
        }
        onError(response.code(), errorString, call, null)
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        // There is no HTTP status here, hence -1. A missing or empty message leaves just "Network
        // Exception: ".
        onError(-1, "Network Exception: ${t.localizedMessage?.takeIf { it.isNotEmpty() } ?: ""}", call, t)
    }
}
