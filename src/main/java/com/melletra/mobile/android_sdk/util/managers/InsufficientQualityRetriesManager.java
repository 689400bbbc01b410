/*
 * Counts successive reads of one encoded message, so callers can limit retries on insufficient
 * quality. restart begins a new message, incrementRetries adds a read, and reset clears both the
 * message and the count.
 */
package com.melletra.mobile.android_sdk.util.managers;

public class InsufficientQualityRetriesManager {

    private String message = "";
    private int nbReads = 0;

    public String getMessage() {
        return message;
    }

    public int getNbReads() {
        return nbReads;
    }


    public boolean isSameMessage(String messageToCompare){
        // A null stored message, set through setMessage, never matches.
        if(this.message == null || messageToCompare == null){
            return false;
        }
        return message.equals(messageToCompare);
    }

    public void reset(){
        nbReads = 0;
        message = "";
    }

    public void restart(String encoded){
        // Starts at 1 because the read that brought the new message counts.
        nbReads = 1;
        this.message = encoded;
    }

    public void incrementRetries(){
        nbReads ++;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNbReads(int nbReads) {
        this.nbReads = nbReads;
    }
}
