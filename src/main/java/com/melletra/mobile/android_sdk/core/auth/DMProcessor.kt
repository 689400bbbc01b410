/*
 * Restricts decoding to DataMatrix; with this single format the base class builds a
 * DataMatrixReader rather than the multi-format reader.
 */
package com.melletra.mobile.android_sdk.core.auth

import com.melletra.mobile.android_sdk.def.BarcodeFormatST
import com.melletra.mobile.android_sdk.util.BaseMatcher
import com.melletra.mobile.android_sdk.util.STMatcher

class DMProcessor(matchers: List<BaseMatcher> = arrayListOf(STMatcher())) :
    TwoDCodeProcessor(matchers) {

    override fun obtainFormats(): Set<BarcodeFormatST> {
        return setOf(BarcodeFormatST.DATA_MATRIX)
    }

}
