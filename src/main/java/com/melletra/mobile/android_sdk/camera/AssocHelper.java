/*
 * Pairs camera Images with the CaptureResults that share their sensor timestamp, and hands each
 * pair to the listener's onImageAvailable. putData takes results and putImage takes images; each
 * compares its item with the head of the other queue, then matches it, delivers or drops stale
 * items, or queues its own item to wait. Both methods and reset hold one lock, so the two queues
 * and the image counter always change together. Images whose result never arrives are passed on
 * with null. While no results wait, the image queue is capped by closing its oldest entry.
 */
package com.melletra.mobile.android_sdk.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class AssocHelper {
    // Data and Image of one capture are index versus TimeStamp
    //If both are available, one will be found, the second not
    // The second will be found on the next fill
    private ConcurrentLinkedQueue<Image> mImageQueue;
    /**
     * Results still waiting for their image; stale ones are polled and discarded, never delivered.
     */
    private ConcurrentLinkedQueue<CaptureResult> mCaptureResultQueue;
    /**
     * Kept equal to the number of entries in mImageQueue; putImage uses it for its cap of three
     * waiting images.
     */
    private AtomicInteger nbImages;
    private Camera2Instance.Camera2InstanceListener callback;
    final private Object LOCK = new Object();

    public AssocHelper(Camera2Instance.Camera2InstanceListener callback) {
        mImageQueue = new ConcurrentLinkedQueue<>();
        mCaptureResultQueue = new ConcurrentLinkedQueue<>();
        nbImages = new AtomicInteger(0);
        this.callback = callback;
    }


    public void putData(CaptureResult captureResult) {
        synchronized (LOCK) {
            // The result must carry SENSOR_TIMESTAMP, because unboxing a null value to long throws
            // NullPointerException.
            long data_timestamp = (captureResult.get(CaptureResult.SENSOR_TIMESTAMP));
            Image image_tmp = mImageQueue.peek();
            if (image_tmp != null) {
                long image_timestamp = image_tmp.getTimestamp();

                if (image_timestamp == data_timestamp) {
                    image_tmp = mImageQueue.poll();
                    callback.onImageAvailable(image_tmp, captureResult);
                    nbImages.decrementAndGet();
                    Log.d("yuv", "image found" + nbImages.get() + "            data " + data_timestamp);
                } else {
                    // The result is older than every waiting image, so it is discarded without
                    // being queued or delivered.
                    if (data_timestamp < image_timestamp) {
                        Log.d("yuv", "data is old" + nbImages.get() + "            data " + data_timestamp + " im time " + image_timestamp);
                    } else {
                        // The head image is older than this result, so it is sent without data.
                        // The iterator was made before the poll and still walks the remaining
                        // images, and each later poll removes exactly the image just read. With
                        // images at 10, 20 and 30: data 20 sends 10 alone and pairs 20; data 25
                        // sends 10 and 20 alone and discards the result; data 40 sends all three
                        // alone and queues the result.
                        Iterator<Image> i = mImageQueue.iterator();
                        image_tmp = i.next();
                        callback.onImageAvailable(mImageQueue.poll(), null);
                        nbImages.decrementAndGet();
                        while (i.hasNext()) {
                            image_tmp = i.next();
                            if (data_timestamp == image_tmp.getTimestamp()) {
                                Log.d("yuv", "next image found" + nbImages.get() + "            data " + data_timestamp);
                                callback.onImageAvailable(mImageQueue.poll(), captureResult);
                                nbImages.decrementAndGet();
                                return;
                            } else if (data_timestamp < image_tmp.getTimestamp()) {
                                Log.d("yuv", "next image is younger" + nbImages.get() + "            data " + data_timestamp + " im time " + image_tmp.getTimestamp());

                                return;
                            } else {
                                Log.d("yuv", "next no data send image" + nbImages.get() + "            data " + data_timestamp + " im time " + image_tmp.getTimestamp());
                                callback.onImageAvailable(mImageQueue.poll(), null);
                                nbImages.decrementAndGet();
                            }
                        }
                        // no image found we queue the captureResult
                        Log.d("yuv", "add data" + nbImages.get() + "            " + data_timestamp);
                        // Every waiting image was older and has been sent alone, so the result
                        // waits for a later image.
                        mCaptureResultQueue.add(captureResult);
                    }
                }
            } else {
                Log.d("yuv", "no image --> add data" + nbImages.get() + "            data " + data_timestamp);
                mCaptureResultQueue.add(captureResult);
            }
        }
    }


    /**
     * Mirrors putData from the image side, under the same LOCK, so an image and its result that
     * arrive together on the two camera threads still find each other.
     */
    public void putImage(Image image) {
        synchronized (LOCK) {
            long image_timestamp = image.getTimestamp();
            CaptureResult captureResult_tmp = mCaptureResultQueue.peek();
            if (captureResult_tmp != null) {
                long data_timestamp = captureResult_tmp.get(CaptureResult.SENSOR_TIMESTAMP);
                if (image_timestamp == data_timestamp) {
                    Log.d("yuv", "data found" + nbImages.get() + "            " + image_timestamp);
                    callback.onImageAvailable(image, mCaptureResultQueue.poll());
                } else {
                    // The image is older than every waiting result, so no match can come, and it
                    // is sent at once without data.
                    if (image_timestamp < data_timestamp) {
                        Log.d("yuv", "image old" + nbImages.get() + "            " + image_timestamp + " data time " + data_timestamp);
                        callback.onImageAvailable(image, null);
                    } else {
                        // Results older than the image are dropped, not delivered. With results at
                        // 10, 20 and 30: image 20 drops 10 and pairs with 20; image 25 drops 10
                        // and 20 and is sent alone; image 40 drops all three and is queued.
                        Iterator<CaptureResult> i = mCaptureResultQueue.iterator();
                        captureResult_tmp = i.next();
                        mCaptureResultQueue.poll();
                        while (i.hasNext()) {
                            captureResult_tmp = i.next();
                            if (image_timestamp == captureResult_tmp.get(CaptureResult.SENSOR_TIMESTAMP)) {
                                Log.d("yuv", "next data found" + nbImages.get() + "            " + image_timestamp);
                                callback.onImageAvailable(image, mCaptureResultQueue.poll());
                                return;
                            } else if (image_timestamp < captureResult_tmp.get(CaptureResult.SENSOR_TIMESTAMP)) {
                                Log.d("yuv", "next data younger" + nbImages.get() + "            " + image_timestamp + " data time " + captureResult_tmp.get(CaptureResult.SENSOR_TIMESTAMP));
                                callback.onImageAvailable(image, null);
                                return;
                            } else {
                                Log.d("yuv", "next drop data" + nbImages.get() + "            " + image_timestamp + " data time " + captureResult_tmp.get(CaptureResult.SENSOR_TIMESTAMP));

                                mCaptureResultQueue.poll();
                            }
                        }
                        Log.d("yuv", "add image" + nbImages.get() + "            " + image_timestamp);
                        mImageQueue.add(image);
                        nbImages.incrementAndGet();
                    }
                }
            } else {
                // LOCK is already held, so only one caller trims the backlog: at three waiting
                // images the oldest is closed and the next is sent without data, leaving one before
                // the new image is added.
                if (nbImages.get() == 3) {
                    mImageQueue.poll().close();
                    nbImages.decrementAndGet();
                    callback.onImageAvailable(mImageQueue.poll(), null);
                    nbImages.decrementAndGet();
                }

                Log.d("yuv", "no data --> add image" + nbImages.get() + "            " + image_timestamp);
                mImageQueue.add(image);
                nbImages.incrementAndGet();
            }
        }
    }


    /**
     * Only images still in mImageQueue are closed here; images already passed to onImageAvailable
     * are no longer in it. Waiting results are dropped by swapping in a new queue.
     */
    public void reset() {
        synchronized (LOCK) {
            nbImages.set(0);
            Iterator<Image> i = mImageQueue.iterator();
            while (i.hasNext()) {
                Image image_tmp = i.next();
                image_tmp.close();
                i.remove();
            }
            mCaptureResultQueue = new ConcurrentLinkedQueue<>();
        }

    }
}
