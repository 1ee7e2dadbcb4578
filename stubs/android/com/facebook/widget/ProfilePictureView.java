/*
 * Stand-in for the Facebook SDK 3, not the real SDK. Its sign-in is a web dialog against
 * Facebook's servers (a sign-in service this app cannot use here), so this plain class carries
 * only the members the app calls. Sign-in succeeds at once with the profile set in
 * com.facebook.StandInProfile.current.
 */
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.StandInProfile;

/**
 * Shows a Facebook user's picture. There is no picture server behind the stand-in, so it shows
 * the initials of the stand-in profile whose id it is given (blank for any other id).
 */
public class ProfilePictureView extends FrameLayout {

    private final TextView initialsView;
    private String profileId;

    public ProfilePictureView(Context context) {
        this(context, null);
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfilePictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.rgb(0x3B, 0x59, 0x98));
        initialsView = new TextView(context);
        initialsView.setGravity(Gravity.CENTER);
        initialsView.setTextColor(Color.WHITE);
        initialsView.setTextSize(24);
        addView(initialsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
        StandInProfile profile = StandInProfile.current;
        if (profileId != null && profile != null && profileId.equals(profile.id)) {
            initialsView.setText(initials(profile));
        } else {
            initialsView.setText("");
        }
    }

    private static String initials(StandInProfile profile) {
        StringBuilder out = new StringBuilder();
        if (profile.firstName != null && profile.firstName.length() > 0) {
            out.append(Character.toUpperCase(profile.firstName.charAt(0)));
        }
        if (profile.lastName != null && profile.lastName.length() > 0) {
            out.append(Character.toUpperCase(profile.lastName.charAt(0)));
        }
        if (out.length() == 0 && profile.name != null && profile.name.length() > 0) {
            out.append(Character.toUpperCase(profile.name.charAt(0)));
        }
        return out.toString();
    }
}
