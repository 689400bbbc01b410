/*
 * Bundles one frame's scanning context, processing status, decoded code and quality-tracking data,
 * and picks which decoded result callers should act on. All four values are set once in the
 * constructor and are read only through getters.
 */
package com.melletra.mobile.android_sdk.core;

import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ScanningContext;
import com.melletra.mobile.android_sdk.util.managers.CaptureQualityManager;

public class FrameData {
    private ScanningContext scanningContext;
    private ProcessingStatus processingStatus;
    private CodeData2D currentCodeData;
    private CaptureQualityManager.QualityProcessData qualityProcessData;

    public FrameData(ScanningContext scanningContext, ProcessingStatus processingStatus, CodeData2D currentCodeData, CaptureQualityManager.QualityProcessData qualityProcessData) {
        this.scanningContext = scanningContext;
        this.processingStatus = processingStatus;
        this.currentCodeData = currentCodeData;
        this.qualityProcessData = qualityProcessData;
    }

    public CodeData2D getRelevantCodeData() {
        if(
            scanningContext == ScanningContext.AUTH &&
            (
                (
                processingStatus == ProcessingStatus.COMPLETED &&
                currentCodeData.getState() == CodeState.OK)
                ||
                processingStatus == ProcessingStatus.BLOCKED)
        ) {
            return qualityProcessData.getCurrentBestData();
        }
        return currentCodeData;
    }

    public CodeData2D getCurrentCodeData() {
        return currentCodeData;
    }

    public ProcessingStatus getProcessingStatus() {
        return processingStatus;
    }

    public CaptureQualityManager.QualityProcessData getQualityProcessData() {
        return qualityProcessData;
    }

    public ScanningContext getScanningContext() {
        return scanningContext;
    }


}
