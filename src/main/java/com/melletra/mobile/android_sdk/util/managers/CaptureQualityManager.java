package com.melletra.mobile.android_sdk.util.managers;

import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.melletra.mobile.android_sdk.def.CaptureQualityEvent;
import com.melletra.mobile.android_sdk.def.CodeState;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Watches frames during a scan and reports a too-blurry or timeout event. The first 5 frames set
 * up a window that is sized from the average frame time.
 */
public class CaptureQualityManager {
    public static final int DEFAULT_LOWER_THRESH_MARGIN = 20;

    public static final int DEFAULT_TIMEOUT = 5;

    // Number of frame durations averaged before the window is set up.
    private final int INSUF_QUAL_MEAN_SAMPLES = 5;

    // The proportion of usable frames in the window needed to report a too blurry event.
    private final float INSUF_QUAL_EVENT_PROPORTION = 0.6f;

    // The proportion of the latest frames that must hold usable code candidates, for us to assume the user is still trying to scan.
    private final float BLOCKING_ACTIVITY_DETECTION_PROP = 0.1f;

    // Stores the best usable code candidate seen so far.
    private BestBadHolder bestBadManager = new BestBadHolder();
    /**
     * The window records true for each usable frame. It is capped at three times
     * insufQualWindowSize, and windowUsableCount tracks how many true entries it holds.
     */
    private ArrayDeque<Boolean> window = new ArrayDeque<>();
    private int windowUsableCount = 0;
    private int blurCountThreshold;

    // The last timestamp used in the insufficient quality (struggling user) check.
    private long mStartTime;

    // The insufficient quality window size (amount of frames taken into account).
    private int insufQualWindowSize;

    // A timeout to decide that the code quality is too low and alert the user.
    private final long INSUF_QUAL_TIME_INTERVAL;

    // To determine the constant time factor, proportional to the time interval. [0-100]
    private final float TIME_INTERVAL_FACTOR;

    // Blur threshold margin. We can only output a message if the
    // blur score of our best code is within this margin of the blurThreshold.
    // If not, it is not proper to claim there has been a visible problem with the image.
    private final int LOWER_THRESH_MARGIN;

    // Whether the window has been setup.
    private boolean insufQualSetUp = false;

    /**
     * The margin is the threshold minus LOWER_THRESH_MARGIN. For example, a threshold of 50 with
     * the default margin of 20 gives 30.
     */
    private synchronized void updateBlurMargin(float blurThreshold) {
        // Set the difference between the minimum blur we get and the blur required for this
        // image to be considered a good quality.
        this.blurThreshMargin = blurThreshold - LOWER_THRESH_MARGIN;
    }

    /**
     * Checks whether the blur score of the best code is within the margin
     * of the blur threshold.
     */
    private synchronized boolean isQualityLevelReasonable() {
        return bestBadManager != null && bestBadManager.getBestBad() != null &&
                bestBadManager.getBestBad().getBlurScore() >= blurThreshMargin;
    }

    /**
     * Checks if the user is struggling: at least 10% (and at least one) of the
     * latest blockingActivityDetectionSize frames held a usable code.
     */
    private boolean isTheUserStruggling() {
        int usableCount = 0;
        int i = 0;
        boolean result = false;

        Iterator<Boolean> descendingIterator = window.descendingIterator();
        while (descendingIterator.hasNext() && i < blockingActivityDetectionSize) {
            if (descendingIterator.next()) {
                usableCount++;
            }
            i++;
        }

        // For example, with a detection size of 30, the required count is max(1, 3.0) = 3 usable
        // frames among the latest 30.
        if (usableCount >= Math.max(1, blockingActivityDetectionSize * BLOCKING_ACTIVITY_DETECTION_PROP)) {
            result = true;
        }

        return result;
    }

    // Number of latest frames inspected to detect whether the user is still trying to scan.
    private int blockingActivityDetectionSize;

    // Mean of the time each frame has taken to process.
    private float frameTimeAverage;
    private int insufQualMeanCount = 0;

    private float blurThreshold;
    private float blurThreshMargin;

