/*
 * Shows the photo feed: onCreate inflates the layout, builds a FeedHelper over the RecyclerView
 * and takes the FeedAdapter that the helper sets up. onResume then refreshes that adapter every
 * time the screen comes back. Storage-gated actions go through verifyStoragePermissions, which
 * either asks for read permission or runs the action at once. onRequestPermissionsResult resumes
 * the action by its request code: 3 picks a gallery photo, and any other value goes to the
 * helper's share action. A picked photo returns in onActivityResult and is copied into the
 * app-private file share_image.png, and the helper's dialog is dismissed in both onStop and
 * onDestroy.
 */
package com.lorrolin.socialnetwork.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.adapter.FeedAdapter;
import com.lorrolin.socialnetwork.utils.FeedHelper;
import com.lorrolin.socialnetwork.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FeedActivity extends AppCompatActivity {
    /**
     * Constants
     */
    private static final int ANIM_DURATION_TOOLBAR = 300;
    private static final int ANIM_DURATION_FAB = 400;
    public static final String ARG_REVEAL_START_LOCATION = "reveal_start_location";
    public static final String ACTION_SHOW_LOADING_ITEM = "action_show_loading_item";
    /**
     * Views
     */
    RecyclerView rvFeed;
    ProgressBar progressBar;
    CoordinatorLayout clContent;

    private FeedAdapter feedAdapter;

    LinearLayout noPhotoYet;

    private Boolean isFabOpen = false;
    private boolean pendingIntroAnimation;
    private final List<FeedAdapter.FeedItem> feedItems = new ArrayList<FeedAdapter.FeedItem>();
    private MenuItem inboxMenuItem;

    private FeedHelper helper;

    // request codes
    private static int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Request code for the gallery pick; onActivityResult copies an image only when the returned
     * request code equals this value.
     */
    private static int RESULT_LOAD_IMAGE = 1;

    /**
     * Passed as a batch to requestPermissions; onRequestPermissionsResult checks only the first
     * grant result, which matches this single entry.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };


    //catch camera exist or not
    private boolean isDeviceSupportCamera() {
        // onCreate finishes the activity when the package manager reports no camera feature.
        if (getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            //camera exists
            return true;
        } else {
            return false;
        }
    }


    private void showFeedLoadingItemDelayed() {
        // A Handler built with no looper posts to the calling thread's looper, so this runs on the
        // main thread 500 ms later. It scrolls to the top first so the loading row the adapter
        // shows is in view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rvFeed.smoothScrollToPosition(0);
                feedAdapter.showLoadingView();
            }
        }, 500);
    }


    private void startContentAnimation() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the helper first, with its request code, before the gallery branch
        // below is checked.
        helper.deleteFile(data, requestCode);
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK
                && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Asks the picked image's content URI for its DATA column, the image's file-system
            // path.
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            if (cursor == null) {
                return;
            }
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // The path stays null when the column is missing or the cursor has no rows; for
            // example, columnIndex -1 yields null and the method returns without copying.
            String picturePath = columnIndex < 0 || cursor.getCount() == 0 ? null : cursor.getString(columnIndex);
            // The cursor is closed before any file work, so it is released on every path past the
            // null check.
            cursor.close();
            if (picturePath == null) {
                return;
            }

            File file = new File(picturePath);

            // MODE_PRIVATE without append truncates, so each pick replaces the earlier copy.
            // Try-with-resources closes both streams even when the copy fails.
            try (FileOutputStream fos = openFileOutput("share_image.png", Context.MODE_PRIVATE);
                 InputStream fileIn = new FileInputStream(file)) {
                int n;
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream; each pass writes only the n bytes actually
                // read, at most 1024.
                while ((n = fileIn.read(buffer)) > 0) {
                    fos.write(buffer, 0, n);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                deleteFile("share_image.png"); // no partial copy is left for a share
            } catch (IOException e) {
                e.printStackTrace();
                // Read or write failures get the same cleanup as a missing file.
                deleteFile("share_image.png");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        rvFeed = findViewById(R.id.rvFeed);
        clContent = findViewById(R.id.content);
        noPhotoYet = findViewById(R.id.noPhotoYet);
        progressBar = findViewById(R.id.progressBar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.arrow_back_black_24));
        setSupportActionBar(toolbar);

        // The toolbar arrow runs the same back navigation as the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Utils.regUser(FeedActivity.this, null);
        helper = new FeedHelper(this, feedAdapter, rvFeed);

        // The id is -1 when the launching intent carries no "photo_id"; setupFeed receives it
        // alongside -1 and two nulls.
        int photoId = getIntent().getIntExtra("photo_id", -1);
        helper.setupFeed(-1, photoId, null, null, noPhotoYet, progressBar);
        // The field is set from the helper after setupFeed, so updateItems below and refresh in
        // onResume act on the adapter that the helper built.
        feedAdapter = helper.getFeedAdapter();



        // A fresh start marks the intro animation as pending; a recreated activity updates the
        // adapter's items with false instead.
        if (savedInstanceState == null) {
            pendingIntroAnimation = true;
        } else {
            feedAdapter.updateItems(false);
        }

        // This check runs after the feed is set up, so a device without a camera builds the screen
        // and then closes it.
        if (!isDeviceSupportCamera()) {
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The search item is kept in a field; returning true makes the menu show.
        inboxMenuItem = menu.findItem(R.id.action_search_1);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        helper.dismisDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ACTION_SHOW_LOADING_ITEM.equals(intent.getAction())) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        // Only the search item starts an activity, but every item is reported as handled by
        // returning true.
        if (itemId == R.id.action_search_1) {
            Log.d("DDD", "11111111onOptionsItemSelectedonOptionsItemSelected");
            startActivity(new Intent(this, SearchActivity.class));
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as from a cancelled request, runs nothing.
        if (requestCode == 3) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                onbtnLoadPhotoClick();
            }
        } else {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                helper.shareClick(requestCode);
            }
        }
    }

    /*
     * Opens the gallery to pick a photo
     */
    public void onbtnLoadPhotoClick() {

        // ACTION_PICK on the external images collection; the choice comes back to onActivityResult
        // under RESULT_LOAD_IMAGE.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    /**
     * TYPE serves as both the permission request code and the action selector. With permission
     * already granted, TYPE 3 opens the gallery at once. Without it, the request goes out with
     * code 3, and onRequestPermissionsResult opens the gallery after the grant.
     */
    public void verifyStoragePermissions(Activity activity, int TYPE) {
        // Check if we have read permission
        int readPermission = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);


        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            androidx.core.app.ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    TYPE
            );
        } else {
            if (TYPE == 3) {
                onbtnLoadPhotoClick();
            } else {
                helper.shareClick(TYPE);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("aaaaaaa", "rrrrrrrrrr");
        // This runs on every resume, including the first one right after onCreate.
        feedAdapter.refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed whenever the activity stops, and again in onDestroy.
        helper.dismisDialog();
    }

}
