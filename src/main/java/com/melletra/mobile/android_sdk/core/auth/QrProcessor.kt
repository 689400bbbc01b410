/*
 * Restricts decoding to QR codes; with this single format the base class decodes through a
 * QRCodeMultiReader and keeps only its first result.
 */
package com.melletra.mobile.android_sdk.core.auth

import com.melletra.mobile.android_sdk.def.BarcodeFormatST
import com.melletra.mobile.android_sdk.util.BaseMatcher
import com.melletra.mobile.android_sdk.util.STMatcher

class QrProcessor(matchers: List<BaseMatcher> = arrayListOf(STMatcher())) :
    TwoDCodeProcessor(matchers) {

    override fun obtainFormats(): Set<BarcodeFormatST> {
        return setOf(BarcodeFormatST.QR_CODE)
    }

}
