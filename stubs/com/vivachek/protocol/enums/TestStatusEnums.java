/*
 * Stand-in for the Vivachek glucose meter SDK (com.vivachek.protocol), which this build can't
 * have: see Parse.
 */
package com.vivachek.protocol.enums;

/** The states of a test; code is the state byte of the meter's frame. */
public enum TestStatusEnums {
    STRIP_INSERTED(0x11, "strip inserted"),
    WAIT_FOR_BLOOD(0x22, "waiting for blood"),
    BLOOD_ADDED(0x33, "blood added");

    private final int code;
    private final String desc;

    TestStatusEnums(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
