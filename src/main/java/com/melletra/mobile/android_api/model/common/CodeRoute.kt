/*
 * Pairs the API host with the code space that CodeRouteFactory resolves.
 */
package com.melletra.mobile.android_api.model.common

data class CodeRoute(val apiHost:String, val codeSpace:String)
