/*
 * Builds the multipart field maps for two kinds of requests: an authentication request for a
 * scanned code, and a request for an unsupported code. Each public make method creates a fresh
 * PartMapBuilder and passes it through the add helpers in a fixed order: scan timestamp and flags,
 * then code fields, location, device info and app version. It finally calls build. The helpers
 * write into the builder they are handed and keep no state of their own, so they can also be used
 * to fill a builder owned by the caller. Image data is JPEG-encoded by getImBytes before it is
 * attached.
 */
package com.melletra.mobile.android_sdk.network

import android.graphics.Bitmap
import android.location.Location
import android.text.TextUtils
import com.melletra.mobile.android_sdk.core.CodeData2D
import com.melletra.mobile.android_sdk.core.SimpleImage
import com.melletra.mobile.android_sdk.util.AppInfo
import com.melletra.mobile.android_sdk.util.DeviceInfo
import com.melletra.mobile.android_sdk.util.managers.StLocationManager
import java.io.ByteArrayOutputStream
import okhttp3.RequestBody

open class AuthRequestHelper {
    /**
     * TextUtils.isEmpty is true for both null and "", so the key is left out entirely rather than
     * sent blank.
     */
    private fun addOptionalValue(mapBuilder: PartMapBuilder, key: String, value: String?) {
        if (!TextUtils.isEmpty(value)) {
            mapBuilder.add(key, value)
        }
    }

    /**
     * imageIsFP picks the cropped image over the base image. A missing chosen image, or one that
     * fails to encode, ends in the RuntimeException below. By then the non-image fields have
     * already been written to the builder.
     */
    fun addCodeData(mapBuilder: PartMapBuilder, data: CodeData2D, imageIsFP: Boolean) {
        mapBuilder.add("extended_id", data.matcherResult.codeId)
        mapBuilder.add("blur_score", data.blurScore)
        mapBuilder.add("qr_patterns_centers", data.corners)
        mapBuilder.add("crop_offset", data.cropOffsets)
        var imageBytes: ByteArray? = null
        if (imageIsFP) {
            val cropImage = data.cropImage
            if (cropImage != null) {
                imageBytes = getImBytes(cropImage)
            }
        } else {
            val baseImage = data.baseImage
            if (baseImage != null) {
                imageBytes = getImBytes(baseImage)
            }
        }
        // getImBytes returns null both when the image is absent and when bitmap creation or
        // compression throws.
        if (imageBytes == null) {
            throw RuntimeException("Impossible to format image")
        }
        mapBuilder.addJpeg(imageBytes)

        addOptionalValue(mapBuilder, "custom_key", data.matcherResult.customKey)
    }

    /**
     * Model is the only required device field. It must be non-null and non-empty, or nothing is
     * added and the call throws.
     */
    fun addDeviceInfo(mapBuilder: PartMapBuilder, deviceInfo: DeviceInfo) {
        if (TextUtils.isEmpty(deviceInfo.getModel())) {
            throw IllegalArgumentException("Device info: model is null")
        }
        mapBuilder.add("device.model", deviceInfo.getModel())

        addOptionalValue(mapBuilder, "device.kernel", deviceInfo.getKernelVersion())
        addOptionalValue(mapBuilder, "device.imei", deviceInfo.getImei())
        addOptionalValue(mapBuilder, "device.os", deviceInfo.getOs())
        addOptionalValue(mapBuilder, "device.os_version", deviceInfo.getOsVersion())
    }

    /**
     * With no location, latitude and longitude are sent as 0.0. Positioning is derived from an
     * empty provider string, so the three location keys are present either way.
     */
    fun addLocation(mapBuilder: PartMapBuilder, location: Location?) {
        if (location != null) {
            mapBuilder.add("location.latitude", StLocationManager.getFormatedCoordinate(location.getLatitude()))
            mapBuilder.add("location.longitude", StLocationManager.getFormatedCoordinate(location.getLongitude()))
            mapBuilder.add("location.positioning", StLocationManager.getMelleTraPositioningId(location.getProvider()))
        } else {
            mapBuilder.add("location.latitude", 0.0)
            mapBuilder.add("location.longitude", 0.0)
            mapBuilder.add("location.positioning", StLocationManager.getMelleTraPositioningId(""))
        }
    }

    /**
     * Every call stamps the current wall-clock time. Any exception from the helpers, such as a
     * missing image or device model, propagates and no map is returned.
     */
    fun makeMapForAuth(
            data: CodeData2D,
            codeSpace: String,
            deviceInfo: DeviceInfo,
            appInfo: AppInfo,
            withOptics: Boolean,
            location: Location? = null,
            insufficientQuality: Boolean = false
    ): Map<String, RequestBody> {
        val mapBuilder = PartMapBuilder()
        mapBuilder.add("mobile_scan_timestamp", System.currentTimeMillis())
        mapBuilder.add("with_optic", withOptics)
        // The unreadable field is sent only when true; false is expressed by leaving the key out.
        if (insufficientQuality) {
            mapBuilder.add("unreadable", insufficientQuality)
        }
        mapBuilder.add("code_space", codeSpace)
        // Passing true means authentication requests always carry the cropped image, never the
        // base image.
        addCodeData(mapBuilder, data, true)
        addLocation(mapBuilder, location)
        addDeviceInfo(mapBuilder, deviceInfo)
        addAppInfo(mapBuilder, appInfo)
        return mapBuilder.build()
    }

    /**
     * Unlike makeMapForAuth, this sends only the code id, with no image, blur score, corners or
     * optics flag.
     */
    fun makeMapForUnsupportedRequest(
            codeId: String,
            codeSpace: String,
            deviceInfo: DeviceInfo,
            appInfo: AppInfo,
            location: Location? = null
    ): Map<String, RequestBody> {
        val mapBuilder = PartMapBuilder()
        mapBuilder.add("mobile_scan_timestamp", System.currentTimeMillis())
        mapBuilder.add("extended_id", codeId)
        mapBuilder.add("code_space", codeSpace)
        addLocation(mapBuilder, location)
        addDeviceInfo(mapBuilder, deviceInfo)
        addAppInfo(mapBuilder, appInfo)
        return mapBuilder.build()
    }

    fun addAppInfo(mapBuilder: PartMapBuilder, appInfo: AppInfo) {
        mapBuilder.add("mobile_app_version", appInfo.getVersionName())
    }

    companion object {
        @JvmStatic
        fun getImBytes(image: SimpleImage): ByteArray? {
            var bitmap: Bitmap? = null
            var imBytes: ByteArray? = null
            try {
                val outputStream = ByteArrayOutputStream()
                bitmap = image.createBitmap()
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                imBytes = outputStream.toByteArray()
                outputStream.flush()
                outputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Recycling in finally frees the bitmap's pixels whether encoding succeeded or
                // not.
                bitmap?.recycle()
            }
            return imBytes
        }
    }
}
