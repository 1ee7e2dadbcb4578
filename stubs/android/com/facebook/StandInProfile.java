/*
 * Stand-in for the Facebook SDK 3, not the real SDK. Its sign-in is a web dialog against
 * Facebook's servers (a sign-in service this app cannot use here), so this plain class carries
 * only the members the app calls. Sign-in succeeds at once with the profile set in
 * com.facebook.StandInProfile.current.
 */
package com.facebook;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Facebook profile the stand-in signs in as. A test or host may replace {@link #current}
 * before the sign-in (set it to null to make the sign-in fail as a cancelled one would). Fields
 * may be null; a null field is left out of the "me" answer.
 */
public final class StandInProfile {

    /** The default profile: a sample user. */
    public static final StandInProfile SAMPLE = new StandInProfile("100000000000001", "Sam Sample",
            "Sam", "Sample", "sam.sample@example.com");

    /** The profile the next sign-in and "me" request answer with. */
    public static volatile StandInProfile current = SAMPLE;

    public final String id;
    public final String name;
    public final String firstName;
    public final String lastName;
    public final String email;

    public StandInProfile(String id, String name, String firstName, String lastName, String email) {
        this.id = id;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    /** The profile as the graph fields a "me" request returns. */
    Map<String, Object> toGraphFields() {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        putIfSet(fields, "id", id);
        putIfSet(fields, "name", name);
        putIfSet(fields, "first_name", firstName);
        putIfSet(fields, "last_name", lastName);
        putIfSet(fields, "email", email);
        return fields;
    }

    GraphUser toGraphUser() {
        final Map<String, Object> fields = toGraphFields();
        return new GraphUser() {
            @Override
            public String getId() {
                return (String) fields.get("id");
            }

            @Override
            public String getName() {
                return (String) fields.get("name");
            }

            @Override
            public Object getProperty(String propertyName) {
                return fields.get(propertyName);
            }

            @Override
            public String toString() {
                return "GraphUser" + fields;
            }
        };
    }

    /** The JSON text a "me" request receives for this profile. */
    String toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> field : toGraphFields().entrySet()) {
                json.put(field.getKey(), field.getValue());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private static void putIfSet(Map<String, Object> fields, String key, String value) {
        if (value != null) {
            fields.put(key, value);
        }
    }
}
