/*
 * Id, title and text of a push alert posted to the screens.
 */
package com.dt.ejobman.models;

public class PushMessage {
    public int id;
    public String message;
    public String title;
}
