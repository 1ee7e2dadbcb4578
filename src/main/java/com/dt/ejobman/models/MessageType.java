package com.dt.ejobman.models;

/**
 * Kinds of MessageEvent posted on the EventBus. TrackingData matches the push "value" 1 that
 * carries booking tracking data; every other push becomes an AlertMessage.
 */
public enum MessageType {
    AlertMessage(0), TrackingData(1);

    private final int value;

    private MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
