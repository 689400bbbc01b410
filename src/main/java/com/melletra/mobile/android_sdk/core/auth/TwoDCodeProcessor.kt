/*
 * Decodes a 2D code from a luminance byte buffer with ZXing, then classifies the decoded text and
 * records the outcome in a CodeData2D state. At construction the reader and hints are built from
 * obtainFormats and obtainTryHarder. Because these open methods run from the constructor,
 * overrides must not depend on subclass fields. getData decodes, checks the corners, scales them,
 * runs the ContentMatcher and, for REGULAR content, decodes the parameter string. Every early exit
 * sets a state. getContent wraps getData at factor 1 and turns any remaining state into OK.
 */
package com.melletra.mobile.android_sdk.core.auth

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReaderST
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result2D
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.datamatrix.DataMatrixReader
import com.google.zxing.multi.ReaderST
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.melletra.mobile.android_sdk.core.CodeData2D
import com.melletra.mobile.android_sdk.core.FPoint
import com.melletra.mobile.android_sdk.core.SimpleImage
import com.melletra.mobile.android_sdk.core.decoding.ContentEncoder
import com.melletra.mobile.android_sdk.core.decoding.EncodingFormat
import com.melletra.mobile.android_sdk.core.decoding.ParameterException
import com.melletra.mobile.android_sdk.core.sgv.ConfigReader
import com.melletra.mobile.android_sdk.def.BarcodeFormatST
import com.melletra.mobile.android_sdk.def.CodeOrigin
import com.melletra.mobile.android_sdk.def.CodeState
import com.melletra.mobile.android_sdk.util.BaseMatcher
import com.melletra.mobile.android_sdk.util.ContentMatcher
import com.melletra.mobile.android_sdk.util.STMatcher

import java.util.EnumMap

open class TwoDCodeProcessor(matchers: List<BaseMatcher> = arrayListOf(STMatcher())) {

    /**
     * Filled once by makeReader and passed to every decode call.
     */
    private var hints: EnumMap<DecodeHintType, Any>? = null
    private val contentMatcher: ContentMatcher = ContentMatcher(matchers)
    private var reader: ReaderST

    init {
        this.reader = makeReader()
    }

    /**
     * True only when a result exists with at least getExpectedNumberOfCorners() points and none of
     * them is null. For example, three points fail against the default of four.
     */
    private fun checkReadabilityAndCorners(zxingRes: Result2D?): Boolean {
        if (zxingRes == null || zxingRes.result == null || zxingRes.result.resultPoints == null || zxingRes.result.resultPoints.size < getExpectedNumberOfCorners()) {
            return false
        } else {
            for (corner in zxingRes.result.resultPoints) {
                if (corner == null) {
                    return false
                }
            }
            return true
        }
    }

