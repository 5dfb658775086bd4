/*
 * Shows one user's profile screen. It requests the profile info by POST, fills in the counts,
 * name, follow label and round avatar, and wires the follower and following links. A tab bar
 * switches the photo list between a three-column grid, a single-column list and, for the owner
 * only, a private grid. Each switch builds a new UserProfileAdapter whose load-more listener pages
 * photos from the server until a short page sets the shared stop flag. On their own profile the
 * owner can tap the avatar to pick a gallery image; it is scaled, saved to a private file and
 * handed to UploadFileAsync, which refreshes the avatar and session user when done.
 */
package com.lorrolin.socialnetwork.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.google.android.material.tabs.TabLayout;
import com.lorrolin.common.AppController;
import com.lorrolin.common.CircleTransformation;
import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.adapter.UserProfileAdapter;
import com.lorrolin.socialnetwork.utils.AppConfig;
import com.lorrolin.socialnetwork.utils.Helper;
import com.lorrolin.socialnetwork.utils.Utils;

import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every read of the profile owner comes from the ARG_PROFILE_USER_ID extra, so the intent must
 * carry it. Owner-only features are enabled by comparing that id with the session user's id.
 */
public class UserProfileActivity extends AppCompatActivity {
    private String profilePhoto;
    /**
     * Intent extra key for the profile owner's id. Every read in this class defaults to -1 when
     * the extra is absent.
     */
    public static final String ARG_PROFILE_USER_ID = "arg_profile_user_id";

    /**
     * Extra key under which the starter methods store the caller's int[] screen location.
     */
    public static final String ARG_REVEAL_START_LOCATION = "reveal_start_location";
    /**
     * Extra key set by startUserProfileByUserId. When present, setupTabs does not auto-select the
     * private tab.
     */
    public static final String ARG_TAB_ID = "arg_tab_id";

    RecyclerView rvUserProfile;

    TextView noPhotoYet;

    TabLayout tlUserProfileTabs;
    /**
     * Target size in pixels for decoding and scaling a picked avatar in onActivityResult.
     */
    public static final int IMAGE_SIZE = 150;

    /**
     * Replaced by a new adapter on every showImages call, so listeners and counts never carry over
     * between tabs.
     */
    private UserProfileAdapter userPhotosAdapter;

    private static final int USER_OPTIONS_ANIMATION_DELAY = 300;
    /**
     * Shared by both header animations so every part eases out the same way.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    ImageView ivUserProfilePhoto;

    TextView btnEditProfile;
    TextView btnFollow;

    View vUserDetails;

    View vUserStats;

    View vUserProfileRoot;

    /**
     * Position 1 tab, which shows the single-column list.
     */
    TabLayout.Tab tListLarg;
    /**
     * Position 2 tab, created only when the viewer owns the profile. Otherwise it stays null.
     */
    TabLayout.Tab tabPrivate;

    /**
     * Position 0 tab, which shows the three-column public grid.
     */
    TabLayout.Tab tListsmall;

    TextView userFullName, username, userPostsCount, userFollowersCount, userFollowingCount;

    LinearLayout userFollowersLinear, userFollowingLinear;

    /**
     * Read from a dimension resource in onCreate. Every Picasso avatar load resizes to this
     * square.
     */
    private int avatarSize;
    /**
     * Session user captured in onCreate and read again on each follow click, so a login made after
     * the screen opened is picked up.
     */
    User currentU;

    /**
     * Request code for the gallery pick. It shares the value 1 with REQUEST_EXTERNAL_STORAGE
     * without clashing, because permission results and activity results arrive through different
     * callbacks.
     */
    private static int RESULT_LOAD_IMAGE = 1;

    /**
     * First holds the picked image's file path, or null. It is then overwritten with the path of
     * the private copy that is uploaded.
     */
    String picturePath;

    /**
     * Form field names sent by uploadImage.
     */
    private String KEY_USER_ID = "user_id";
    private String KEY_USER_IMAGE = "image";
    private String KEY_IMAGE_EXTENSION = "img_ext";



    // Storage Permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Only read access is requested, because the picker just reads existing images.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Zero until getUserInfo's response sets it from post_count. A tab chosen before then builds
     * its adapter with 0, and the response rebuilds the grid with the real count when photo_id is
     * -1 or 0.
     */
    private int postCount = 0;
    /**
     * Lets anonymous listeners and callbacks pass the activity where `this` would mean the
     * listener itself.
     */
    final UserProfileActivity  outer = this;
    /**
     * Progress dialog shown during the file upload. onDestroy dismisses it if it was ever created,
     * so it does not outlive the window.
     */
    ProgressDialog loading;
    private Helper helper = new Helper();
    /**
     * Position of the last selected tab, passed into each new adapter.
     */
    int selectedTab = 0;

