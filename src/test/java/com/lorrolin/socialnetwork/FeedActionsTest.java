/*
 * Drives the feed rows and the single-photo screen against the stub server. Tests sign in by
 * writing a session user directly, then check both what the screen shows and what the server
 * recorded. openFeed starts the stub, builds a fresh FeedActivity and waits for at least two
 * attached rows, so rows 0 and 1 can be read by position. more clicks a row's menu button and
 * returns the newest dialog. photo asks the stub for one photo's feed entry so its stored likes
 * can be read. Every check polls with Stub.until because Volley replies arrive asynchronously.
 */
package com.lorrolin.socialnetwork;

import static com.lorrolin.socialnetwork.FeedActivityTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrolin.common.AppConfig;
import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.activity.FeedActivity;
import com.lorrolin.socialnetwork.activity.ImageActivity;
import com.lorrolin.socialnetwork.activity.RegisterActivity;
import com.lorrolin.socialnetwork.activity.UserProfileActivity;
import com.lorrolin.socialnetwork.adapter.FeedAdapter;
import com.lorrolin.stubs.LorroLinServer;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The feed rows (newest public first: 36 anna's, 34 ben's, 33, 32, 31, 30 a GIF) and the single photo. */
@RunWith(RobolectricTestRunner.class)
public class FeedActionsTest {
    private LorroLinServer server;
    private FeedActivity activity;
    private RecyclerView feed;

    /**
     * Only the id is set, so the other stored fields are written as the empty strings a new User
     * starts with.
     */
    static void signIn(int userId) {
        User user = new User();
        user.id = userId;
        SessionManager.setCurrentUser(user, RuntimeEnvironment.getApplication());
    }

    private void openFeed(int userId) throws Exception {
        server = Stub.server();
        // A userId of 0 means signed out: no session is written, so the feed opens for a visitor.
        if (userId != 0) {
            signIn(userId);
        }
        activity = Robolectric.buildActivity(FeedActivity.class).setup().get();
        feed = activity.findViewById(R.id.rvFeed);
        // The wait requires more than one child so that rows 0 and 1, which the tests address by
        // position, are both attached.
        Stub.until(() -> feed.getChildCount() > 1);
    }

    /**
     * The position counts the RecyclerView's attached children, not adapter items, so it matches
     * the adapter position only while the list is scrolled to the top.
     */
    private View row(int position, int id) {
        return feed.getChildAt(position).findViewById(id);
    }

