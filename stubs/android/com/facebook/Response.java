/*
 * Stand-in for the Facebook SDK 3, not the real SDK. Its sign-in is a web dialog against
 * Facebook's servers (a sign-in service this app cannot use here), so this plain class carries
 * only the members the app calls. Sign-in succeeds at once with the profile set in
 * com.facebook.StandInProfile.current.
 */
package com.facebook;

/** The answer to a Request. */
public class Response {

    private final String rawResponse;

    Response(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    /** The JSON text received, or null when the request failed. */
    public String getRawResponse() {
        return rawResponse;
    }
}
