/*
 * Shows a single photo by reusing the feed layout and FeedHelper with the photo id taken from the
 * "photo_id" extra. When "profile_user_id" is present, Back reopens that profile on the tab stored
 * in "profile_user_selected_tab". Without that extra, Back behaves normally. FeedHelper's dialog
 * is dismissed whenever the screen stops.
 */
package com.lorrolin.socialnetwork.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorrolin.socialnetwork.R;
import com.lorrolin.socialnetwork.utils.FeedHelper;

// one photo, from a profile's photo or a notification
public class ImageActivity extends AppCompatActivity {
    private FeedHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.arrow_back_black_24));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        helper = new FeedHelper(this, null, findViewById(R.id.rvFeed));
        // When the extra is absent, the helper receives -1 as the photo id.
        helper.setupFeed(getIntent().getIntExtra("photo_id", -1), 1, null, null,
                findViewById(R.id.noPhotoYet), findViewById(R.id.progressBar));
    }

    @Override
    public void onBackPressed() {
        int profileUserId = getIntent().getIntExtra("profile_user_id", -1);
        // -1 means no profile was given, so the normal back behaviour runs.
        if (profileUserId == -1) {
            super.onBackPressed();
            return;
        }
        // back to the profile, on the tab the photo was opened from
        UserProfileActivity.startUserProfileFromImageActivity(new int[2], this, profileUserId,
                getIntent().getIntExtra("profile_user_selected_tab", 0));
    }

    @Override
    protected void onStop() {
        super.onStop();
        helper.dismisDialog();
    }
}
