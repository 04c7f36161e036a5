/*
 * Stand-in for the Valberia spirometer SDK (com.valberia.sp.code), which this build can't have:
 * see ValberiaSdk.
 */
package com.valberia.sp.code.bean;

import java.util.List;

/** What the spirometer holds. */
public class ResultData {
    private final DeviceType deviceType;
    private final PredictedValues_BEXP predictedValues;
    private final List<FVCData_BEXP> fvcDatas;

    public ResultData(DeviceType deviceType, PredictedValues_BEXP predictedValues, List<FVCData_BEXP> fvcDatas) {
        this.deviceType = deviceType;
        this.predictedValues = predictedValues;
        this.fvcDatas = fvcDatas;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public PredictedValues_BEXP getPredictedValues_BEXP() {
        return predictedValues;
    }

    public List<FVCData_BEXP> getFVCDatas_BEXP() {
        return fvcDatas;
    }
}
