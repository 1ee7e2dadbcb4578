/*
 * Maps the two device order kinds to the integer codes 7 and 8 returned by getValue.
 */
package com.dt.ejobman.models;

public enum DeviceOrderType {
    ChauffeurOrder(7), TaxiMeter(8);

    private final int value;

    private DeviceOrderType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
