/*
 * Stand-in for FastBle (com.clj.fastble), which this build can't have: see BleManager.
 */
package com.clj.fastble.exception;

/** Why a connect, subscription or write failed. */
public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{description='" + description + "'}";
    }
}
