/*
 * Static helpers shared by several screens: they clean up a name field from the server, open share
 * choosers for a picture's content URI or a GIF's address, and resend the push registration.
 */
package com.lorrolin.socialnetwork.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.R;

import java.util.Locale;

public class Utils {

    public static String getUserName(String name) {
        // Both Java null and the text "null" map to "". Any other value, including "", comes back
        // unchanged.
        return (name == null || "null".equals(name)) ? "" : name;
    }

    public static void shareUri(Uri uri, Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving app read access to the content URI; without it, that app could not
        // open the shared picture.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.text_share)));
    }

    // a GIF is shared by its address
    public static void shareGif(Activity activity, String gifPath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, gifPath);
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.text_share)));
    }

    // sends the push token, the given one or else the stored one, with the current user and language
    public static void regUser(Activity activity, String token) {
        if (token == null) {
            token = SessionManager.getRegToken(activity);
        }
        if (token == null) {
            return;
        }
        User user = SessionManager.getCurrentUser(activity);
        // With no session user the id sent is -1. The language is Locale's ISO code, such as "en".
        Helper.sendRegistrationToServer(token, user != null ? user.id : -1, Locale.getDefault().getLanguage(), activity);
    }
}
