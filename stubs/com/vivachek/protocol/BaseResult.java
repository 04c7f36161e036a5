/*
 * Stand-in for the Vivachek glucose meter SDK (com.vivachek.protocol), which this build can't
 * have: see Parse.
 */
package com.vivachek.protocol;

import com.vivachek.protocol.enums.UnitEnums;

/** A glucose value as text, in its unit. */
public class BaseResult {
    private final String value;
    private final UnitEnums unitEnum;

    public BaseResult(String value, UnitEnums unitEnum) {
        this.value = value;
        this.unitEnum = unitEnum;
    }

    public String getValue() {
        return value;
    }

    public UnitEnums getUnitEnum() {
        return unitEnum;
    }
}
