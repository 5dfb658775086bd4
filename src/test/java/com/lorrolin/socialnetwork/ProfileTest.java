/*
 * Robolectric tests of the profile screen and the screens it leads to: counts and photo pages,
 * follow and unfollow, the follower and following lists, avatar upload and profile editing, each
 * checked against the seed described on the class. Each test starts the server with Stub.server()
 * and keeps it in the server field, so it can read user/info directly or switch the server to
 * failing or unreachable. Activities are built through start, which for a profile also holds the
 * test until the post count is filled. An intent captured from Stub.started is fed into the next
 * start, so the app's own navigation is followed.
 */
package com.lorrolin.socialnetwork;

import static com.lorrolin.socialnetwork.FeedActionsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lorrolin.common.SessionManager;
import com.lorrolin.common.User;
import com.lorrolin.socialnetwork.activity.ActivityEditProfile;
import com.lorrolin.socialnetwork.activity.FollowersPageActivity;
import com.lorrolin.socialnetwork.activity.FollowPageActivity;
import com.lorrolin.socialnetwork.activity.RegisterActivity;
import com.lorrolin.socialnetwork.activity.UserProfileActivity;
import com.lorrolin.stubs.LorroLinServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Seed: anna (1) has 11 public photos and 1 private, is followed by ben (2) and chloe (3), follows ben. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Set at the start of each test from Stub.server(). info reads from it, and tests flip its
     * failing and unreachable flags.
     */
    private LorroLinServer server;

    /**
     * A viewerId of 0 opens the profile as a visitor with no sign-in. Any other id is signed in
     * first through FeedActionsTest.signIn.
     */
    private UserProfileActivity openProfile(int viewerId, int userId) throws Exception {
        if (viewerId != 0) {
            signIn(viewerId);
        }
        return start(UserProfileActivity.class, new Intent().putExtra(UserProfileActivity.ARG_PROFILE_USER_ID, userId));
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
        // The class is set on the intent here, so a caller may pass an intent with only an extra,
        // or one captured from Stub.started.
        T activity = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
        // For a profile screen the condition is a non-empty post count, so the user's info has
        // been shown. For any other activity the condition is true at once.
        Stub.until(() -> !(activity instanceof UserProfileActivity)
                || ((TextView) activity.findViewById(R.id.userPostsCount)).length() > 0);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads a user's record straight from the server, with user_id1 of 0 and user_id2 the given
     * id, so counts can be checked apart from what the screen shows.
     */
    private JSONObject info(int userId) throws Exception {
        return server.answer("user/info", Map.of("user_id1", "0", "user_id2", "" + userId));
    }

    @Test
    public void showsCountsNamesAvatarAndPagesOfPublicPhotos() throws Exception {
        server = Stub.server();
        UserProfileActivity profile = openProfile(0, 1);
        // These match the seed: 11 public photos, followers ben and chloe, and one followed user,
        // ben.
        assertEquals("11", text(profile, R.id.userPostsCount));
        assertEquals("2", text(profile, R.id.userFollowersCount));
        assertEquals("1", text(profile, R.id.userFollowingCount));
        assertEquals("Anna Berg", text(profile, R.id.user_name));
        assertEquals("@anna", text(profile, R.id.username));
        // A visitor sees two tabs; the own-profile test below selects a third, at index 2.
        assertEquals(2, ((TabLayout) profile.findViewById(R.id.tlUserProfileTabs)).getTabCount());

        // the avatar, cut to a circle: clear corner, opaque middle
        android.widget.ImageView avatar = profile.findViewById(R.id.ivUserProfilePhoto);
        // The decoded avatar is expected at exactly this size in pixels, so (size/2, size/2) is
        // its middle.
        int size = profile.getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size);
        Stub.until(() -> avatar.getDrawable() != null && avatar.getDrawable().getIntrinsicWidth() == size);
        Bitmap circle = ((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap();
        // A fully transparent corner at (0, 0) and a fully opaque middle show that the picture was
        // cut to a circle, not only scaled.
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(255, Color.alpha(circle.getPixel(size / 2, size / 2)));

        // a page of 10, then the next page (one photo) once the grid is laid out
        RecyclerView grid = profile.findViewById(R.id.rvUserProfile);
        // The comment above speaks of a first page of 10, so reaching 11 means the following page
        // was fetched as well.
        Stub.until(() -> grid.getAdapter().getItemCount() == 11);
        ((TabLayout) profile.findViewById(R.id.tlUserProfileTabs)).getTabAt(1).select();
        // Selecting another tab empties the grid before its load starts, as this check made right
        // after the select shows; then 11 items come back.
        assertEquals(0, grid.getAdapter().getItemCount());
        Stub.until(() -> grid.getAdapter().getItemCount() == 11);
    }

    @Test
    public void anUnknownProfileShowsTheServersMessage() throws Exception {
        server = Stub.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class);
        Robolectric.buildActivity(UserProfileActivity.class, intent.putExtra(UserProfileActivity.ARG_PROFILE_USER_ID, 9)).setup();
        // The toast text is the server's message for id 9, which the seed lacks.
        Stub.until(() -> "No such user".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scrollingWhileAPageLoadsAsksForNoOtherPage() throws Exception {
        server = Stub.server();
        // ben's 10 public photos fill one page of 10, so scrolling could ask for another.
        RecyclerView grid = openProfile(0, 2).findViewById(R.id.rvUserProfile); // ben: 10 public photos
        Stub.until(() -> grid.getAdapter().getItemCount() == 10);
        ShadowLog.clear();
        for (int i = 0; i < 3; i++) {
            grid.scrollBy(0, 20);
        }
        // Three quick scrolls while a page loads may add at most one entry under the haint tag,
        // which this test uses to count page requests.
        assertTrue(ShadowLog.getLogsForTag("haint").size() <= 1);
    }

    @Test
    public void ownProfileHasThePrivateTabAndEachTabItsEmptyText() throws Exception {
        server = Stub.server();
        UserProfileActivity own = openProfile(1, 1);
        // On the own profile the edit button shows and the follow button is removed from layout.
        assertEquals(View.VISIBLE, own.findViewById(R.id.btnEditProfile).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.btnFollow).getVisibility());
        RecyclerView grid = own.findViewById(R.id.rvUserProfile);
        Stub.until(() -> grid.getAdapter().getItemCount() == 11);
        ((TabLayout) own.findViewById(R.id.tlUserProfileTabs)).getTabAt(2).select();
        // On the own profile the third tab lists anna's one private photo.
        Stub.until(() -> grid.getAdapter().getItemCount() == 1);

        // A fresh user with no photos is made on the server directly, and its id is taken from the
        // reply.
        int dora = server.answer("user/register", Map.of("username", "dora")).getInt("id");
        TextView empty = openProfile(0, dora).findViewById(R.id.noPhotoYet);
        Stub.until(() -> empty.getVisibility() == View.VISIBLE);
        // A visitor to a user with no photos sees the public no-photos text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.public_profile_no_photos), empty.getText().toString());

        own = openProfile(dora, dora);
        TextView ownEmpty = own.findViewById(R.id.noPhotoYet);
        Stub.until(() -> ownEmpty.getVisibility() == View.VISIBLE);
        // The owner sees a different empty text on the first tab.
        assertEquals(own.getString(R.string.no_photos), ownEmpty.getText().toString());
        ((TabLayout) own.findViewById(R.id.tlUserProfileTabs)).getTabAt(2).select();
        // Switching tabs hides the empty text at once, before the private list has loaded. It
        // shows again, with the private text, only after that load finds nothing.
        assertEquals(View.GONE, ownEmpty.getVisibility());
        Stub.until(() -> ownEmpty.getVisibility() == View.VISIBLE);
        assertEquals(own.getString(R.string.private_no_photos), ownEmpty.getText().toString());
    }

    @Test
    public void followAndUnfollowFlipTheButtonOnceTheServerAgrees() throws Exception {
        server = Stub.server();
        // ben (2) views chloe (3), whom he does not follow in the seed.
        UserProfileActivity profile = openProfile(2, 3);
        TextView follow = profile.findViewById(R.id.btnFollow);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        // The button changes its text only once the server has answered, and in the following
        // state its text is white.
        Stub.until(() -> "Following".equals(follow.getText().toString()));
        assertEquals(Color.WHITE, follow.getCurrentTextColor());
        // The server's own count confirms the follow was stored, not only shown.
        assertEquals(1, info(3).getInt("followers_count"));

        follow.performClick();
        Stub.until(() -> "Follow".equals(follow.getText().toString()));
        assertEquals(0, info(3).getInt("followers_count"));
    }

    @Test
    public void withoutSessionFollowAndTheFollowListsLeadToRegister() throws Exception {
        server = Stub.server();
        UserProfileActivity profile = openProfile(0, 1);
        // Each of the three controls, tapped with no session, starts RegisterActivity instead of
        // doing its own action.
        for (int id : new int[]{R.id.btnFollow, R.id.userFollowersLinear, R.id.userFollowingLinear}) {
            profile.findViewById(id).performClick();
            assertEquals(RegisterActivity.class.getName(), Stub.started(profile).getComponent().getClassName());
        }
        // anna still has the seed's 2 followers, so the follow tap changed nothing on the server.
        assertEquals(2, info(1).getInt("followers_count"));
    }

    @Test
    public void followListsShowTheServersUsersWithFollowButtonsAndOpenProfiles() throws Exception {
        server = Stub.server();
        // ben views anna, whose followers are ben and chloe.
        UserProfileActivity profile = openProfile(2, 1);
        profile.findViewById(R.id.userFollowersLinear).performClick();
        FollowersPageActivity followers = start(FollowersPageActivity.class, Stub.started(profile));
        ListView list = followers.findViewById(R.id.notListView);
        Stub.until(() -> list.getChildCount() == 2);
        // ben (the viewer) first, then chloe, whom ben doesn't follow
        assertEquals("Ben Carter", ((TextView) list.getChildAt(0).findViewById(R.id.userName)).getText().toString());
        // The viewer's own row hides its follow button but keeps its space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.btnFollow).getVisibility());
        TextView followChloe = list.getChildAt(1).findViewById(R.id.btnFollow);
        assertEquals("chloe", ((TextView) list.getChildAt(1).findViewById(R.id.userName)).getText().toString());
        followChloe.performClick();
        Stub.until(() -> "Following".equals(followChloe.getText().toString()));
        assertEquals(1, info(3).getInt("followers_count"));
        // Rebinding the row still shows Following, so the change was stored in the adapter's data,
        // not only set on the button.
        assertEquals("Following", redrawnButton(list, 1));
        list.getChildAt(1).findViewById(R.id.userName).performClick();
        // Tapping a row's name opens that user's profile, here chloe's id 3.
        assertEquals(3, Stub.started(followers).getIntExtra(UserProfileActivity.ARG_PROFILE_USER_ID, -1));

        profile.findViewById(R.id.userFollowingLinear).performClick();
        // anna's following list holds only ben.
        FollowPageActivity following = start(FollowPageActivity.class, Stub.started(profile));
        ListView followingList = following.findViewById(R.id.notListView);
        Stub.until(() -> followingList.getChildCount() == 1);
        assertEquals("Ben Carter", ((TextView) followingList.getChildAt(0).findViewById(R.id.userName)).getText().toString());

        // ben's own following list: anna, unfollowed, and chloe
        FollowPageActivity bens = start(FollowPageActivity.class, new Intent().putExtra(FollowPageActivity.ARG_PROFILE_USER_ID, 2));
        ListView bensList = bens.findViewById(R.id.notListView);
        Stub.until(() -> bensList.getChildCount() == 2);
        TextView unfollowAnna = bensList.getChildAt(0).findViewById(R.id.btnFollow);
        unfollowAnna.performClick();
        Stub.until(() -> "Follow".equals(unfollowAnna.getText().toString()));
        // The unfollow also holds after a redraw, as with the follow above.
        assertEquals("Follow", redrawnButton(bensList, 0));

        // a list the server fails to give says so
        server.failing = true;
        // With the server failing, opening the list shows the no-server-error toast.
        start(FollowPageActivity.class, new Intent().putExtra(FollowPageActivity.ARG_PROFILE_USER_ID, 2));
        Stub.until(() -> profile.getString(R.string.no_server_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Forces every visible row to be bound again from the adapter's data and lets layout finish,
     * then reads the follow button's text in the given row. A state kept only on the old view
     * would be lost here.
     */
    private static String redrawnButton(ListView list, int row) throws Exception {
        ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        Stub.until(() -> !list.isLayoutRequested());
        return ((TextView) list.getChildAt(row).findViewById(R.id.btnFollow)).getText().toString();
    }

    /** Hands the file back as the picker's result, through a cursor that gives its path. */
    static void receivePicked(Activity activity, Intent pick, File picked) {
        // A query on the picked URI returns this cursor, whose single DATA column holds the file's
        // path.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{picked.getPath()}});
        // The cursor is registered before the result is delivered, so it is in place when the
        // result is handled.
        shadowOf(activity.getContentResolver()).setCursor(Uri.fromFile(picked), cursor);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void tappingTheOwnAvatarUploadsAPickedPhoto() throws Exception {
        server = Stub.server();
        UserProfileActivity own = openProfile(1, 1);
        // The permission is granted before the tap, so the tap leads to the picker, whose intent
        // is checked next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        own.findViewById(R.id.ivUserProfilePhoto).performClick();
        Intent pick = shadowOf(own).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File picked = new File(own.getCacheDir(), "picked.jpg");
        // A 400 by 300 all-blue JPEG. Blue means a red channel near 0, which the avatar check
        // below relies on.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        receivePicked(own, pick, picked);

        // The upload is done once the session user's photo URL becomes the stored path
        // uploads/users/1-1, which the server's own record then confirms.
        Stub.until(() -> "uploads/users/1-1".equals(SessionManager.getCurrentUser(own).photoUrl));
        assertEquals("uploads/users/1-1", info(1).getString("photo_url"));
        // the avatar shows the stored picture, all blue
        android.widget.ImageView avatar = own.findViewById(R.id.ivUserProfilePhoto);
        Stub.until(() -> avatar.getDrawable() instanceof android.graphics.drawable.BitmapDrawable && Color.red(
                ((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(20, 20)) < 50);
        // The copy saved as profile_image.jpg in the app's files folder is 150 pixels wide, scaled
        // down from the 400-pixel original.
        assertEquals(150, android.graphics.BitmapFactory.decodeFile(own.getFilesDir() + "/profile_image.jpg").getWidth());

        // a file that is no picture, and a server that can't be reached, each say the photo was not uploaded
        String notUploaded = own.getString(R.string.text_upload_error);
        // Three bytes that are no picture. The error toast is checked with no wait, so it is shown
        // while the result is handled.
        java.nio.file.Files.write(picked.toPath(), new byte[]{1, 2, 3});
        receivePicked(own, pick, picked);
        assertEquals(notUploaded, ShadowToast.getTextOfLatestToast());
        // Reset so that the next check can only pass on a new toast.
        ShadowToast.reset();
        // A valid picture again, so the next failure can come only from the unreachable server.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picked));
        server.unreachable = true;
        receivePicked(own, pick, picked);
        Stub.until(() -> notUploaded.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editProfileSavesNameAndUsernameAndShowsThemOnTheProfile() throws Exception {
        server = Stub.server();
        // The session user is set directly with id, name and username instead of through signIn,
        // so the edit form has these values to show.
        User anna = new User();
        anna.id = 1;
        anna.name = "Anna Berg";
        anna.username = "anna";
        SessionManager.setCurrentUser(anna, RuntimeEnvironment.getApplication());
        UserProfileActivity own = openProfile(0, 1);
        own.findViewById(R.id.btnEditProfile).performClick();
        ActivityEditProfile edit = start(ActivityEditProfile.class, Stub.started(own));
        EditText name = edit.findViewById(R.id.etName);
        EditText username = edit.findViewById(R.id.etUsername);
        // The edit form opens filled from the current user.
        assertEquals("Anna Berg", name.getText().toString());

        // ben is a taken username, so this save fails: a toast appears and the server keeps anna.
        username.setText("ben");
        edit.findViewById(R.id.btnSave).performClick();
        Stub.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("anna", info(1).getString("username"));

        name.setText("Anna B.");
        username.setText("annab");
        edit.findViewById(R.id.btnSave).performClick();
        // A successful save starts the profile screen, which shows the new name and username. The
        // session user is updated as well.
        UserProfileActivity shown = start(UserProfileActivity.class, Stub.started(edit));
        assertEquals("Anna B.", text(shown, R.id.user_name));
        assertEquals("@annab", text(shown, R.id.username));
        assertEquals("annab", SessionManager.getCurrentUser(shown).username);
    }
}
