/*
 * Robolectric tests of user search and of the notification list against the seed of the server
 * started with Stub.server(). Search is reached from the feed's menu and matches a name or, where
 * the name is empty, a username. Notifications need a session and open either a user's profile or
 * a single liked photo. Each screen is built from the intent the previous screen started, so the
 * app's own navigation is followed.
 */
package com.lorrolin.socialnetwork;

import static com.lorrolin.socialnetwork.FeedActionsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolin.common.SessionManager;
import com.lorrolin.socialnetwork.activity.FeedActivity;
import com.lorrolin.socialnetwork.activity.ImageActivity;
import com.lorrolin.socialnetwork.activity.NotificationActivity;
import com.lorrolin.socialnetwork.activity.RegisterActivity;
import com.lorrolin.socialnetwork.activity.SearchActivity;
import com.lorrolin.socialnetwork.activity.UserProfileActivity;
import com.lorrolin.socialnetwork.adapter.FeedAdapter;
import com.lorrolin.stubs.LorroLinServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchAndNotificationsTest {

    /**
     * Reads the text of one view in one visible row of the list.
     */
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsTheServersMatchingUsersAndOpensTheirProfiles() throws Exception {
        Stub.server();
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class).setup().get();
        // The feed's search menu item starts SearchActivity, which is then built from that very
        // intent.
        shadowOf(feed).clickMenuItem(R.id.action_search_1);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        EditText text = search.findViewById(R.id.etSearch);
        ListView list = search.findViewById(R.id.searchListView);

        // a name holds it, or the username where the name is empty
        text.setText("e");
        // "e" matches three users, shown in the order the server gives.
        Stub.until(() -> list.getChildCount() == 3);
        assertEquals("Anna Berg", text(list, 0, R.id.srchUserName));
        assertEquals("chloe", text(list, 2, R.id.srchUserName));
        text.setText("");
        // Clearing the text empties the list instead of listing everyone.
        Stub.until(() -> list.getChildCount() == 0);

        text.setText("CAR");
        // "CAR" in upper case matches only Ben Carter, so matching ignores case.
        Stub.until(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The tapped row's user id, 2, is passed to the profile screen.
        assertEquals(2, profile.getIntExtra(UserProfileActivity.ARG_PROFILE_USER_ID, -1));
    }

    @Test
    public void notificationsNewestFirstOpenTheUserOrTheLikedPhoto() throws Exception {
        LorroLinServer server = Stub.server();
        signIn(1);
        NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView list = notifications.findViewById(R.id.notListView);
        // anna's seed has four notifications.
        Stub.until(() -> list.getChildCount() == 4);
        assertEquals("chloe", text(list, 0, R.id.notUserName));
        assertEquals(notifications.getString(R.string.text_liked_photo), text(list, 0, R.id.notText));
        assertEquals("Ben Carter", text(list, 3, R.id.notUserName));
        assertEquals(notifications.getString(R.string.text_started_following), text(list, 3, R.id.notText));
        // A follow notification has no photo, so its image view is removed from layout.
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.notImage).getVisibility());

        list.getChildAt(0).findViewById(R.id.notUserName).performClick();
        // Tapping the name opens that user's profile, chloe's id 3.
        assertEquals(3, shadowOf(notifications).getNextStartedActivity().getIntExtra(UserProfileActivity.ARG_PROFILE_USER_ID, -1));

        list.getChildAt(1).findViewById(R.id.notImage).performClick();
        // Tapping row 1's image opens ImageActivity for the liked photo.
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, shadowOf(notifications).getNextStartedActivity()).setup().get();
        RecyclerView one = image.findViewById(R.id.rvFeed);
        Stub.until(() -> one.getChildCount() == 1);
        // ImageActivity shows exactly one feed item, the photo with id 36.
        assertEquals(36, ((FeedAdapter) one.getAdapter()).getFeedItems().get(0).id);

        // notifications the server fails to give say so; with no session they lead to register and close
        server.failing = true;
        // A new notification screen against the failing server shows the no-server-error toast.
        Robolectric.buildActivity(NotificationActivity.class).setup();
        Stub.until(() -> notifications.getString(R.string.no_server_error).equals(ShadowToast.getTextOfLatestToast()));
        SessionManager.clearCurrentUser(notifications);
        // With no session the screen starts RegisterActivity and finishes itself during setup.
        NotificationActivity none = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        assertEquals(RegisterActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
        assertTrue(none.isFinishing());
    }
}
