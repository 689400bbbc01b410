/*
 * Adapts NetworkCallback's three outcomes into a single ApiSTResponse passed to the resp lambda.
 * Success passes the body. Errors become ApiErrorSTResponse. A specific error becomes
 * ApiSpecificErrorSTResponse when both its known exception and its details are present, and
 * otherwise falls back to a generic error with code 0. The two shorter overloads report errors
 * without a Call or Response by passing nulls.
 */
package com.melletra.mobile.android_api

import com.melletra.mobile.android_api.model.common.ApiErrorSTResponse
import com.melletra.mobile.android_api.model.common.ApiSTResponse
import com.melletra.mobile.android_api.model.common.ApiSpecificErrorSTResponse
import com.melletra.mobile.android_api.model.common.ApiSuccessSTResponse
import com.melletra.mobile.android_api.model.common.ErrorData
import retrofit2.Call
import retrofit2.Response

class NetworkSimplifiedCallback<T>(private val resp: (ApiSTResponse<T>) -> Unit) : NetworkCallback<T>() {
    override fun onSuccess(call: Call<T>?, response: Response<T>?) {
        // A null response gives a success whose body is null.
        resp.invoke(ApiSuccessSTResponse(response?.body()))
    }

    override fun onError(code: Int, message: String?, call: Call<T>?, throwable: Throwable?) {
        // When message is null, the given code is dropped and replaced by 0 with a fixed text.
        if (message != null)
            resp.invoke(ApiErrorSTResponse(ErrorData(code, message)))
        else resp.invoke(ApiErrorSTResponse(ErrorData(0, "Something weird just happened")))
    }

    /**
     * httpCode is not forwarded; only the known exception and error details reach resp.
     */
    override fun onSpecificError(networkKnownException: KnownError?, httpCode: Int, specificError: NetworkCallback.SpecificError?, call: Call<T>?, response: Response<T>?) {
        if (networkKnownException != null && specificError != null)
            resp.invoke(
                ApiSpecificErrorSTResponse(
                    com.melletra.mobile.android_api.model.common.SpecificErrorData(
                        networkKnownException,
                        specificError
                )))
        else resp.invoke(ApiErrorSTResponse(ErrorData(0, "Something weird just happened")))
    }

    fun onError(code: Int, message: String?, throwable: Throwable?) {
        onError(code, message, null, throwable)
    }

    fun onSpecificError(networkKnownException: KnownError?, httpCode: Int, specificError: NetworkCallback.SpecificError?) {
        onSpecificError(networkKnownException, httpCode, specificError, null, null)
    }
}
