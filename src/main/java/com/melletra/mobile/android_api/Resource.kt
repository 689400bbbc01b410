/*
 * Result wrapper in which each subtype fills only its own base property. Success sets data,
 * SpecificError sets specificErrorData and Error sets errorData. Loading sets none of them.
 */
package com.melletra.mobile.android_api

sealed class Resource<T>(
        val data: T? = null,
        val specificErrorData: SpecificErrorData? = null,
        val errorData: ErrorDataDto? = null) {

    class Success<T>(data: T?) : Resource<T>(data)
    class SpecificError<T>(errorData: SpecificErrorData) : Resource<T>(specificErrorData = errorData)
    class Error<T>(errorData: ErrorDataDto) : Resource<T>(errorData = errorData)
    class Loading<T>(val isLoading: Boolean = true) : Resource<T>()
}