    /**
     * Works in two passes: the header is decoded with a fixed config, and its first value picks
     * the full config from ConfigReader. Any failure returns null, including a string shorter than
     * two characters or an unknown version that makes the !! throw.
     */
    private fun decodeMessage(paramString: String?): IntArray? {
        if (paramString == null) {
            return null
        }
        val encoder = ContentEncoder(EncodingFormat.QR_LIMITED_ALPHANUMERIC)
        try {
            // The first two characters carry the version used to pick the decoding configuration
            val header = paramString.substring(0, 2)
            val headerParams = encoder.decode(header, intArrayOf(10))
            val config = ConfigReader.getConfig(headerParams[0])!!
            return encoder.decode(paramString, config)
        } catch (e: ParameterException) {
            e.printStackTrace()
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Maps corners from the scaled image back to full size. For example, the point (12.5, 40) with
     * factor 4 becomes (50, 160).
     */
    private fun getRealSizeCorners(zxingRes: Result2D, scalingFactor: Int): Array<FPoint> {
        val zxingCorners = zxingRes.result.resultPoints
        return Array(zxingCorners.size) { i -> FPoint(zxingCorners[i].x * scalingFactor, zxingCorners[i].y * scalingFactor)}
    }

    /**
     * Throws IllegalArgumentException for any format other than QR or DataMatrix. A single format
     * gets its dedicated reader. Both formats, or an empty set, fall through to
     * MultiFormatReaderST.
     */
    private fun makeReader(): ReaderST {
        val formats = obtainFormats()

        require(!formats.any { format: BarcodeFormatST ->
            format != BarcodeFormatST.QR_CODE && format != BarcodeFormatST.DATA_MATRIX
        }) {
            "Only the QR Code and DataMatrix formats are allow for the moment."
        }
        val zxingFormats: MutableList<BarcodeFormat> = ArrayList(formats.size)
        for (format in formats) {
            // Relies on the format names matching ZXing's enum; valueOf throws on any name that
            // doesn't match.
            zxingFormats.add(BarcodeFormat.valueOf(format.name))
        }
        hints = EnumMap(DecodeHintType::class.java)
        hints!![DecodeHintType.POSSIBLE_FORMATS] = zxingFormats
        hints!![DecodeHintType.TRY_HARDER] = obtainTryHarder()
        if (formats.size == 1) {
            if (formats.contains(BarcodeFormatST.QR_CODE)) {
                return QRCodeMultiReader()
            } else if (formats.contains(BarcodeFormatST.DATA_MATRIX)) {
                return DataMatrixReader()
            }
        }
        return MultiFormatReaderST()
    }

    /**
     * Any decoding exception is printed and turned into null, so callers see a failure only as a
     * null result.
     */
    protected open fun decodeLum(
        width: Int, height: Int,
        scaledY: ByteArray?
    ): Result2D? {
        // Uses the whole buffer as the luminance area, with no crop offset and no horizontal flip.
        val source = PlanarYUVLuminanceSource(scaledY, width, height, 0, 0, width, height, false)
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        var res: Result2D? = null
        if (reader is QRCodeMultiReader) {
            try {
                // Only the first code found is kept. If the array is empty, the index throws, the
                // exception is caught and the result is null.
                res = (reader as QRCodeMultiReader).decodeMultipleST(bitmap, hints)[0]
            } catch (e: Exception) {
                System.err.println(e.toString())
            }
        } else {
            try {
                res = reader.decodeST(bitmap, hints)
            } catch (e: Exception) {
                System.err.println(e.toString())
            }
        }
        return res
    }

    /**
     * The minimum number of result points the corner check requires.
     */
    protected open fun getExpectedNumberOfCorners(): Int {
        return 4
    }

    /**
     * NOT_PROPRIETARY, UNREADABLE, NO_AUTH and NOT_PARAMETRIZED pass through unchanged. Any other
     * state becomes OK, such as that of a parametrized regular code whose version is not 6.
     */
    fun getContent(scaledY: ByteArray, width: Int, height: Int, checkForCorners: Boolean): CodeData2D {
        val data = getData(scaledY,width,height, 1, checkForCorners)
        if (data.state != CodeState.NOT_PROPRIETARY && data.state != CodeState.UNREADABLE && data.state != CodeState.NO_AUTH && data.state != CodeState.NOT_PARAMETRIZED) {
            data.state = CodeState.OK
        }
        return data
    }

    /**
     * Provides an instance of @CodeData2D with its metadata.
     * @param scaledY @ByteArray base image.
     */
    fun getData(scaledY: ByteArray, width: Int, height: Int, factor: Int): CodeData2D {
        // Corners are checked by default.
        return this.getData(scaledY, width, height, factor, true)
    }

    /**
     * Provides an instance of @CodeData2D with its metadata.
     * @param scaledY @ByteArray base image.
     */
    fun getData(scaledY: ByteArray, width: Int, height: Int, factor: Int, checkCorners: Boolean): CodeData2D {
        val data = CodeData2D()
        val zxingRes = decodeLum(width, height, scaledY)
        // With checkCorners the full corner check applies. Without it, only a result carrying a
        // ZXing result is required.
        if (checkCorners) {
            if (!checkReadabilityAndCorners(zxingRes)) {
                data.state =CodeState.UNREADABLE
                return data
            }
        } else {
            if (zxingRes == null || zxingRes.result == null) {
                data.state = CodeState.UNREADABLE
                return data
            }
        }
        // zxingRes is non-null here because both branches return on null.
        data.corners = getRealSizeCorners(zxingRes!!, factor)
        data.message = zxingRes.result.text
        // The size comes from the decode result, not from the width and height of the input
        // buffer.
        data.width = zxingRes.width
        data.height = zxingRes.height
        data.barcodeFormat = BarcodeFormatST.valueOf(zxingRes.result.barcodeFormat.name)
        val matcherResult = contentMatcher.matchContent(zxingRes.result.text)
        data.matcherResult = matcherResult
        data.origin = matcherResult.origin
        // Content that no matcher accepts is NOT_PROPRIETARY, though its message, corners and
        // format are already filled in.
        if (!matcherResult.matches) {
            data.state =CodeState.NOT_PROPRIETARY
            return data
        } else {
            // Only REGULAR content goes on to parameter decoding. Any other matched origin is OK
            // at once.
            if (matcherResult.origin === CodeOrigin.REGULAR) {
                // A null or empty parameter string counts as NOT_PARAMETRIZED.
                if (matcherResult.encodedParamsString?.length?:0 > 0) {
                    val params = decodeMessage(matcherResult.encodedParamsString)
                    if (params == null) {
                        // A parameter string that cannot be decoded is treated as not proprietary.
                        data.state =CodeState.NOT_PROPRIETARY
                        return data
                    }
                    val encodedParams = ConfigReader.getEncodedParams(params)
                    data.encodedParams = encodedParams
                    data.params = params
                    // Version 6 marks the code NO_AUTH. Other versions leave the state as it was,
                    // and getContent later turns it into OK.
                    if (encodedParams != null && encodedParams.version == 6) {
                        data.state =CodeState.NO_AUTH
                    }
                } else {
                    data.state =CodeState.NOT_PARAMETRIZED
                    return data
                }
            } else {
                data.state =CodeState.OK
                return data
            }
        }
        return data

    }

    /**
     * Provides an instance of @CodeData2D with its metadata.
     */
    fun getData(scaledY: SimpleImage, factor: Int): CodeData2D {
        // Uses the image's own data and size, and checks the corners.
        return getData(scaledY.data, scaledY.width, scaledY.height, factor)
    }

    /**
     * The default accepts both formats, which gives a MultiFormatReaderST.
     */
    protected open fun obtainFormats(): Set<BarcodeFormatST> {
        return setOf(BarcodeFormatST.QR_CODE, BarcodeFormatST.DATA_MATRIX)
    }

    /**
     * Read only at construction, where it sets the TRY_HARDER hint.
     */
    protected open fun obtainTryHarder(): Boolean {
        return true
    }
}
