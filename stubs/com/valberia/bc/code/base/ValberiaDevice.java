/*
 * Stand-in for the Valberia urine analyser SDK (com.valberia.bc.code), which this build can't
 * have: see ValberiaSdk.
 */
package com.valberia.bc.code.base;

/** An analyser a search found: its name, its MAC and its advertisement record. */
public class ValberiaDevice {
    private final String name;
    private final String mac;
    private final byte[] record;

    public ValberiaDevice(String name, String mac, byte[] record) {
        this.name = name;
        this.mac = mac;
        this.record = record;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public byte[] getRecord() {
        return record;
    }
}
