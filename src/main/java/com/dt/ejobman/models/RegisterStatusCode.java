/*
 * Maps registration failures to the integer codes 1, 2 and 3, read through getValue.
 */
package com.dt.ejobman.models;

public enum RegisterStatusCode {
    UserNameExist(1), MobileNoExist(2),RegistrationFailed(3);

    private final int value;

    private RegisterStatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