    /**
     * Adds a processed frame to the setup phase.
     * @param frameStartTime        The frame's start time.
     * @param frameDuration         The frame's duration.
     * @param data                  CodeData2D object with the frame's information.
     * @return true once the setup is complete.
     */
    public boolean addToSetup(long frameStartTime, long frameDuration, CodeData2D data) {
        // UNREADABLE frames and frames without a code are not offered as best candidates.
        if (data.getState() == CodeState.BLURRY || data.getState() == CodeState.GLARE || data.getState() == CodeState.OK) {
            bestBadManager.evaluateAndUpdate(data);
        }
        return setStartTime(frameStartTime, frameDuration);
    }

    public CaptureQualityManager(float blurThreshold) {
        this.blurThreshold = blurThreshold;

        // The timeout is converted to milliseconds, so the default of 5 gives 5000.
        INSUF_QUAL_TIME_INTERVAL = DEFAULT_TIMEOUT * 1000;

        LOWER_THRESH_MARGIN = DEFAULT_LOWER_THRESH_MARGIN;


        // This factor turns elapsed milliseconds into a percentage. For example, 2500 ms × (100 /
        // 5000) = 50.
        TIME_INTERVAL_FACTOR = 100f / INSUF_QUAL_TIME_INTERVAL;

        updateBlurMargin(blurThreshold);
    }

    /**
     * Custom timeout. Must not be shorter than 1 second.
     * @param blurThreshold        The barcode's blur threshold.
     * @param timeoutInSeconds          Custom defined timeout
     * @param lowerBlurMarginThresh     Blur margin threshold.
     */
    public CaptureQualityManager(float blurThreshold, int timeoutInSeconds, int lowerBlurMarginThresh) {
        if (timeoutInSeconds < 1) {
            throw new IllegalArgumentException("The timeout length(" + timeoutInSeconds + ") can't be lower than 1 second");
        }
        // These checks ensure that the computed margin, blurThreshold minus the lower margin, is
        // never negative.
        if (lowerBlurMarginThresh < 0 || lowerBlurMarginThresh > blurThreshold) {
            throw new IllegalArgumentException("The lower threshold margin(" + lowerBlurMarginThresh + ") can't be negative or bigger than the blur threshold");
        }

        INSUF_QUAL_TIME_INTERVAL = timeoutInSeconds * 1000;

        LOWER_THRESH_MARGIN = lowerBlurMarginThresh;
        this.blurThreshold = blurThreshold;


        TIME_INTERVAL_FACTOR = 100f / INSUF_QUAL_TIME_INTERVAL;

        updateBlurMargin(blurThreshold);
    }

    /**
     * Clearing insufQualSetUp means the next frames go through the 5-sample setup again. The blur
     * threshold itself is kept.
     */
    public void reset() {
        insufQualSetUp = false;
        insufQualWindowSize = 0;
        blurCountThreshold = 0;
        blockingActivityDetectionSize = 0;
        frameTimeAverage = 0;
        windowUsableCount = 0;
        insufQualMeanCount = 0;
        window.clear();
        bestBadManager.reset();
    }

    /**
     * Setter for the blur threshold.
     * @param newThreshold      The new blur threshold for this QR code.
     */
    public void setBlurThreshold(float newThreshold) {
        blurThreshold = newThreshold;
        updateBlurMargin(newThreshold);
    }

    /**
     * Accumulates the mean frame duration and sets up the window once enough samples
     * have been taken. Returns true when the setup is done.
     */
    private boolean setStartTime(long frameStartTime, long frameDuration) {
        // Compute the mean duration.
        this.frameTimeAverage += frameDuration / (float) INSUF_QUAL_MEAN_SAMPLES;

        ++this.insufQualMeanCount;

        if (this.insufQualMeanCount == INSUF_QUAL_MEAN_SAMPLES) {
            // For example, 5000 / 40 gives a window of 125. The window never drops below 10
            // frames.
            this.insufQualWindowSize = (int) Math.max(INSUF_QUAL_TIME_INTERVAL / this.frameTimeAverage, 10);

            // For example, 125 × 0.6 gives a threshold of 75 usable frames.
            this.blurCountThreshold = (int) (this.insufQualWindowSize * INSUF_QUAL_EVENT_PROPORTION);

            // Set the start up timestamp.
            this.mStartTime = frameStartTime;

            this.insufQualSetUp = true;

            // For example, 125 / 3 gives 41. The value never drops below 10.
            this.blockingActivityDetectionSize = Math.max((insufQualWindowSize / 3), 10);
            return true;
        }

        return false;
    }

