/*
 * Stand-in for the Facebook SDK 3, not the real SDK. Its sign-in is a web dialog against
 * Facebook's servers (a sign-in service this app cannot use here), so this plain class carries
 * only the members the app calls. Sign-in succeeds at once with the profile set in
 * com.facebook.StandInProfile.current.
 */
package com.facebook.model;

/** A Facebook user as a "me" request returns it. */
public interface GraphUser {

    String getId();

    String getName();

    /** A graph field by its name (e.g. "email"), or null when the profile has none. */
    Object getProperty(String propertyName);
}
