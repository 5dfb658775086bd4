/*
 * Runs the app's start screen inside Robolectric as a one-off demo. main runs this class through
 * JUnit and turns the outcome into the process exit code. The single test looks up whichever
 * activity the manifest marks as the launcher and uses Stub.until to wait for the first row to get
 * a name and then for a fixed two seconds. It then reads each attached row and draws the window's
 * decor view into a bitmap.
 */
package com.lorrolin.socialnetwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: with the stub server running, launches the manifest's launcher activity (FeedActivity) in
 * Robolectric, lets it load, prints each visible feed row (user name and like count) and saves the screen
 * to target/feed.png. Surefire's default includes skip it; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        // The exit code is 0 only when every test passed and 1 otherwise, so a calling script can
        // detect a failed launch.
        System.exit(core.run(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Stub.server();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Because the class comes from the launch intent, a change of launcher activity in the
        // manifest is followed without editing this file.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Launching " + launch.getComponent().flattenToShortString() + " against " + com.lorrolin.common.AppConfig.HOST);
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup()) {
            Activity activity = controller.get();
            RecyclerView feed = activity.findViewById(R.id.rvFeed);
            // Waiting for a non-empty name, not just a child view, makes sure the first page has
            // been bound to its rows and not merely laid out.
            Stub.until(() -> feed.getChildCount() > 0 && ((TextView) feed.getChildAt(0).findViewById(R.id.ivUserName)).length() > 0);
            long end = System.currentTimeMillis() + 2000; // let the pictures arrive
            Stub.until(() -> System.currentTimeMillis() > end);
            for (int i = 0; i < feed.getChildCount(); i++) {
                View row = feed.getChildAt(i);
                // A TextSwitcher holds two TextViews, and getCurrentView returns the one on
                // screen, so the printed count is the one the user sees.
                TextView likes = (TextView) ((TextSwitcher) row.findViewById(R.id.tsLikesCounter)).getCurrentView();
                System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.ivUserName)).getText()
                        + ", " + likes.getText() + " likes");
            }
            View screen = activity.getWindow().getDecorView();
            // Width and height come from the laid-out decor view. ARGB_8888 keeps full colour, and
            // PNG is lossless, so the quality value 100 has no effect.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/feed.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/feed.png");
        }
    }
}
