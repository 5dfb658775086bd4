/*
 * Lists the session user's notifications. With no stored user, it sends the visitor to
 * registration and closes itself. Otherwise it posts the user's id to the notifications endpoint
 * and turns each entry of the reply's "notifications" array into an adapter row. A "follow" entry
 * gets the started-following text. Any other type is treated as a like and also carries a photo id
 * and a picture path. The adapter is cleared when a reply arrives and refreshed after parsing, so
 * rows parsed before a malformed entry still show.
 */
package com.lorrolin.socialnetwork.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorrolin.common.AppController;
import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.adapter.NotificationAdapter;
import com.lorrolin.socialnetwork.utils.AppConfig;
import com.lorrolin.socialnetwork.utils.Helper;
import com.lorrolin.socialnetwork.utils.Utils;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// the session user's notifications: who followed them, who liked which of their photos
public class NotificationActivity extends AppCompatActivity {
    private NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final User user = SessionManager.getCurrentUser(this);
        // This check runs before setContentView, so the redirect never inflates this screen.
        // FLAG_ACTIVITY_CLEAR_TOP reuses a RegisterActivity already on the stack and drops the
        // activities above it.
        if (user == null) {
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.notification_main);
        Toolbar toolbar = findViewById(R.id.not_toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.arrow_back_black_24));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        adapter = new NotificationAdapter(this);
        ((ListView) findViewById(R.id.notListView)).setAdapter(adapter);
        showNotifications(user.id);
    }

    private void showNotifications(final int userId) {
        StringRequest request = new StringRequest(Request.Method.POST, AppConfig.URL_NOTIFICATIONS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Clearing first makes each reply replace the rows instead of adding to
                        // rows from an earlier load.
                        adapter.clearNotificationItems();
                        try {
                            JSONArray notifications = new JSONObject(response).getJSONArray("notifications");
                            for (int i = 0; i < notifications.length(); i++) {
                                JSONObject notObj = notifications.getJSONObject(i);
                                NotificationAdapter.NotificationItem item = new NotificationAdapter.NotificationItem();
                                item.itemType = notObj.getString("type");
                                item.userId = notObj.getInt("user_id");
                                // The stored photo address, the fb_id field and the size name
                                // "tiny" are passed to AppConfig.getUserPhoto, and its result is
                                // kept as the row's thumbnail path.
                                item.userPhotoPath = AppConfig.getUserPhoto(notObj.getString("user_photo_url"), notObj.getString("fb_id"), "tiny");
                                item.userName = Utils.getUserName(notObj.getString("user_name"));
                                // Utils.getUserName turns a missing name or the text "null" into
                                // "", and the username is used instead. For example, user_name
                                // "null" with username "u42" shows "u42".
                                if ("".equals(item.userName)) {
                                    item.userName = notObj.getString("username");
                                }
                                // Any type other than "follow" is read as a like, so the entry
                                // must carry photo_id, pic_name and photo_type. Otherwise getInt
                                // or getString throws JSONException and parsing stops at that
                                // entry.
                                if ("follow".equals(item.itemType)) {
                                    item.notificationText = getString(R.string.text_started_following);
                                } else {
                                    item.notificationText = getString(R.string.text_liked_photo);
                                    item.iamgeId = notObj.getInt("photo_id");
                                    item.imagePath = Helper.getPicPath(notObj.getString("pic_name"), notObj.getString("photo_type"));
                                }
                                adapter.addNotificationItem(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(NotificationActivity.this, R.string.no_server_error, Toast.LENGTH_LONG).show();
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(NotificationActivity.this, R.string.no_server_error, Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new Hashtable<String, String>();
                params.put("user_id", "" + userId);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request, "notifications_request_tag");
    }
}
