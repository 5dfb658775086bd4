/*
 * Checks the feed screen against the stub server: the first page's rows, paging near the end of
 * the list, retrying a page that failed, the error text for a refusing or unreachable server, and
 * copying a picked picture for sharing. rowText reads a row's text whether the view is a plain
 * TextView or a TextSwitcher. Each test waits with Stub.until because replies arrive on Volley's
 * schedule.
 */
package com.lorrolin.socialnetwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolin.socialnetwork.activity.FeedActivity;
import com.lorrolin.socialnetwork.activity.ImageActivity;
import com.lorrolin.socialnetwork.adapter.FeedAdapter;
import com.lorrolin.stubs.LorroLinServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedActivityTest {

    static String rowText(RecyclerView feed, int row, int id) {
        View view = feed.getChildAt(row).findViewById(id);
        // A TextSwitcher's current view is the one on screen. String.valueOf turns the
        // CharSequence into a String so it can be compared with equals.
        return String.valueOf(view instanceof TextSwitcher
                ? ((TextView) ((TextSwitcher) view).getCurrentView()).getText() : ((TextView) view).getText());
    }

    @Test
    public void showsTheServersPhotosAndAsksForTheNextPageNearTheEnd() throws Exception {
        Stub.server();
        FeedActivity activity = Robolectric.buildActivity(FeedActivity.class).setup().get();
        RecyclerView feed = activity.findViewById(R.id.rvFeed);
        Stub.until(() -> feed.getChildCount() > 1);

        // newest public first: photo 36 is anna's with two likes, 34 ben's
        assertEquals("Anna Berg", rowText(feed, 0, R.id.ivUserName));
        assertEquals("2", rowText(feed, 0, R.id.tsLikesCounter));
        assertEquals("Ben Carter", rowText(feed, 1, R.id.ivUserName));
        assertEquals("0", rowText(feed, 1, R.id.tsLikesCounter));
        // The first page holds ten photos, the count the paging check below builds on.
        assertEquals(10, feed.getAdapter().getItemCount());

        // a single photo opened and closed meanwhile leaves the feed's new rows to the feed
        Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("photo_id", 36)).setup().destroy();
        feed.scrollToPosition(9);
        // Scrolling to the last of the ten rows asks for the next page, which brings the count to
        // twenty.
        Stub.until(() -> feed.getAdapter().getItemCount() == 20);
        assertSame(activity, feed.findViewHolderForAdapterPosition(9).itemView.getContext());
    }

    @Test
    public void aPickedPictureIsCopiedForSharingAndOneWithoutAReadableFileIsPassedOver() throws Exception {
        Stub.server();
        FeedActivity activity = Robolectric.buildActivity(FeedActivity.class).setup().get();
        activity.onbtnLoadPhotoClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File copy = new File(activity.getFilesDir(), "share_image.png");
        // a provider with no row for it
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/picker/0/1")));
        assertFalse(copy.exists());

        File picked = new File(activity.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        // ProfileTest.receivePicked delivers the file to the activity as a picked result, and the
        // copy must match it byte for byte.
        ProfileTest.receivePicked(activity, pick, picked);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));

        // a picked file that is gone leaves no copy behind
        picked.delete();
        ProfileTest.receivePicked(activity, pick, picked);
        assertFalse(copy.exists());
    }

    @Test
    public void aNextPageThatFailedIsAskedForAgainOnTheNextScroll() throws Exception {
        LorroLinServer server = Stub.server();
        FeedActivity activity = Robolectric.buildActivity(FeedActivity.class).setup().get();
        RecyclerView feed = activity.findViewById(R.id.rvFeed);
        Stub.until(() -> feed.getAdapter().getItemCount() == 10);
        server.failing = true;
        feed.scrollToPosition(9);
        // The failed page brings up the empty-state view even though the first page is still
        // listed.
        Stub.until(() -> activity.findViewById(R.id.noPhotoYet).getVisibility() == View.VISIBLE);

        server.failing = false;
        // up to the top and down again, a screen at a time
        for (int dy : new int[]{-400, 400}) {
            for (int i = 0; i < 10; i++) {
                feed.scrollBy(0, dy);
            }
        }
        Stub.until(() -> feed.getAdapter().getItemCount() == 20);
        // page 2 starts at photo 24 (35 and 28 are private), page 3 would at 12
        assertEquals(24, ((FeedAdapter) feed.getAdapter()).getFeedItems().get(10).id);
    }

    @Test
    public void showsTheServerErrorOrTheConnectionTextWhenTheServerFailsOrCantBeReached() throws Exception {
        LorroLinServer server = Stub.server();
        // failing is set before the activity is built, so even the first page fails.
        server.failing = true;
        FeedActivity activity = Robolectric.buildActivity(FeedActivity.class).setup().get();
        View noPhotoYet = activity.findViewById(R.id.noPhotoYet);
        Stub.until(() -> noPhotoYet.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_server_error),
                ((TextView) activity.findViewById(R.id.error_text)).getText().toString());

        // With unreachable set, the request cannot connect, and the screen shows the connection
        // text instead of the server-error text.
        server.unreachable = true;
        FeedActivity offline = Robolectric.buildActivity(FeedActivity.class).setup().get();
        Stub.until(() -> offline.findViewById(R.id.noPhotoYet).getVisibility() == View.VISIBLE);
        assertEquals("Cannot connect to Internet...Please check your connection!",
                ((TextView) offline.findViewById(R.id.error_text)).getText().toString());
    }
}
