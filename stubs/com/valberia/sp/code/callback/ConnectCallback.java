/*
 * Stand-in for the Valberia spirometer SDK (com.valberia.sp.code), which this build can't have:
 * see ValberiaSdk.
 */
package com.valberia.sp.code.callback;

public interface ConnectCallback {
    /** 3 connected; 4 to 7 disconnected; others a failed connect. */
    void onConnectStatus(int status);
}