    /**
     * Checks if the app has permission to read device storage
     *
     * If the app does not has permission then the user will be prompted to grant permissions,
     * otherwise the photo picker is opened
     *
     * @param activity the activity requesting the permission
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have read permission
        int permission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        // When permission is already granted the picker opens right away. Otherwise the answer
        // arrives in onRequestPermissionsResult, which opens the picker only on a grant.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }else{
            onbtnLoadPhotoClick();
        }
    }

    /**
     * Makes the avatar tappable only when the session user owns this profile. Visitors get no
     * listener, so they cannot reach the picker.
     */
    private void addImageLisener(ImageView ivUserProfilePhoto){
        // A missing extra gives -1, which only matches a session user whose id is -1.
        int userID = getIntent().getIntExtra(UserProfileActivity.ARG_PROFILE_USER_ID, -1);
        // Reads the session again instead of using the field, so a login change since onCreate is
        // reflected.
        User currentU = SessionManager.getCurrentUser(this);
        if(currentU!=null&&currentU.id == userID){
            ivUserProfilePhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    verifyStoragePermissions(outer);
                }});
        }
    }
    /**
     * Each part starts shifted up by its own height and slides back with staggered delays of 0,
     * 100 and 200 ms; the stats fade in from 400 ms. Before layout, heights are 0, so the offsets
     * have no visible effect.
     */
    private void animateUserProfileHeader() {
        vUserProfileRoot.setTranslationY(-vUserProfileRoot.getHeight());
        ivUserProfilePhoto.setTranslationY(-ivUserProfilePhoto.getHeight());
        vUserDetails.setTranslationY(-vUserDetails.getHeight());
        vUserStats.setAlpha(0);

        vUserProfileRoot.animate().translationY(0).setDuration(300).setInterpolator(INTERPOLATOR);
        ivUserProfilePhoto.animate().translationY(0).setDuration(300).setStartDelay(100).setInterpolator(INTERPOLATOR);
        vUserDetails.animate().translationY(0).setDuration(300).setStartDelay(200).setInterpolator(INTERPOLATOR);
        vUserStats.animate().alpha(1).setDuration(200).setStartDelay(400).setInterpolator(INTERPOLATOR).start();
    }

    /**
     * The tab bar starts above its place and slides down once USER_OPTIONS_ANIMATION_DELAY (300
     * ms) has passed.
     */
    private void animateUserProfileOptions() {
        tlUserProfileTabs.setTranslationY(-tlUserProfileTabs.getHeight());
        tlUserProfileTabs.animate().translationY(0).setDuration(300).setStartDelay(USER_OPTIONS_ANIMATION_DELAY).setInterpolator(INTERPOLATOR);
    }

    /**
     * Sends the profile info request. The response fills the header, decides whether the grid is
     * rebuilt, sets the follow label and loads the avatar.
     */
    private void getUserInfo() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_USER_PROFILE_INFO,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final JSONObject jObj = new JSONObject(response);
                            Log.d("88888888=", "" + response);


                            // The server sets error to true for a rejected request. Its message is
                            // shown and nothing else on the screen is updated.
                            if (jObj.getBoolean("error")) {
                                Toast.makeText(outer, jObj.getString("error_msg"), Toast.LENGTH_LONG).show();
                                return;
                            }

                            final int userID = getIntent().getIntExtra(UserProfileActivity.ARG_PROFILE_USER_ID, -1);

                            // The follow-list links are wired only after a successful response, so
                            // they stay inert until the info has loaded.
                            userFollowingLinear.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Viewers who are not registered go to registration instead of
                                    // the list.
                                    if (!SessionManager.isRegestered(UserProfileActivity.this)) {
                                        Intent intent = new Intent(UserProfileActivity.this, RegisterActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        return;
                                    }
                                    // Screen origin of the link, shifted to its horizontal centre.
                                    // A link at x=100 that is 200 px wide gives x=200, while y
                                    // stays at its top edge.
                                    final int[] startingLocation = new int[2];
                                    userFollowingLinear.getLocationOnScreen(startingLocation);
                                    startingLocation[0] += userFollowingLinear.getWidth() / 2;
                                    FollowPageActivity.startUserProfileFromLocation(startingLocation, outer, userID);
                                }
                            });

                            // Same flow as the following link, but it opens the followers page.
                            userFollowersLinear.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    if (!SessionManager.isRegestered(UserProfileActivity.this)) {
                                        Intent intent = new Intent(UserProfileActivity.this, RegisterActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        return;
                                    }
                                    final int[] startingLocation = new int[2];
                                    userFollowersLinear.getLocationOnScreen(startingLocation);
                                    startingLocation[0] += userFollowersLinear.getWidth() / 2;
                                    FollowersPageActivity.startUserProfileFromLocation(startingLocation, outer, userID);
                                }
                            });


                            // These are read with getInt, so a missing or non-numeric count throws
                            // and lands in the JSONException toast.
                            userFollowersCount.setText("" + jObj.getInt("followers_count"));
                            userFollowingCount.setText("" + jObj.getInt("following_count"));
                            userPostsCount.setText("" + jObj.getInt("post_count"));

                            userFullName.setText(jObj.getString("name"));

                            // Shows the handle only when it is non-empty, longer than one
                            // character and not the literal text "null", which is what getString
                            // returns for a JSON null.
                            if (jObj.getString("username") != null && !"".equals(jObj.getString("username")) && jObj.getString("username").length() > 1 && !"null".equals(jObj.getString("username"))) {

                                String result = Utils.getUserName(jObj.getString("username"));
                                username.setText("@" + result);

                                username.setVisibility(View.VISIBLE);
                            }

                            // Stored for every later showImages call, which passes it to the
                            // adapter.
                            postCount = jObj.getInt("post_count");

                            // The grid is rebuilt with the real count only when photo_id is absent
                            // (-1) or 0. Any other value keeps whatever tab setupTabs picked.
                            if (getIntent().getIntExtra("photo_id", -1) == -1) {
                                setupUserProfileGrid(1);
                            } else {
                                if (getIntent().getIntExtra("photo_id", -1) == 0) {
                                    setupUserProfileGrid(1);
                                }
                            }
                            // Sets the label from the server's follow flag. The click handler in
                            // onCreate later reads this label to choose between follow and
                            // unfollow.
                            if (jObj.getBoolean("follow") == true) {
                                btnFollow.setText(R.string.button_following);
                            } else {
                                btnFollow.setText(R.string.button_follow);
                            }

                            helper.correctColors(btnFollow, outer);


                            // The avatar URL is derived from photo_url and fb_id at the "small"
                            // size.
                            String urlPic = AppConfig.getUserPhoto(jObj.getString("photo_url"), jObj.getString("fb_id"), "small");
                            Log.d("this.profilePhoto =", urlPic);

                            // Both memory and disk caching are bypassed, so each load fetches the
                            // current image from the network. The image is then cropped to
                            // avatarSize and made round.
                            RequestCreator creator = Picasso.with(getApplicationContext()).load(urlPic);
                            creator.memoryPolicy(MemoryPolicy.NO_CACHE);
                            creator.networkPolicy(NetworkPolicy.NO_CACHE);
                            creator.placeholder(R.drawable.img_circle_placeholder);
                            creator.resize(avatarSize, avatarSize);
                            creator.centerCrop();
                            creator.transform(new CircleTransformation());

                            creator.into(ivUserProfilePhoto, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                // If the user's image fails to load, the default avatar is loaded
                                // with the same settings. It has no callback, so a second failure
                                // just leaves the placeholder.
                                @Override
                                public void onError() {
                                    RequestCreator creator = Picasso.with(getApplicationContext()).load(AppConfig.getUrlUserDefaultPhoto("small"));
                                    creator.memoryPolicy(MemoryPolicy.NO_CACHE);
                                    creator.networkPolicy(NetworkPolicy.NO_CACHE);
                                    creator.placeholder(R.drawable.img_circle_placeholder);
                                    creator.resize(avatarSize, avatarSize);
                                    creator.centerCrop();
                                    creator.transform(new CircleTransformation());

                                    creator.into(ivUserProfilePhoto);

                                }
                            });
                            // Attaches the owner-only avatar click after each successful response.
                            addImageLisener(ivUserProfilePhoto);

                        } catch (JSONException e) {
                            // Malformed or incomplete JSON shows the generic server error, and the
                            // header keeps whatever was set before the failing field.
                            e.printStackTrace();
                            Toast.makeText(outer, R.string.no_server_error, Toast.LENGTH_LONG).show();
                        }


                        Log.d("UserProfileActivity", "=============================" + response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure only shows a toast. The header keeps its layout defaults
                // and the links stay inert.
                Toast.makeText(outer, R.string.no_server_error, Toast.LENGTH_LONG).show();
            }
        }) {

            // user_id1 is the viewer, or 0 when logged out, and user_id2 is the profile owner. The
            // server needs both to report the follow flag.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new Hashtable<String, String>();
                int userID = getIntent().getIntExtra(UserProfileActivity.ARG_PROFILE_USER_ID, -1);

                Log.d("uuuuuuuuuuuuuuuuuuu=", "" + userID);
                User currentUser = SessionManager.getCurrentUser(UserProfileActivity.this);
                params.put("user_id1", "" + (currentUser != null ? currentUser.id : 0));
                params.put("user_id2", "" + userID);
                params.put("show_png", "1");

                return params;
            }

        };
// Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "user_info_request_tag");
    }

    int tab = 0;

    /**
     * Adds grid then list, so their positions are 0 and 1. The private tab is added third, at
     * position 2, only for the owner. onTabSelected relies on these positions.
     */
    private void setupTabs(final int userID, User currentU, final int photoId) {
        tListLarg = tlUserProfileTabs.newTab();
        tListLarg.setIcon(R.drawable.ic_list_white);
        tListsmall = tlUserProfileTabs.newTab();
        tListsmall.setIcon(R.drawable.ic_grid_on_white);
        tlUserProfileTabs.addTab(tListsmall);
        tlUserProfileTabs.addTab(tListLarg);

        if (currentU != null && currentU.id == userID) {

            tabPrivate = tlUserProfileTabs.newTab();
            tabPrivate.setIcon(R.drawable.lock);
            tlUserProfileTabs.addTab(tabPrivate);
        }


        // The listener is attached after the tabs are added, so it only sees selections made
        // later.
        tlUserProfileTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                selectedTab = pos;
                // Position 0 is the public grid and 1 is the list. Position 2 is the private grid,
                // which passes is_public 0.
                if (pos == 0) {
                    setupUserProfileGrid(1);
                } else if (pos == 1) {
                    setupUserProfileList();
                }

                if (pos == 2) {
                    setupUserProfileGrid(0);
                }


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // the photo id extra also decides which tab is selected first
        if (photoId == 0) {
            // photo_id 0 selects the grid and 1 selects the list.
            tListsmall.select();
        } else if (photoId == 1) {
            tListLarg.select();
        } else if (photoId != -1) {
            // Any other photo_id besides -1 selects the private tab, but only for the owner and
            // only without an ARG_TAB_ID extra. For example, photo_id 5 on one's own profile with
            // no tab extra opens position 2.
            if (tabPrivate != null) {

                if(getIntent().getIntExtra(ARG_TAB_ID, -1)==-1)
                    tabPrivate.select();
            }
        }
    }

    /**
     * Hides the empty message and sets its text ahead of time. is_public 0 gets the private text;
     * otherwise owner and visitor get different texts. A failed first page later makes it visible.
     */
    private void correctText(int is_public) {
        noPhotoYet.setVisibility(View.GONE);
        if (is_public == 0) {
            noPhotoYet.setText(R.string.private_no_photos);
        } else {

            User currentU = SessionManager.getCurrentUser(this);
            int userID = getIntent().getIntExtra(UserProfileActivity.ARG_PROFILE_USER_ID, -1);
            if (currentU != null && currentU.id == userID) {
                noPhotoYet.setText(R.string.no_photos);
            } else {
                noPhotoYet.setText(R.string.public_profile_no_photos);
            }
        }
    }

    /**
     * is_public is 1 for the public grid and 0 for the private one. Both use three columns.
     */
    private void setupUserProfileGrid(int is_public) {
        correctText(is_public);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

        rvUserProfile.setLayoutManager(layoutManager);

        showImages(0, postCount, is_public);

    }

    /**
     * The list is always public and uses a single column.
     */
    private void setupUserProfileList() {
        correctText(1);
        Log.d("setupUserProfileList", "aaaaaaaaaaaa");
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        rvUserProfile.setLayoutManager(layoutManager);

        showImages(1, postCount, 1);
    }

    /**
     * Builds a fresh adapter for the current tab and clears the stop flag, so paging restarts from
     * the adapter's first page. The grid argument picks the cell size and is_public goes to the
     * server on every page.
     */
    private void showImages(final int grid, final int postCount, final int is_public) {
        final int userID = getIntent().getIntExtra(UserProfileActivity.ARG_PROFILE_USER_ID, -1);
        userPhotosAdapter = new UserProfileAdapter(this, rvUserProfile, postCount, userID, selectedTab);
        rvUserProfile.setAdapter(userPhotosAdapter);
        userPhotosAdapter.clear();
        stop = false;
        // Calls from setupUserProfileList pass 1 and get setCellSize. Calls from
        // setupUserProfileGrid pass 0 and get the three-per-row size.
        if (grid == 1) {
            userPhotosAdapter.setCellSize();
        } else {
            if (is_public == 0 || grid == 0) {
                userPhotosAdapter.setCellSizeToThree();
            }

        }


        if (userPhotosAdapter != null) {
            userPhotosAdapter.resetItemCount();
        }


        // Attaches the paging listener when the adapter has none. Each page request carries the
        // is_public value captured here.
        if (userPhotosAdapter.getOnLoadMoreListener() == null) {
            userPhotosAdapter.setOnLoadMoreListener(new UserProfileAdapter.OnLoadMoreListener() {
                @Override
                public void onLoadMore(final int page) {
                    // A short page seen earlier means no more photos, so no request is sent.
                    if (stop) return;
                    Log.e("haint", "Load More");
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_PROFILE_IMAGES_GET,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        userPhotosAdapter.getFeedItems();
                                        JSONObject jObj = new JSONObject(response);
                                        JSONArray feedArray = jObj.getJSONArray("photos");
                                        // A page shorter than AppConfig.RESULT_PER_PAGE is taken
                                        // as the last one. If that constant were 20 and 7 photos
                                        // arrived, stop is set and those 7 are still added.
                                        if (feedArray.length() < AppConfig.RESULT_PER_PAGE) {
                                            stop = true;
                                        }
                                        for (int i = 0; i < feedArray.length(); i++) {
                                            JSONObject feedObj = feedArray.getJSONObject(i);
                                            UserProfileAdapter.PhotoItem item = new UserProfileAdapter.PhotoItem();
                                            // The display path is built from the server's file
                                            // name and type.
                                            item.photoPath = Helper.getPicPath(feedObj.getString("pic_name"), feedObj.getString("type"));
                                            item.photoid = feedObj.getInt("id");
                                            item.userId = feedObj.getInt("user_id");

                                            userPhotosAdapter.addFeedItem(item);
                                        }
                                    } catch (Exception e) {
                                        // Any parse failure, including a missing photos array,
                                        // shows the empty message when it happens on page 1 and
                                        // hides it on later pages.
                                        if (page == 1) {

                                            noPhotoYet.setVisibility(View.VISIBLE);
                                        } else {
                                            noPhotoYet.setVisibility(View.GONE);
                                        }

                                    }

                                    // Runs after success or failure, so the adapter redraws and
                                    // its loading flag is released for the next request.
                                    userPhotosAdapter.notifyDataSetChanged();
                                    userPhotosAdapter.setLoaded();
                                    Log.d("UserProfileActivity", "=============================" + response);
                                }
                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network error only releases the loading flag, so a later scroll
                            // can retry the same page.
                            userPhotosAdapter.setLoaded();
                        }
                    }) {

                        // The owner id is read again from the intent when the body is built. The
                        // page number comes from the adapter's callback.
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new Hashtable<String, String>();
                            int userID = getIntent().getIntExtra(UserProfileActivity.ARG_PROFILE_USER_ID, -1);
                            Log.d("uuuuuuuuuuuuuuuuuuu=", "" + userID);
                            params.put("user_id", "" + userID);
                            params.put("is_public", "" + is_public);
                            params.put("page", "" + page);
                            params.put("show_png", "1");
                            return params;
                        }

                    };