    /**
     * Verifies that the amount of usable codes contained in the window reaches the set threshold.
     * @return      True when it does, false otherwise.
     */
    private boolean checkBlurryFramesAmount() {
        return windowUsableCount >= blurCountThreshold;
    }

    /**
     * Method in charge for treating the obtained CodeData2D.
     * @param data              A CodeData2D object with the information needed.
     * @param timeNow           The specific timestamp
     * @param deltaTime         The time interval.
     * @return the resulting quality data, or null when the setup is not done yet.
     */
    public QualityProcessData treatResult(CodeData2D data, long timeNow, long deltaTime) {
        if (!insufQualSetUp) return null;

        // Frames in any other state push the start time forward, so the timeout counts only time
        // spent with a code in view.
        if (data.getState() != CodeState.OK && data.getState() != CodeState.BLURRY && data.getState() != CodeState.GLARE && data.getState() != CodeState.UNREADABLE) {
            // Frames without a detected code are not counted toward the timeout.
            mStartTime += deltaTime;
        }

        // Keep the window at most three times the insufficient quality window size.
        if (window.size() >= (insufQualWindowSize * 3)) {
            // Drop the oldest frame and update the usable count accordingly.
            if (window.poll()) {
                windowUsableCount--;
            }
        }

        if (data.getState() == CodeState.BLURRY || data.getState() == CodeState.GLARE || data.getState() == CodeState.OK) {
            window.add(true);
            windowUsableCount++;
            bestBadManager.evaluateAndUpdate(data);
        } else {
            window.add(false);
        }

        // Enough usable frames while the best one is of reasonable quality: the codes are too blurry.
        if (checkBlurryFramesAmount() && isQualityLevelReasonable()) {
            // The fixed 100 values report the timer and the frame count as full. reset() makes the
            // next frames begin a fresh setup.
            QualityProcessData result = new QualityProcessData(CaptureQualityEvent.TOO_BLURRY, bestBadManager.getBestBad(), 100, 100);
            reset();
            return result;
        } else if (timeNow >= (mStartTime + INSUF_QUAL_TIME_INTERVAL)) {
            // If the amount of blurry codes has not reached the threshold, TIMEOUT must be processed.
            QualityProcessData result = (isTheUserStruggling()) ?
                    (isQualityLevelReasonable()) ? new QualityProcessData(CaptureQualityEvent.TIMEOUT_STRUGGLING, bestBadManager.getBestBad(), 100, 100) :
                            new QualityProcessData(CaptureQualityEvent.TIMEOUT_LOW_QUALITY, bestBadManager.getBestBad(), 100, 100)
                    :
                    new QualityProcessData(CaptureQualityEvent.TIMEOUT_LOW_ACTIVITY, bestBadManager.getBestBad(), 100, 100);

            reset();
            return result;
        } else {
            return new QualityProcessData(CaptureQualityEvent.NONE, bestBadManager.getBestBad(),
                    (timeNow - mStartTime) * TIME_INTERVAL_FACTOR, windowUsableCount * 100f / blurCountThreshold);
        }
    }


    public int getBlockingActivityDetectionSize() {
        return blockingActivityDetectionSize;
    }

    public boolean isSetup() {
        return insufQualSetUp;
    }

    public int getInsufQualWindowSize() {
        return insufQualWindowSize;
    }

    public int getBlurCountThreshold() {
        return blurCountThreshold;
    }

    public float getBlurThreshold() {
        return blurThreshold;
    }

    public static class QualityProcessData {
        private CaptureQualityEvent captureQualityEvent;
        private CodeData2D currentBestData;
        private float timeoutPercent;
        private float timeoutReadFramesPercent;

        /**
         * Constructor for the processed data
         * @param event         An event from def, that declares that type of event that has been triggered.
         * @param latestData    The best code so far.
         */
        public QualityProcessData(CaptureQualityEvent event, CodeData2D latestData, float timeoutPercent, float readFramesPercent) {
            this.captureQualityEvent = event;
            this.currentBestData = latestData;
            this.timeoutPercent = timeoutPercent;
            this.timeoutReadFramesPercent = readFramesPercent;
        }


        public CaptureQualityEvent getCaptureQualityEvent() {
            return captureQualityEvent;
        }

        public CodeData2D getCurrentBestData() {
            return currentBestData;
        }

        public float getTimeoutPercent() {
            return timeoutPercent;
        }

        public float getTimeoutReadFramesPercent() {
            return timeoutReadFramesPercent;
        }
    }
}