    // opens a row's "more" menu and returns the menu
    private AlertDialog more(int position) {
        row(position, R.id.btnMore).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private JSONObject photo(int id) throws Exception {
        return server.answer("photo/feed", Map.of("photo_id", "" + id));
    }

    @Test
    public void likeAndUnlikeChangeTheHeartTheCounterAndTheServer() throws Exception {
        openFeed(3);
        ImageButton like = (ImageButton) row(1, R.id.btnLike);
        like.performClick();
        Stub.until(() -> "1".equals(rowText(feed, 1, R.id.tsLikesCounter)));
        assertEquals(R.drawable.ic_heart_red, shadowOf(like.getDrawable()).getCreatedFromResId());
        // The stub records likers as ids between commas, for example user 3 gives ",3,", which
        // shows this user's like reached the server.
        assertEquals(",3,", photo(34).getJSONArray("photos").getJSONObject(0).getString("like_ids"));

        like.performClick();
        Stub.until(() -> "0".equals(rowText(feed, 1, R.id.tsLikesCounter)));
        assertEquals(R.drawable.ic_heart_outline_grey, shadowOf(like.getDrawable()).getCreatedFromResId());
        assertEquals(0, photo(34).getJSONArray("photos").getJSONObject(0).getInt("like_count"));

        // a like the server refuses is undone
        server.failing = true;
        like.performClick();
        FeedAdapter.FeedItem item = ((FeedAdapter) feed.getAdapter()).getFeedItems().get(1);
        Stub.until(() -> item.likesCount == 0 && !item.isLiked);
    }

    @Test
    public void likeWithoutSessionLeadsToRegister() throws Exception {
        openFeed(0);
        row(0, R.id.btnLike).performClick();
        // Stub.started returns the activity launched last. The server's count staying at 2 shows
        // that no like was sent.
        assertEquals(RegisterActivity.class.getName(), Stub.started(activity).getComponent().getClassName());
        assertEquals(2, photo(36).getJSONArray("photos").getJSONObject(0).getInt("like_count"));
    }

    @Test
    public void reportIsRecordedAndThePhotoLeavesTheList() throws Exception {
        // without a session, the report is sent as user 0's, and the menu is gone, not just hidden
        openFeed(0);
        AlertDialog menu = more(0);
        menu.findViewById(R.id.btnReport).performClick();
        // The menu must already be closed once the list of reasons opens.
        assertTrue(shadowOf(menu).hasBeenDismissed());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The stub keeps each report as "user photo reason". The first reason in the list is spam,
        // and a visitor reports as user 0.
        Stub.until(() -> "[0 36 spam]".equals(server.reports.toString()));

        openFeed(3);
        more(0).findViewById(R.id.btnReport).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Once the reported photo is dropped, the next photo's owner moves into row 0, which is
        // how the test detects the removal.
        Stub.until(() -> "Ben Carter".equals(rowText(feed, 0, R.id.ivUserName)));
        assertEquals("[3 36 inappropriate]", server.reports.toString());
    }

    @Test
    public void aReportOrDeleteTheServerRefusesSaysSoAndThePhotoStays() throws Exception {
        openFeed(1);
        server.failing = true;
        more(0).findViewById(R.id.btnReport).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Stub.until(() -> activity.getString(R.string.no_server_error).equals(ShadowToast.getTextOfLatestToast()));
        // Without this reset, the report's identical toast would satisfy the next wait before the
        // delete's reply had arrived.
        ShadowToast.reset();
        more(0).findViewById(R.id.btnDeletePhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.until(() -> activity.getString(R.string.no_server_error).equals(ShadowToast.getTextOfLatestToast()));
        // Still the full first page of ten, so neither refused action removed a row.
        assertEquals(10, feed.getAdapter().getItemCount());
    }

    @Test
    public void shareWritesThePictureAndOpensTheChooserAndAGifIsSharedByItsAddress() throws Exception {
        openFeed(0);
        more(0).findViewById(R.id.btnSharePhoto).performClick();
        Intent share = Stub.started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The first row's picture is a PNG. It is copied into the app's files and offered through
        // the app's own content provider.
        assertEquals("content://com.lorrolin.socialnetwork.provider/files/share_image.png",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(new File(activity.getFilesDir(), "share_image.png").length() > 0);
        // a JPEG shared after a PNG is written as a JPEG
        more(1).findViewById(R.id.btnSharePhoto).performClick();
        share = Stub.started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.lorrolin.socialnetwork.provider/files/share_image.jpg",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Row 5 is the GIF. It is scrolled into view first because only attached rows can be
        // clicked.
        feed.scrollToPosition(5);
        Stub.until(() -> feed.findViewHolderForAdapterPosition(5) != null);
        feed.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.btnMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSharePhoto).performClick();
        share = Stub.started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        // A GIF is shared as text holding its address on the host, not as a stream.
        assertEquals(AppConfig.HOST + "uploads/photos/30_original.gif", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyPutsThePicturesAddressOnTheClipboard() throws Exception {
        openFeed(0);
        more(0).findViewById(R.id.btnCopyShareUrl).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The clipboard gets the picture's full address, built from AppConfig.HOST.
        assertEquals(AppConfig.HOST + "uploads/photos/36_android.png", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void theOwnerDeletesAfterConfirming() throws Exception {
        openFeed(1);
        more(0).findViewById(R.id.btnDeletePhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.until(() -> "Ben Carter".equals(rowText(feed, 0, R.id.ivUserName)));
        // The stub now answers with an error for the deleted photo, which shows the delete reached
        // the server.
        assertTrue(photo(36).getBoolean("error"));
    }

    @Test
    public void deleteIsOfferedOnlyToTheOwnerAndToUser27() throws Exception {
        openFeed(1);
        // User 1 does not own row 1's photo, so delete is hidden there, while user 27 is offered
        // delete on that same photo.
        assertEquals(View.GONE, more(1).findViewById(R.id.btnDeletePhoto).getVisibility());
        openFeed(27);
        assertEquals(View.VISIBLE, more(1).findViewById(R.id.btnDeletePhoto).getVisibility());
    }

    @Test
    public void rowsOpenTheUsersProfileAndTheCreatingAppsStorePage() throws Exception {
        openFeed(0);
        row(1, R.id.ivUserProfileLink).performClick();
        Intent profile = Stub.started(activity);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The second row's owner is user 2, and that id is passed in the profile-id extra.
        assertEquals(2, profile.getIntExtra(UserProfileActivity.ARG_PROFILE_USER_ID, -1));

        // The created-by-app link is hidden on row 0. On row 1 it opens a store page through a
        // market URI.
        assertEquals(View.GONE, row(0, R.id.createdByApp).getVisibility());
        row(1, R.id.createdByApp).performClick();
        assertEquals("market://details?id=com.lorrolin.collage", Stub.started(activity).getDataString());
    }

    @Test
    public void aProfilesPhotoOpensAloneAndBackReturnsToTheProfile() throws Exception {
        Stub.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra(UserProfileActivity.ARG_PROFILE_USER_ID, 2);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        RecyclerView grid = profile.findViewById(R.id.rvUserProfile);
        // Waits until the profile's grid has bound its first cell, so there is a photo to click.
        Stub.until(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivPhoto).performClick();

        // The intent the profile started is passed to a real ImageActivity, so the extras are
        // exactly the ones the profile set.
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        RecyclerView one = image.findViewById(R.id.rvFeed);
        Stub.until(() -> one.getChildCount() == 1);
        // The single row is photo 34, the photo opened from the profile.
        assertEquals(34, ((FeedAdapter) one.getAdapter()).getFeedItems().get(0).id);

        image.onBackPressed();
        Intent back = shadowOf(image).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra(UserProfileActivity.ARG_PROFILE_USER_ID, -1));
        // isFinishing shows that the image screen closes itself when it starts the profile.
        assertTrue(image.isFinishing());
    }
}
