/*
 * Maps login outcomes to the integer codes 1, 2 and 3, read through getValue.
 */
package com.dt.ejobman.models;

public enum LoginStatusCode {
    Success(1), LoginFailed(2),UsernotExists(3);

    private final int value;

    private LoginStatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
