/*
 * Stand-in for the Valberia spirometer SDK (com.valberia.sp.code), which this build can't have:
 * see ValberiaSdk.
 */
package com.valberia.sp.code.bean;

public enum DeviceType {
    SP70BEXP, SP80BEXP
}
