/*
 * Event object posted on the EventBus: messageType selects the kind, and the constructor used
 * decides which payload field is set.
 */
package com.dt.ejobman.models;

public class MessageEvent {
    public int messageType;
    public PushMessage pushMessage;
    public String bookingPushData;
    public boolean boolValue;

    /**
     * The alert path in the push service posts this form, with the PushMessage as payload.
     */
    public MessageEvent(int messageType, PushMessage _pushMessage) {
        this.messageType = messageType;
        this.pushMessage = _pushMessage;
    }

    /**
     * The tracking path posts this form, carrying the raw pipe-separated booking string.
     */
    public MessageEvent(int messageType, String _bookingPushData) {
        this.messageType = messageType;
        this.bookingPushData = _bookingPushData;
    }

    public MessageEvent(int messageType) {
        this.messageType = messageType;
    }

    public MessageEvent(int messageType, String stringValue, int intValue) {
        this.messageType = messageType;
    }

    public MessageEvent(int messageType, String stringValue, int intValue, double doubleValue, boolean boolValue) {
        this.messageType = messageType;
        this.boolValue = boolValue;
    }
}