// Adding request to request queue
                    AppController.getInstance().addToRequestQueue(stringRequest, "user_photos_request_tag");
                }
            });
        }

        // Runs last, after the cell size, item reset and listener are in place.
        userPhotosAdapter.init();


    }


    /**
     * Shared paging flag. showImages resets it and a short or final page sets it.
     */
    private boolean stop = false;

    /**
     * Selecting the grid tab first makes the target's selection always a change. That way
     * onTabSelected runs and rebuilds the adapter even if the target was already current.
     */
    private void slectTab(int newTab) {
        userPhotosAdapter = null;

        if (newTab == 0) {
            tListsmall.select();
        } else if (newTab == 1) {

            tListsmall.select();
            tListLarg.select();

        }
        if (newTab == 2) {
            tListsmall.select();
            tabPrivate.select();
        }
    }

    /**
     * Binds views, builds the tabs, then sends the info request. The order matters: the tab setup
     * reads postCount while it is still 0, and the response later fills in the real count.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        rvUserProfile = findViewById(R.id.rvUserProfile);

        tlUserProfileTabs = findViewById(R.id.tlUserProfileTabs);
        ivUserProfilePhoto = findViewById(R.id.ivUserProfilePhoto);

        btnEditProfile = findViewById(R.id.btnEditProfile);

        vUserDetails = findViewById(R.id.vUserDetails);

        btnFollow = findViewById(R.id.btnFollow);

        vUserStats = findViewById(R.id.vUserStats);
        vUserProfileRoot = findViewById(R.id.vUserProfileRoot);

        userFullName = findViewById(R.id.user_name);
        username = findViewById(R.id.username);
        userPostsCount = findViewById(R.id.userPostsCount);
        userFollowersCount = findViewById(R.id.userFollowersCount);
        userFollowingCount = findViewById(R.id.userFollowingCount);

        userFollowersLinear = findViewById(R.id.userFollowersLinear);
        userFollowingLinear = findViewById(R.id.userFollowingLinear);
        noPhotoYet = findViewById(R.id.noPhotoYet);

        // Opens the profile editor and finishes this screen, so returning does not show stale
        // data.
        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(UserProfileActivity.this, ActivityEditProfile.class);
                startActivity(intent);
                finish();

            }});

        Toolbar toolbar =  findViewById(R.id.toolbar1);
        toolbar.setNavigationIcon( ContextCompat.getDrawable( this, R.drawable.arrow_back_black_24 ) ) ;
        setSupportActionBar(toolbar);

        // Clears the shared isChanged flag, then sends a synthetic BACK down/up pair, so the
        // toolbar arrow goes through the normal back-key handling.
        toolbar .setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("uuuuuuuuuu", "pppppppppp");
                com.lorrolin.common.Utils.isChanged = false;
                outer .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                outer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }});


        SessionManager.getCurrentUser(getApplicationContext());
        // Computed before any Picasso call, because every avatar load resizes to it.
        avatarSize = getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size);
        currentU = SessionManager.getCurrentUser(getApplicationContext());
        final int userID = getIntent().getIntExtra(UserProfileActivity.ARG_PROFILE_USER_ID, -1);
        final int photoId = getIntent().getIntExtra("photo_id", -1);

        setupTabs(userID, currentU, photoId);
        getUserInfo();

        // Owners see the edit button and no follow button. Visitors see the follow button and the
        // visitor empty-state text.
        if (currentU != null && currentU.id == userID) {
            btnFollow.setVisibility(View.GONE);
            btnEditProfile.setVisibility(View.VISIBLE);
            noPhotoYet.setText(R.string.no_photos);
        } else {
            noPhotoYet.setText(R.string.public_profile_no_photos);
            btnEditProfile.setVisibility(View.GONE);
            btnFollow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // A logged-out visitor is sent to registration and no follow call is made.
                    currentU = SessionManager.getCurrentUser(UserProfileActivity.this);
                    if (currentU == null) {
                        Intent intent = new Intent(UserProfileActivity.this, RegisterActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        return;
                    }
                    // The current label decides the action. Only the exact follow string triggers
                    // follow; any other label, including the following string, triggers unfollow.
                    if (btnFollow.getText().equals(getString(R.string.button_follow))) {
                        helper.follow(currentU.id, userID, btnFollow, outer);
                    } else {
                        helper.unFollow(currentU.id, userID, btnFollow, outer);
                    }

                }});
        }
        getIntent().getIntExtra(ARG_TAB_ID, -1);

    }


    @Override
    protected void onDestroy() {
        // The upload dialog may still be showing if the screen closes mid-upload.
        if (loading != null) {
            loading.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Only the storage request code is handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty result array means the request was cancelled, and a denial also leaves the
            // picker closed.
            case REQUEST_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    onbtnLoadPhotoClick();
                }
                return;

        }
    }

    /**
     * Opens the system picker over external images. The choice comes back in onActivityResult with
     * RESULT_LOAD_IMAGE.
     */
    public void onbtnLoadPhotoClick() {
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    /**
     * Posts the bitmap with the session user's id and file extension behind a non-cancelable
     * dialog. On success it loads the returned photo_url as the avatar and saves it into the
     * session user. The request goes on a new Volley queue rather than the app-wide one.
     */
    private void uploadImage(final Bitmap bitmap, final String image_extension) {
        //Showing the progress dialog

        final ProgressDialog loading = ProgressDialog.show(this, getString(R.string.text_uploading), getString(R.string.text_wait), false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_IMAGE__PROFILE_UPLOAD,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        //Disimissing the progress dialog
                        loading.dismiss();
                        try {
                            final JSONObject jObj = new JSONObject(s);


                            boolean error = jObj.getBoolean("error");
                            // When the server reports an error nothing changes except that the
                            // dialog closes.
                            if(!error) {
                                final String picName = jObj.getString("photo_url");
                                RequestCreator creator = Picasso.with(getApplicationContext()).load(picName);
                                creator.placeholder(R.drawable.img_circle_placeholder);
                                creator.resize(avatarSize, avatarSize);
                                creator.centerCrop();
                                creator.transform(new CircleTransformation());
                                creator.into(ivUserProfilePhoto);
                                // Persisting the new URL keeps later screens that read the session
                                // user in sync.
                                User currentU = SessionManager.getCurrentUser(UserProfileActivity.this);
                                currentU.photoUrl = picName;
                                SessionManager.setCurrentUser(currentU, UserProfileActivity.this);



                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        Log.d("PublishActivity", "=============================" + s);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        //Dismissing the progress dialog
                        loading.dismiss();
                    }
                }) {

            // The image is encoded as a string only when Volley builds the request body.
            @Override
            protected Map<String, String> getParams() {
                //Converting Bitmap to String
                String image = com.lorrolin.common.Helper.getStringImage(bitmap);

                //Creating parameters
                Map<String, String> params = new Hashtable<String, String>();

                User currentU = SessionManager.getCurrentUser(UserProfileActivity.this);

                Log.d("PublishActivity", "uuuuuuuuuuuuuuuuuuuuu=" + currentU.id);

                //Adding parameters
                params.put(KEY_USER_ID, "" + currentU.id);

                params.put(KEY_USER_IMAGE, image);
                params.put(KEY_IMAGE_EXTENSION, image_extension);

                //returning parameters
                return params;
            }
        };

        //Creating a Request Queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);

        //Adding request to the queue
        requestQueue.add(stringRequest);
    }

    /**
     * Handles only a successful gallery pick. It resolves the file path, scales the image, writes
     * a private JPEG copy and starts its upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Asks the provider for the DATA column. A null cursor ends handling without any
            // upload.
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            if (cursor == null) {
                return;
            }
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // The path is null when the provider lacks the column or returns no rows. For example,
            // a column index of -1 gives null instead of throwing.
            picturePath = columnIndex < 0 || cursor.getCount() == 0 ? null : cursor.getString(columnIndex);
            cursor.close();
            Bitmap userImageBitmap = null;
            // With no path, the bundled default image is uploaded instead of the picked one.
            if (picturePath == null) {
                userImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_small);;
            } else {
                // Decodes from the content URI rather than the path, downsampled toward IMAGE_SIZE
                // to limit memory.
                userImageBitmap = com.lorrolin.common.Utils.decodeSampledBitmapFromUri(this,
                        data.getData(), IMAGE_SIZE, IMAGE_SIZE);
            }

            try
            {
                // Scaled down to at most IMAGE_SIZE before encoding, so the upload stays small.
                Bitmap bmp2 = com.lorrolin.common.Utils.scaleDown(userImageBitmap, IMAGE_SIZE, true);

                // Always writes the same private file name, so each pick overwrites the previous
                // copy.
                FileOutputStream    fos = openFileOutput("profile_image.jpg", Context.MODE_PRIVATE);
                // The upload is given the absolute path of the private copy, not the gallery path.
                picturePath = getFilesDir()+"/profile_image.jpg";

                byte[] jpgdata = com.lorrolin.common.Utils.bitmapToByteArray3(bmp2, "jpg");

                fos.write(jpgdata);
                fos.flush();
                fos.close();

                // Showing progress dialog
                loading = ProgressDialog.show(this, getString(R.string.text_uploading),
                        getString(R.string.text_wait), false, false);

                    // The task gets the completion callback, the private file path, the progress
                    // dialog and this activity, and it starts immediately.
                    UploadFileAsync task = new UploadFileAsync(new OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(final String uri) {

                            // The avatar reload is posted to the UI thread, because the callback
                            // may arrive on another thread and the view must be touched there.
                            outer.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The returned URI is turned into the small profile picture
                                    // path and loaded without caches, so the new image is shown
                                    // immediately.
                                    String picNamefull = Helper.getProfilePicPath(uri, "small");
                                    RequestCreator creator = Picasso.with(getApplicationContext()).load(picNamefull);
                                    creator.memoryPolicy(MemoryPolicy.NO_CACHE);
                                    creator.networkPolicy(NetworkPolicy.NO_CACHE);
                                    creator.placeholder(R.drawable.img_circle_placeholder);
                                    creator.resize(avatarSize, avatarSize);
                                    creator.centerCrop();
                                    creator.transform(new CircleTransformation());
                                    creator.into(ivUserProfilePhoto);
                                }
                            });

                            // The session update happens in the callback itself, not inside the
                            // posted Runnable.
                            User currentU = SessionManager.getCurrentUser(UserProfileActivity.this);
                            currentU.photoUrl = uri;
                            SessionManager.setCurrentUser(currentU, UserProfileActivity.this);;
                        }
                    }, picturePath, loading,this);
                    task.start();
                } catch (Exception e) {
                    // Any failure in scaling, writing the file or starting the task shows an
                    // upload error toast.
                    Toast.makeText(this, R.string.text_upload_error, Toast.LENGTH_LONG).show();
            }





        }
    }


   /**
    * Opens the profile and keeps the calling screen on the back stack.
    */
   public static void startUserProfileFromLocation(int[] startingLocation, Activity startingActivity, int user_id) {
            Intent intent = new Intent(startingActivity, UserProfileActivity.class);
            intent.putExtra(ARG_REVEAL_START_LOCATION, startingLocation);
            intent.putExtra(ARG_PROFILE_USER_ID, user_id);
            startingActivity.startActivity(intent);
    }

    /**
     * Same extras as startUserProfileFromLocation, but the calling screen is finished.
     */
    public static void startUserProfileFromLocation2(int[] startingLocation, Activity startingActivity, int user_id) {
        Intent intent = new Intent(startingActivity, UserProfileActivity.class);
        intent.putExtra(ARG_REVEAL_START_LOCATION, startingLocation);
        intent.putExtra(ARG_PROFILE_USER_ID, user_id);
        startingActivity.startActivity(intent);
        startingActivity.finish();
    }

    /**
     * Adds photo_id, which setupTabs and the info response use to pick the first tab and decide
     * whether to rebuild the grid. The caller is finished.
     */
    public static void startUserProfileFromImageActivity(int[] startingLocation, Activity startingActivity, int user_id, int photo_id) {
        Intent intent = new Intent(startingActivity, UserProfileActivity.class);
        intent.putExtra(ARG_REVEAL_START_LOCATION, startingLocation);
        intent.putExtra("photo_id", photo_id);
        intent.putExtra(ARG_PROFILE_USER_ID, user_id);
        startingActivity.startActivity(intent);
        startingActivity.finish();
    }

    /**
     * Passes no location and sets ARG_TAB_ID, which stops setupTabs from auto-selecting the
     * private tab. The caller is finished.
     */
    public static void startUserProfileByUserId(Activity startingActivity, int user_id, int fragment_Id) {
        Intent intent = new Intent(startingActivity, UserProfileActivity.class);
        intent.putExtra(ARG_PROFILE_USER_ID, user_id);
        intent.putExtra(ARG_TAB_ID, fragment_Id);


        startingActivity.startActivity(intent);
        startingActivity.finish();
    }

    /**
     * Same extras as startUserProfileFromImageActivity, but the calling screen stays open.
     */
    public static void startUserProfileFromPrivateSave(int[] startingLocation, Activity startingActivity, int user_id, int photo_id) {
            Intent intent = new Intent(startingActivity, UserProfileActivity.class);
            intent.putExtra(ARG_REVEAL_START_LOCATION, startingLocation);
            intent.putExtra("photo_id", photo_id);
            intent.putExtra(ARG_PROFILE_USER_ID, user_id);
            startingActivity.startActivity(intent);
    }


}
