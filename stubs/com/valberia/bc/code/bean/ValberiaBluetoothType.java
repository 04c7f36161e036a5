/*
 * Stand-in for the Valberia urine analyser SDK (com.valberia.bc.code), which this build can't
 * have: see ValberiaSdk.
 */
package com.valberia.bc.code.bean;

public enum ValberiaBluetoothType {
    TYPE_FF
}
