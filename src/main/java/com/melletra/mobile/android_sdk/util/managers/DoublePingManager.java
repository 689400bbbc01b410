package com.melletra.mobile.android_sdk.util.managers;

import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;
import com.melletra.mobile.android_sdk.def.CodeData;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class to handle encoded parameters, blur Threshold etc.
 */

public class DoublePingManager {
    // A Map of known Codes and their params (not read from QR):
    private Map<String, CodeData> dataMap = new HashMap<>();

    // The currently used CodeData
    private String currentMessage;
    /**
     * The parameters for currentMessage. They are the same object that is stored in dataMap, so
     * updates made through the map are visible here too.
     */
    private CodeData currentParams;

    public DoublePingManager() {
    }

    /**
     * Checks whether the given message is the current message.
     *
     * @param message the encoded message
     * @return whether or not this message is same as the last message processed.
     */
    public boolean isSameMessage(String message) {
        // A null on either side never counts as the same message.
        return currentMessage != null && (message != null && currentMessage.equals(message));
    }

    public void reset() {
        currentMessage = null;
        currentParams = null;
    }

    /**
     * Sets new current message
     *
     * @param message      the message that we are looking after.
     * @param encodedParam default set of params we shall use:
     */
    public void setCurrentMessage(String message, EncodedParams encodedParam) {
        // Repeating the same message or passing null leaves the state unchanged. A message seen
        // before reuses its cached CodeData, including any server settings.
        if (!isSameMessage(message) && message != null) {
            currentMessage = message;
            CodeData retrievedData = dataMap.get(message);
            if (retrievedData != null) {
                currentParams = retrievedData;
            } else {
                // A new entry has server settings set to false and a bias of 0. The third flag
                // records whether any encoded parameters were supplied.
                CodeData data = new CodeData(message, encodedParam, encodedParam != null, false, 0);
                currentParams = data;
                dataMap.put(message, data);
            }
        }
    }

    /**
     * Updates all the information about a specific code
     *
     * @param message   Content of the QR code.
     * @param params    Param Settings as returned by server for specific Codes
     * @param blurBias  Bias value to be added to effective blur Threshold
     */
    public void setServerParams(String message, @NotNull EncodedParams params, int blurBias) {
        CodeData updateData;
        // For a message that is not current, only the map is updated, and currentParams stays
        // unchanged.
        if (!isSameMessage(message) && message != null) {
            updateData = dataMap.get(message);
            if (updateData != null) {
                updateData.setHasServerSettings(true);
                updateData.setBlurThresholdBias(blurBias);
                updateData.setEncodedParams(params);
            } else {
                updateData = new CodeData(message, params, true, true, blurBias);
            }
            dataMap.put(message, updateData);
        } else if (message != null) {
            // When the message is current, setCurrentMessage has already put its entry in the map.
            // The entry is updated in place, and currentParams points at it again.
            updateData = dataMap.get(message);
            updateData.setHasServerSettings(true);
            updateData.setBlurThresholdBias(blurBias);
            updateData.setEncodedParams(params);
            dataMap.put(message, updateData);
            currentParams = updateData;
        }
    }

    public CodeData getCodeData(String message) {
        return dataMap.get(message);
    }

    public String getCurrentMessage() {
        return currentMessage;
    }

    public CodeData getCurrentParams() {
        return currentParams;
    }
}
