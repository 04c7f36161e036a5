/*
 * Stand-in for the Valberia spirometer SDK (com.valberia.sp.code), which this build can't have:
 * see ValberiaSdk.
 */
package com.valberia.sp.code.bean;

/** The predicted values: FVC, FEV1, FEV1/FVC, PEF, FEF25, FEF50, FEF75, FEF25-75, in that order. */
public class PredictedValues_BEXP {
    private final float[] values;

    public PredictedValues_BEXP(float... values) {
        this.values = values;
    }

    public float getFVC() {
        return values[0];
    }

    public float getFEV1() {
        return values[1];
    }

    public float getFEV1_FVC() {
        return values[2];
    }

    public float getPEF() {
        return values[3];
    }

    public float getFEF25() {
        return values[4];
    }

    public float getFEF50() {
        return values[5];
    }

    public float getFEF75() {
        return values[6];
    }

    public float getFEF2575() {
        return values[7];
    }
}
