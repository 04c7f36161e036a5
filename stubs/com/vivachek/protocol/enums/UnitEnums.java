/*
 * Stand-in for the Vivachek glucose meter SDK (com.vivachek.protocol), which this build can't
 * have: see Parse.
 */
package com.vivachek.protocol.enums;

public enum UnitEnums {
    MMOL_L, MG_DL
}
