/*
 * Wraps the app's Volley network calls for registering a user, posting a push token, and following
 * or unfollowing another user, and also builds image URLs and logs the user out. Each request
 * method builds a StringRequest whose getParams supplies the POST form. It queues the request on
 * AppController's shared queue under a tag and handles the JSON reply in listeners that run later.
 * Registration shares one static progress dialog between registerUser, showDialog and hideDialog.
 * Follow and unfollow share a per-instance flag that blocks a second request until the first one
 * answers.
 */
package com.lorrolin.socialnetwork.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorrolin.common.AppConfig;
import com.lorrolin.common.AppController;
import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.R;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    /**
     * Sent as the action form value and compared in the reply handler to pick the button label;
     * ACTION_UN_FOLLOW plays the same part for the other label.
     */
    public final static String ACTION_FOLLOW = "follow";
    public final static String ACTION_UN_FOLLOW = "unfollow";
    private static final String TAG = Helper.class.getSimpleName();
    /**
     * Shared by every registerUser call: it is created there, shown before the request is queued,
     * and dismissed and set to null by hideDialog when either listener runs.
     */
    private static ProgressDialog pDialog;
    /**
     * Held per instance. It is set once a follow request is queued and cleared in both listeners,
     * so clicks in between are ignored instead of sending duplicate requests.
     */
    private boolean isRequested = false;
    /**
     * Registering new user
     */
    public static void registerUser(FirebaseAnalytics mFirebaseAnalytics,
                                    final User user, final Context context,
                                    final MyCallBackInterface callback) {

        // Posts the user's details to the register URL. On success the server's new user id goes
        // to callback.onDoComplete; on failure a toast is shown and a Firebase event is logged.
        // The context must be able to host a dialog, because the progress dialog is shown on it.
        pDialog = new ProgressDialog(context);
        pDialog.setCancelable(false);
        pDialog.setMessage(context.getString(R.string.text_registering));
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_REGISTER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Register Response: " + response.toString());
                hideDialog();

                try {
                    // The reply must be JSON with a boolean error key; a missing key or a non-JSON
                    // body throws JSONException and lands in the catch below.
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");
                    Log.d(TAG, "Register Response status: " + error);

                    // Check for error node in json
                    if (!error) {
                        Log.d(TAG, "Register Response status: " + "1");
                        // Reached only when error is false. An id missing from the reply throws
                        // here, so the callback is skipped and the generic server-error toast
                        // shows instead.
                        int newUserId = jObj.getInt("id");
                        Log.d(TAG, "Register Response status: " + "2");
                        callback.onDoComplete(newUserId);


                    } else {

                        // Error occurred in registration. Get the error
                        // message
                        String errorMsg = jObj.getString("error_msg");
                        Bundle params = new Bundle();
                        params.putString("Message", errorMsg);
                        // Logs the server's message under the event name errorMsg before showing
                        // the same text as a long toast.
                        mFirebaseAnalytics.logEvent("errorMsg", params);
                        Toast.makeText(context,
                                errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Bundle params = new Bundle();
                    params.putString("Message", e.getMessage());
                    mFirebaseAnalytics.logEvent("JSONException", params);
                    Toast.makeText(context, R.string.no_server_error, Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and non-success HTTP statuses arrive here. The non-cancelable
                // dialog is dismissed on this path too, so it does not stay on screen after a
                // failed request.
                Log.e(TAG, "Registration Error: " + error.getMessage());
                Bundle params = new Bundle();
                params.putString("Message", error.getMessage());
                mFirebaseAnalytics.logEvent("onErrorResponse", params);
                hideDialog();
                Toast.makeText(context, R.string.no_server_error, Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the session token and key
                // are read at send time rather than when registerUser was called.
                Map<String, String> params = new HashMap<>();
                params.put("username", user.username);
                params.put("password", user.password);
                params.put("facebook_id", user.facebookID);
                params.put("google_id", user.googleID);
                params.put("gender", user.gender);
                params.put("photo_url", user.photoUrl);
                params.put("friend_list", user.friendsList);
                // A missing registration token or user key is sent as an empty string rather than
                // left out, so both keys are always present in the form.
                if (SessionManager.getRegToken(context) != null) {
                    params.put("token", SessionManager.getRegToken(context));
                } else {
                    params.put("token", "");
                }
                if (SessionManager.getUserKey(context) != null) {
                    params.put("key", SessionManager.getUserKey(context));
                } else {
                    params.put("key", "");
                }

                return params;

            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "register_request_tag");
    }

    /**
     * Posts a Firebase token with the user id and language to the token URL from this package's
     * AppConfig, not the imported common one. The token and language are saved in SessionManager
     * only after the server answers; errors are just logged, and nothing is saved then.
     */
    public static void sendRegistrationToServer(final String token,
                                                final int user_id,
                                                final String lang,
                                                final Context activity) {
        Log.e(TAG, "sendRegistrationToServer: " + token);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                com.lorrolin.socialnetwork.utils.AppConfig.URL_TOKEN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                SessionManager.setRegToken(token, activity);
                SessionManager.setRegUserLang(lang, activity);

                //the same token with new user_id
                if (user_id != -1) {
                    // Marks the stored token as tied to a user with the flag value "1". A user_id
                    // of -1 means no user, so in that case the flag is left as it was.
                    SessionManager.setRegTokenWithUser("1", activity);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                params.put("user_key", SessionManager.getUserKey(activity));
                params.put("firebase_token", token);
                // The id is sent as text, so -1 goes out as "-1".
                params.put("user_id", "" + user_id);
                params.put("lang", lang);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "token_request_tag");
    }

    /**
     * Turns a stored image name into a URL. Values starting with http are returned as is; others
     * get HOST prefixed and _android plus the extension appended, using jpg when ext is null. For
     * example, "img/42" with a null ext gives HOST + "img/42_android.jpg", and a null original
     * gives null.
     */
    public static String getPicPath(String original, String ext) {
        if (ext == null) {
            ext = "jpg";
        }

        if (original != null) {
            if (original.startsWith("http")) {
                return original;
            } else {
                return AppConfig.HOST + original + "_android." + ext;
            }
        } else {
            return null;
        }
    }

    /**
     * Uses the same rule as getPicPath but always appends _original.gif, so "a/7" becomes HOST +
     * "a/7_original.gif".
     */
    public static String getGifPath(String original) {
        if (original != null) {
            if (original.startsWith("http")) {
                return original;
            } else {
                return AppConfig.HOST + original + "_original.gif";
            }
        } else {
            return null;
        }
    }

    /**
     * Here ext is placed before a fixed .jpg rather than used as the extension: "p/3" with ext
     * "small" gives HOST + "p/3_small.jpg".
     */
    public static String getProfilePicPath(String original, String ext) {
        if (original != null) {
            if (original.startsWith("http")) {
                return original;
            } else {
                return AppConfig.HOST + original + "_" + ext + ".jpg";
            }
        } else {
            return null;
        }
    }

    /**
     * A second entry point that does exactly what logout does.
     */
    public static void logoutUser(Activity activity) {
        logout(activity);
    }

    public static void logout(Activity activity) {
        // Clears the stored user first, then finishes the activity and starts it again with the
        // intent that launched it, so the activity reloads without a signed-in user.
        SessionManager.clearCurrentUser(activity);

        activity.finish();
        activity.startActivity(activity.getIntent());

    }


    // show or hide progress dialog
    private static void showDialog() {
        // Guards against showing the dialog twice. pDialog must already be set by registerUser,
        // because this method does not create it.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    /**
     * Called once by whichever registerUser listener runs. Because the reference is dropped
     * afterwards, a further show or hide needs registerUser to set pDialog again.
     */
    private static void hideDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
        pDialog = null; // the dialog holds the activity
    }

    /**
     * Posts both user ids and the action to the follow URL, but only when this instance has no
     * request in flight. When the reply's error is false, the label switches to following or
     * follow and correctColors restyles it; a JSON error leaves the label unchanged. In every case
     * the flag is cleared afterwards.
     */
    private void followAction(final int userId1, final int userId2,
                              final String action, final View btnFollow, final Activity activity) {
        if (!isRequested) {
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    AppConfig.URL_USER_FOLLOW_UNFOLLOW, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        boolean error = jObj.getBoolean("error");
                        if (!error) {
                            Log.d("UserProfileActivity", "=============================UU3=" + userId1);
                            Log.d("UserProfileActivity", "=============================" + action);
                            if (ACTION_FOLLOW.equals(action)) {
                                // Button extends TextView, so buttons take this first branch.
                                if (btnFollow instanceof TextView) {
                                    ((TextView) btnFollow).setText(R.string.button_following);
                                } else if (btnFollow instanceof Button) {
                                    ((Button) btnFollow).setText(R.string.button_following);
                                }
                            } else if (ACTION_UN_FOLLOW.equals(action)) {
                                if (btnFollow instanceof TextView) {
                                    ((TextView) btnFollow).setText(R.string.button_follow);
                                }
                                if (btnFollow instanceof Button) {
                                    ((Button) btnFollow).setText(R.string.button_follow);
                                }
                            }

                            // btnFollow must be a TextView or a subclass such as Button, or this
                            // cast throws ClassCastException. correctColors then picks colours
                            // from the label just set.
                            correctColors((TextView) btnFollow, activity);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d("UserProfileActivity", "=============================" + response);

                    // Cleared after the try block, so a malformed reply still unblocks the next
                    // click.
                    isRequested = false;

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    isRequested = false;
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    // Adding parameters
                    Map<String, String> params = new Hashtable<String, String>();
                    params.put("user_id1", "" + userId1);
                    params.put("user_id2", "" + userId2);
                    Log.d("UserProfileActivity", "=============================UU1=" + userId1);
                    Log.d("UserProfileActivity", "=============================UU2=" + userId2);

                    params.put("action", action);

                    Log.d("UserProfileActivity", "=============================2=" + action);

                    return params;

                }
            };


            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, "follow_button_click_request_tag");
            // Set right after queuing. Volley delivers replies later on the main thread, so the
            // flag is already set before any reply can clear it.
            isRequested = true;
        }
    }

    /**
     * Chooses the style from the current label. Any text other than the follow string, such as the
     * following label, gets the pressed background and white text; the follow string gets the
     * btn_following drawable and black text.
     */
    public void correctColors(TextView btn, Activity activity) {
        String color;
        if (!btn.getText().equals(activity.getString(R.string.button_follow))) {
            btn.setBackgroundResource(R.color.btn_send_pressed);
            color = "#ffffff";
        } else {
            btn.setBackgroundResource(R.drawable.btn_following);
            color = "#000000";
        }
        btn.setTextColor(Color.parseColor(color));
    }

    /**
     * Both public entry points only fix the action string. The isRequested check in followAction
     * covers both, so a follow and an unfollow cannot overlap on the same Helper.
     */
    public void follow(int userId1, int userId2, View btnFollow, Activity activity) {
        followAction(userId1, userId2, ACTION_FOLLOW, btnFollow, activity);
    }

    public void unFollow(int userId1, int userId2, View btnFollow, Activity activity) {
        followAction(userId1, userId2, ACTION_UN_FOLLOW, btnFollow, activity);
    }

}
