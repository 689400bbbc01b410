/*
 * Turns a Retrofit call into a Resource. A successful response becomes Success with its body. A
 * 4xx error body whose code maps to a known error becomes SpecificError, and any other failed
 * response becomes Error with the HTTP status and raw body. An IOException thrown by the call
 * becomes Error with code -1.
 */
package com.melletra.mobile.android_api

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import retrofit2.Response

fun parseErrorBody(error: String): ErrorContent? {
    return try{
        Gson().fromJson(error, ErrorContent::class.java)
    } catch (e: JsonSyntaxException) {
        null
    }
}

fun <T> resourceFromResponse(block: () -> Response<T>): Resource<T> {
    try {
        val response = block()
        if (response.isSuccessful) {
            return Resource.Success(response.body())
        } else {
            // Stays empty if reading the error body throws, so the Error below then carries an
            // empty message.
            var errorString = ""

            try {
                errorString = response.errorBody()?.string() ?: ""
                val errorContent = parseErrorBody(errorString)
                if (errorContent?.errorCode != null) {
                    val networkException = KnownError.getExceptionType(response.code(), errorContent.errorCode)

                    // UNKNOWN_ERROR, returned for non-4xx statuses or code "0", falls through to
                    // the generic Error.
                    if (networkException != OtherError.UNKNOWN_ERROR) {
                        return Resource.SpecificError(
                            SpecificErrorData(
                                networkException,
                                response.code(),
                                errorContent.errorCode,
                                errorContent.errorMessage
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return Resource.Error(ErrorDataDto(response.code(), errorString))
        }
    } catch (e: IOException) {
        return Resource.Error(ErrorDataDto(-1, "Network Exception: ${e.localizedMessage
                ?.takeIf { it.isNotEmpty() } ?: ""}"))
    }
}
