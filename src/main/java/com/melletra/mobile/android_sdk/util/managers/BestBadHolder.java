package com.melletra.mobile.android_sdk.util.managers;

import com.melletra.mobile.android_sdk.core.BarcodeData;
import com.melletra.mobile.android_sdk.core.CodeData2D;

/**
 * Keeps a single best candidate per message. A code with a different message replaces the stored
 * one regardless of its quality.
 */
public class BestBadHolder {
    // The best code read in the last frames.
    private CodeData2D bestBad;

    public BestBadHolder(){
        reset();
    }

    /**
     * Method that compares the candidate to the stored best bad and
     * stores it when it is better.
     *
     * @param candidate		CodeData2D object with data from current QR code.
     */
    public synchronized void evaluateAndUpdate(CodeData2D candidate) {
        // Check if we have a code candidate.
        if (candidate != null) {
            // Check if candidate message differs from that of the best bad code
            // or if there is no data stored as a best bad.
            if (!matchesContent(candidate.getMessage()) || bestBad == null) {
                // Switch best bad status
                switchData(candidate);
            } else if (candidate.getBlurScore() > bestBad.getBlurScore()) {
                // When the message is the same, only a strictly higher blur score replaces the
                // stored code. On a tie, the older code is kept.
                switchData(candidate);
            }
        }
    }

    /**
     * Resets bestBad data.
     */
    public synchronized void reset(){
        bestBad = null;
    }

    /**
     * Stores the given code as the best bad.
     *
     * @param candidate		CodeData2D object with data from current QR code.
     */
    public synchronized void switchData(CodeData2D candidate){
        this.bestBad = candidate;
    }

    /**
     * Getter for the BestBad data stored in manager.
     * @return  CodeData2D object.
     */
    public synchronized CodeData2D getBestBad() {
        return bestBad;
    }

    /**
     * Checks if the message from the candidate matches to the stored message.
     * @param message String with a QR code's message.
     * @return boolean result of match check.
     */
    public synchronized boolean matchesContent(String message) {
        BarcodeData stored = bestBad;
        // A stored code whose message is null would throw here. A null argument simply does not
        // match.
        return (stored != null) && stored.getMessage().equals(message);
    }
}
