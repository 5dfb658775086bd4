/*
 * Lists the followers of one profile. The flow matches the follow page, but the request goes to
 * the followers endpoint and the items go into a FollowersPageAdapter. onCreate turns away
 * unregistered sessions to RegisterActivity; otherwise it sets up the toolbar and list and passes
 * the intent's user id to showFollow. showFollow posts the logged-in and profiled ids. Its
 * listener rebuilds the adapter from the "follow" array of the response and notifies the list.
 * startUserProfileFromLocation lets other screens open this page for a given user.
 */
package com.lorrolin.socialnetwork.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.lorrolin.common.AppController;
import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.adapter.FollowersPageAdapter;
import com.lorrolin.socialnetwork.adapter.NotificationAdapter;
import com.lorrolin.socialnetwork.utils.AppConfig;
import com.lorrolin.socialnetwork.utils.Helper;
import com.lorrolin.socialnetwork.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowersPageActivity extends AppCompatActivity {


    public static final String ARG_REVEAL_START_LOCATION = "reveal_start_location";
    /**
     * Intent extra holding the profiled user's id, read in onCreate and posted as current_user_id.
     */
    public static final String ARG_PROFILE_USER_ID = "arg_profile_user_id";

    private ListView listView;
    private FollowersPageAdapter adapter;
    private ArrayList<NotificationAdapter.NotificationItem> listViewItems;


    /**
     * Loads the followers list of the given user into the list view
     */

    private void showFollow(final int userId) {

        // Volley delivers both listeners on the main thread, so the adapter and toasts are used
        // directly.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_USER_FOLLOWERS_INFO, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("aaa", "sssssssssssssssss=: " + response);
                // Clearing first makes each response replace the current list.
                adapter.clearFollowItems();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The followers response uses the same "follow" key; if the key is missing,
                    // getJSONArray throws into the catch below.
                    JSONArray feedArray = jObj.getJSONArray("follow");
                    Log.d("aaa", "yy=" + feedArray.length());
                    for (int i = 0; i < feedArray.length(); i++) {
                        Log.d("aaa", "123456789");
                        JSONObject feedObj = feedArray.getJSONObject(i);

                        FollowersPageAdapter.FollowItem followItem = new FollowersPageAdapter.FollowItem();

                        followItem.userId = feedObj.getInt("user_id");




                        String fbId = feedObj.getString("fb_id");
                        String imgUrl = feedObj.getString("user_photo_url");
                        // The photo URL comes from AppConfig.getUserPhoto, given the stored URL,
                        // fb_id and size "tiny".
                        imgUrl = AppConfig.getUserPhoto(imgUrl, fbId, "tiny");
                        followItem.userPhotoPath = imgUrl;

                        followItem.userName = feedObj.getString("user_name");
                        followItem.userName = Utils.getUserName(followItem.userName);
                        // An empty result from Utils.getUserName falls back to the username field,
                        // which is then normalized the same way.
                        if ("".equals(followItem.userName)) {
                            followItem.userName = feedObj.getString("username");
                        }
                        followItem.userName = Utils.getUserName(followItem.userName);

                        // is_follow is kept as the raw int sent by the server.
                        followItem.isFollow = feedObj.getInt("is_follow");

                        adapter.addFollowItem(followItem);
                        Log.d("aaa", "123456789");

                    }
                } catch (Exception e) {
                    // A parse failure shows the toast; entries parsed before it remain in the
                    // adapter.
                    Toast.makeText(FollowersPageActivity.this, R.string.no_server_error, Toast.LENGTH_LONG).show();

                }
                // Runs on both full and partial parses, so the list always shows what was added.
                adapter.notifyDataSetChanged();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only shows the toast; the list keeps its earlier items.
                Toast.makeText(FollowersPageActivity.this, R.string.no_server_error, Toast.LENGTH_LONG).show();
            }
        }) {
            /**
             * Request POST parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                // All values come from string concatenation and are never null, as Hashtable
                // requires.
                Map<String, String> params = new Hashtable<String, String>();

                User user = SessionManager.getCurrentUser(FollowersPageActivity.this);
                // Stays 0 when the session holds no current user.
                int loginedUserId = 0;
                if (user != null) {
                    loginedUserId = user.id;

                }
                params.put("logined_user_id", "" + loginedUserId);
                params.put("current_user_id", "" + userId);
                Log.d("aaa", "logined_user_id=" + loginedUserId);
                Log.d("aaa", "current_user_id=" + userId);


                // Each request asks for action ALL.
                params.put("action", "ALL");

                return params;
            }
        };



        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "followers_list_request_tag");
    }

    /**
     * Stores the reveal location and user id; onCreate reads only the user id.
     */
    public static void startUserProfileFromLocation(int[] startingLocation, Activity startingActivity, int userId) {
        Intent intent = new Intent(startingActivity, FollowersPageActivity.class);
        intent.putExtra(ARG_REVEAL_START_LOCATION, startingLocation);
        intent.putExtra(ARG_PROFILE_USER_ID, userId);
        startingActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // An unregistered session is logged out and checked again. If it is still unregistered,
        // the method starts RegisterActivity with CLEAR_TOP and returns before setContentView.
        if (!SessionManager.isRegestered(this)) {
            Helper.logoutUser(this);
        }
        if (!SessionManager.isRegestered(this)) {
            Intent i = new Intent(this, RegisterActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(i);
            return;
        }





        // Shares the notification layout and its list and toolbar ids.
        setContentView(R.layout.notification_main);
        listView = findViewById(R.id.notListView);


        Toolbar toolbar = findViewById(R.id.not_toolbar);
        toolbar.setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.arrow_back_black_24));
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("uuuuuuuuuu", "pppppppppp");
                // The back-key down/up pair makes the toolbar arrow behave like the back key.
                FollowersPageActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                FollowersPageActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

            }
        });


        // init list
        adapter = new FollowersPageAdapter(this);
        listView.setAdapter(adapter);

        // Defaults to -1 without the extra, and that value is still posted.
        int userId = getIntent().getIntExtra(ARG_PROFILE_USER_ID, -1);
        showFollow(userId);

    }

}
