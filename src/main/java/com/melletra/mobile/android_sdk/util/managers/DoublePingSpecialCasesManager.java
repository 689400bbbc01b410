/*
 * Decides when a scanned code's server-side status is reported as a special state (blacklisted,
 * inactive or untrained), and reports it at most once between resets. Server replies come in
 * through setServerParamsAndCheck and are cached per message in dataMap. Scans come in through
 * evaluateSpecialState, which remembers the last message seen. Whichever of the two arrives second
 * for the same message reports the state, so the order of scan and reply does not matter. An AUTH
 * scan that completes or is blocked sets finished, which stops late replies from reporting; reset
 * clears the flags and current message but keeps the cached server data.
 */
package com.melletra.mobile.android_sdk.util.managers;

import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.melletra.mobile.android_sdk.def.CodeSpecialState;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ScanningContext;

import java.util.HashMap;
import java.util.Map;

public class DoublePingSpecialCasesManager {
    /**
     * Set once either public method returns a special state; no further state is reported until
     * reset.
     */
    private boolean alreadyEvaluated;
    private String currentMessage;
    /**
     * Read only by setServerParamsAndCheck, so it silences late server replies but not scans.
     */
    private boolean finished;
    private Map<String,CodeServerData> dataMap = new HashMap<>();

    /**
     * Activation 2 wins over any training value; activation values other than 0 and 2 fall through
     * to the training check. For example, activation 1 with training 1 gives UNTRAINED, and
     * activation 1 with training 2 gives NONE.
     */
    private CodeSpecialState checkSpecialStates(CodeServerData codeServerData){
        // activation: 1 = activated, 2 = blacklisted, 0 = not activated; training: 2 = trained
        if(codeServerData.activationStatus!= 1){
            if(codeServerData.activationStatus == 2){
               return CodeSpecialState.BLACKLISTED;
            }else if(codeServerData.activationStatus == 0){
               return CodeSpecialState.INACTIVE;
            }
        }
        if(codeServerData.trainingStatus != 2){
           return CodeSpecialState.UNTRAINED;
        }
        return CodeSpecialState.NONE;
    }

    private boolean isSameMessage(String message){
        // Two nulls do not count as the same message, so a null message never matches.
        if(currentMessage == null || message == null){
            return false;
        }else{
            return currentMessage.equals(message);
        }
    }

    private void setCurrentMessage(String message){
        // A null message leaves the previous current message in place.
        if(!isSameMessage(message) && message != null){
            currentMessage = message;
        }
    }


    public CodeSpecialState evaluateSpecialState(ScanningContext context, CodeData2D codeData2D, ProcessingStatus status){
        CodeState state = codeData2D.getState();
        if(state == CodeState.UNREADABLE || state == CodeState.NOT_PROPRIETARY){
            return CodeSpecialState.NONE;
        }else{
            if(context == ScanningContext.AUTH && (status == ProcessingStatus.COMPLETED || status == ProcessingStatus.BLOCKED)){
                finished = true;
                return CodeSpecialState.NONE;
            }else{
                String codeMessage = codeData2D.getMessage();
                // A repeated scan of the current message returns NONE without looking at dataMap;
                // only a change of message is evaluated again.
                if(!isSameMessage(codeMessage)){
                    setCurrentMessage(codeMessage);
                    CodeServerData data = dataMap.get(codeMessage);
                    // When no server reply is cached yet, this returns NONE now.
                    // setServerParamsAndCheck reports the state later, because currentMessage
                    // already matches.
                    if(data != null){
                        CodeSpecialState specialState = checkSpecialStates(data);
                        if(specialState!= CodeSpecialState.NONE && !alreadyEvaluated){
                            alreadyEvaluated = true;
                            return specialState;
                        }else{
                            return CodeSpecialState.NONE;
                        }
                    }

                }

            }
        }
        return CodeSpecialState.NONE;
    }

    public void reset(){
        currentMessage = null;
        alreadyEvaluated = false;
        finished = false;
    }


    public CodeSpecialState setServerParamsAndCheck(String message, int activationStatus, int trainingStatus){
        if(message == null){
            return CodeSpecialState.NONE;
        }else {
            CodeServerData codeServerData = dataMap.get(message);
            if(codeServerData != null){
                codeServerData.setActivationStatus(activationStatus);
                codeServerData.setTrainingStatus(trainingStatus);
            }
            else {
                codeServerData = new CodeServerData(activationStatus, trainingStatus);
            }
            // Caches the data under the message, so a later scan of that message finds it.
            dataMap.put(message, codeServerData);
            CodeSpecialState specialState = checkSpecialStates(codeServerData);
            // Reports only for the message currently being scanned, and only before an AUTH scan
            // has finished.
            if(isSameMessage(message) && specialState != CodeSpecialState.NONE && !finished){
                if(!alreadyEvaluated) {
                    alreadyEvaluated = true;
                    return specialState;
                }else{
                    return CodeSpecialState.NONE;
                }
            }else {
                return CodeSpecialState.NONE;
            }
        }
    }




    public static class CodeServerData{
        private int activationStatus;
        private int trainingStatus;

        public CodeServerData(int activationStatus, int trainingStatus) {
            this.activationStatus = activationStatus;
            this.trainingStatus = trainingStatus;
        }

        void setActivationStatus(int activationStatus) {
            this.activationStatus = activationStatus;
        }

        void setTrainingStatus(int trainingStatus) {
            this.trainingStatus = trainingStatus;
        }
    }

}
