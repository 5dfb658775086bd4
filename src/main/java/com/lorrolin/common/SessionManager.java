/*
 * Stores the signed-in user and install-wide session values in two private SharedPreferences
 * files, one for the user and one for the session. The user file counts as signed in only while it
 * holds an "id" key, and getCurrentUser, isRegestered and clearCurrentUser all depend on that key.
 * The session file is left alone by clearCurrentUser, so the install key and the push-token values
 * survive a sign-out. Writes use apply(), so they take effect in memory at once and reach disk in
 * the background.
 */
package com.lorrolin.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SessionManager {
    private static final String PREF_USER = "lorrolin_user";
    private static final String PREF_SESSION = "lorrolin_session";

    private static SharedPreferences preferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static User getCurrentUser(Context context) {
        SharedPreferences prefs = preferences(context, PREF_USER);
        // Whether "id" is present decides sign-in, not its value: a stored id of 0 still yields a
        // user, and a cleared file yields null.
        if (!prefs.contains("id")) {
            return null;
        }
        User user = new User();
        user.id = prefs.getInt("id", 0);
        user.username = prefs.getString("username", "");
        user.name = prefs.getString("name", "");
        user.facebookID = prefs.getString("facebook_id", "");
        user.googleID = prefs.getString("google_id", "");
        user.gender = prefs.getString("gender", "");
        user.photoUrl = prefs.getString("photo_url", "");
        user.friendsList = prefs.getString("friend_list", "");
        return user;
    }

    public static void setCurrentUser(User user, Context context) {
        // Every field is written each time, so a User built with only an id overwrites the other
        // stored strings with the empty strings User starts with.
        preferences(context, PREF_USER).edit()
                .putInt("id", user.id)
                .putString("username", user.username)
                .remove("password") // the password is sent to the server only, never kept
                .putString("name", user.name)
                .putString("facebook_id", user.facebookID)
                .putString("google_id", user.googleID)
                .putString("gender", user.gender)
                .putString("photo_url", user.photoUrl)
                .putString("friend_list", user.friendsList)
                .apply();
    }

    public static void clearCurrentUser(Context context) {
        preferences(context, PREF_USER).edit().clear().apply();
    }

    public static boolean isRegestered(Context context) {
        return getCurrentUser(context) != null;
    }

    // made once per install and kept
    public static String getUserKey(Context context) {
        SharedPreferences prefs = preferences(context, PREF_SESSION);
        String key = prefs.getString("user_key", null);
        // The first call makes a random UUID and stores it. Later calls return the same string
        // until the app data is wiped.
        if (key == null) {
            key = UUID.randomUUID().toString();
            prefs.edit().putString("user_key", key).apply();
        }
        return key;
    }

    public static String getRegToken(Context context) {
        return preferences(context, PREF_SESSION).getString("reg_token", null);
    }

    public static void setRegToken(String token, Context context) {
        preferences(context, PREF_SESSION).edit().putString("reg_token", token).apply();
    }

    public static void setRegUserLang(String lang, Context context) {
        preferences(context, PREF_SESSION).edit().putString("reg_lang", lang).apply();
    }

    public static void setRegTokenWithUser(String withUser, Context context) {
        preferences(context, PREF_SESSION).edit().putString("reg_token_with_user", withUser).apply();
    }
}
