/*
 * Stand-in for the Yuwell analysis SDK (com.yuwell.analysis), which this build can't have: see
 * BPMAnalyst.
 */
package com.yuwell.analysis.data.bpm;

/** A blood pressure record in mmHg; for cuff pressure, sbp alone. */
public class BPMData {
    public int sbp;
    public int dbp;
    public int pulseRate;
}
