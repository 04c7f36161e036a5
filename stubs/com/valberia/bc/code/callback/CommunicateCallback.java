/*
 * Stand-in for the Valberia urine analyser SDK (com.valberia.bc.code), which this build can't
 * have: see ValberiaSdk.
 */
package com.valberia.bc.code.callback;

public interface CommunicateCallback {
    /** The analyser's records as display JSON. */
    void onCommunicateDisplaySuccess(String json);

    void onCommunicateIndexSuccess(String json);

    void onCommunicateSuccess(String json);

    void onCommunicateFailed(int errorCode);

    /** The stage of the exchange: 1 connected, 5 disconnected. */
    void onCommunicateProgress(int progress);
}
