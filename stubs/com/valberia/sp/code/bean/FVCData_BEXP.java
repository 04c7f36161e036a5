/*
 * Stand-in for the Valberia spirometer SDK (com.valberia.sp.code), which this build can't have:
 * see ValberiaSdk.
 */
package com.valberia.sp.code.bean;

/** One FVC test: its date and time, and its values, read as those of PredictedValues_BEXP are. */
public class FVCData_BEXP extends PredictedValues_BEXP {
    private final int[] dateTime;

    /** @param dateTime year, month, day, hour, minute, second */
    public FVCData_BEXP(int[] dateTime, float... values) {
        super(values);
        this.dateTime = dateTime;
    }

    public int getYear() {
        return dateTime[0];
    }

    public int getMonth() {
        return dateTime[1];
    }

    public int getDay() {
        return dateTime[2];
    }

    public int getHour() {
        return dateTime[3];
    }

    public int getMinute() {
        return dateTime[4];
    }

    public int getSecond() {
        return dateTime[5];
    }
}
