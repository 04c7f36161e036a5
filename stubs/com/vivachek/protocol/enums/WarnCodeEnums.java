/*
 * Stand-in for the Vivachek glucose meter SDK (com.vivachek.protocol), which this build can't
 * have: see Parse.
 */
package com.vivachek.protocol.enums;

/** The meter's errors; type is the number after E, code the error byte of the meter's frame. */
public enum WarnCodeEnums {
    E1(0x01, 1, "add the sample after the waiting-for-blood screen"),
    E2(0x02, 2, "strip already used"),
    E3(0x03, 3, "strip does not match"),
    E4(0x04, 4, "sample not valid"),
    E5(0x05, 5, "temperature out of range"),
    E6(0x06, 6, "meter fault"),
    E7(0x07, 7, "not enough sample"),
    E8(0x08, 8, "unplug the charging cable"),
    E10(0x10, 10, "not enough sample, test again");

    private final int code;
    private final int type;
    private final String desc;

    WarnCodeEnums(int code, int type, String desc) {
        this.code = code;
        this.type = type;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
