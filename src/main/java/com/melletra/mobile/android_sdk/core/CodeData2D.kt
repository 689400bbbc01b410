/*
 * Holds what is known about one 2D code found in an image: its corners, size, quality scores,
 * images and crop offsets. Every field is mutable so a processor can fill it step by step.
 * setCropResult stores a crop in the base or crop image depending on the crop type.
 */
package com.melletra.mobile.android_sdk.core

import com.melletra.mobile.android_sdk.core.metrics.PoseInfo
import com.melletra.mobile.android_sdk.def.CropType

class CodeData2D(
    width: Int = 0,
    height: Int = 0,
    corners: Array<FPoint>? = null,
    blurScore: Float = 0f,
    baseImage: SimpleImage? = null,
    cropImage: SimpleImage? = null,
    cropOffsets: IntArray? = null,
    glareProportion: Float = 0f,
    sizeProportion: Float = 0f,
    angleInfo: PoseInfo? = null
) : BarcodeData() {
    var width = width

    var height = height

    var corners: Array<FPoint>? = corners

    var blurScore = blurScore

    var baseImage: SimpleImage? = baseImage
    var cropImage: SimpleImage? = cropImage

    var cropOffsets: IntArray? = cropOffsets
    var glareProportion = glareProportion
    var sizeProportion = sizeProportion
    var angleInfo: PoseInfo? = angleInfo

    fun setCropResult(cropResult: CropResult) {
        // A CARRIER crop replaces the base image and also swaps in the new pattern centers as
        // corners. Any other crop type sets only cropImage, so the corners stay as they were.
        if (cropResult.cropType === CropType.CARRIER) {
            baseImage = cropResult.crop
            corners = cropResult.newPatternCenters
            cropOffsets = cropResult.offsets
        } else {
            cropImage = cropResult.crop
            cropOffsets = cropResult.offsets
        }
    }
}
