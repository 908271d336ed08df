/*
 * Holds a Google account's profile. Each field is filled in through its own setter, but only the
 * user id can be read back through a getter. toString prints every field, email and photo URL
 * included, in one line for logs.
 */
package com.pridalio.android.gamebase.auth.google;

import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;

/**
 * The Google account's profile.
 */
public class GoogleAuthProviderProfile extends AuthProviderProfile {
    private String userId;
    private String displayName;
    private String givenName;
    private String familyName;
    private String email;
    private String photoUrl;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    @Override
    public String toString() {
        // Unset fields print as the text null, because string concatenation turns a null reference
        // into that word.
        return "GoogleAuthProviderProfile{userId=" + userId + ", displayName=" + displayName
                + ", givenName=" + givenName + ", familyName=" + familyName + ", email=" + email
                + ", photoUrl=" + photoUrl + "}";
    }
}
