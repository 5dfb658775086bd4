/*
 * Robolectric tests for the app's picture handling: the gallery grid built from the device's media
 * list, the folder-tree image filter, rotated thumbnails, and the server addresses built for
 * stored photos. Two helpers set up the input. Pictures answers the device's picture query with
 * one fixed row, and picture writes a small real JPEG at any path so that decoders succeed. The
 * address test calls Stub.server() before reading AppConfig.HOST and opening each built address.
 * Each test builds its own activity and files.
 */
package com.lorrolin.socialnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolin.common.AppConfig;
import com.lorrolin.socialnetwork.adapter.ImageAdapter;
import com.lorrolin.socialnetwork.utils.GalleryImageUtility;
import com.lorrolin.socialnetwork.utils.Helper;
import com.lorrolin.socialnetwork.utils.ImageFileFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.net.URL;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaStore;

@RunWith(RobolectricTestRunner.class)
public class GalleryAndPathsTest {

    /** The device's picture list, one picture, in a cursor kept to tell whether it was closed. */
    public static class Pictures extends ContentProvider {
        /**
         * Holds the cursor from the latest query so a test can check afterwards that the caller
         * closed it. It is static because the provider instance is made by Robolectric, not by the
         * test.
         */
        static MatrixCursor last;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes its columns from the caller's projection, but the row always has
            // two values, so a projection of any other width makes addRow throw. The path goes in
            // the first column.
            last = new MatrixCursor(projection);
            last.addRow(new Object[]{"/sdcard/DCIM/a.jpg", "DCIM"});
            return last;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Writes a real 30 by 20 JPEG at dir/name, making any missing parent folders first, so name
     * may hold subfolders such as sub/deeper/c.jpeg. The bytes are JPEG whatever the extension, so
     * a file named notes.txt or d.gif still holds a decodable picture.
     */
    private static File picture(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(file.toPath(), jpeg.toByteArray());
        return file;
    }

    /**
     * Inserts two media rows with DATE_TAKEN 1000 and 2000, writes real pictures at the returned
     * paths, then checks the grid's cell width, the tap handoff and a rebind.
     */
    @Test
    public void theGalleryGridShowsTheDevicesImagesAndHandsATappedOneToTheCoreEditor() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // two pictures on the device, the older first
        for (int i = 0; i < 2; i++) {
            ContentValues image = new ContentValues();
            image.put(MediaStore.MediaColumns.DISPLAY_NAME, i == 0 ? "old.jpg" : "new.jpg");
            image.put(MediaStore.Images.Media.DATE_TAKEN, 1000L * (i + 1));
            host.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        }
        List<String> paths = ImageFileFilter.getAllShownImagesPath(host);
        // The rows inserted above give only a name and a date, so a picture is written at each
        // returned path before the adapter tries to decode it.
        for (String path : paths) {
            picture(new File(path).getParentFile(), new File(path).getName());
        }
        RecyclerView grid = new RecyclerView(host);
        host.setContentView(grid);

        ImageAdapter adapter = new ImageAdapter(grid, host, new TextView(host));
        assertEquals(2, adapter.getItemCount());
        Stub.until(() -> grid.getChildCount() == 2);
        // Each cell is a third of the screen width, with integer division dropping any remainder:
        // a 1080-pixel-wide screen gives cells of 360, and 1000 would give 333.
        assertEquals(host.getResources().getDisplayMetrics().widthPixels / 3, grid.getChildAt(1).getWidth());
        // The condition is that the first cell's image has been loaded and set.
        Stub.until(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.ivPhoto)).getDrawable() != null);
        grid.getChildAt(1).findViewById(R.id.ivPhoto).performClick();
        // The second entry is the older picture, so the list comes back newest first by DATE_TAKEN
        // (2000 before 1000), and tapping cell 1 hands over the old one.
        assertTrue(paths.get(1).contains("old"));
        // The tap logs "edit " plus that cell's path under the CoreEditor tag; this reads the
        // first such entry.
        assertEquals("edit " + paths.get(1), ShadowLog.getLogsForTag("CoreEditor").get(0).msg);

        // a cell bound again to a picture that is gone no longer shows the one before
        new File(paths.get(1)).delete();
        // Binding the holder shown at position 0 to item 1, whose file was just deleted, must
        // clear the image left from the earlier bind instead of keeping it.
        adapter.onBindViewHolder(grid.findViewHolderForAdapterPosition(0), 1);
        assertNull(((ImageView) grid.getChildAt(0).findViewById(R.id.ivPhoto)).getDrawable());
    }

    @Test
    public void imageFilesAreFoundThroughTheFolderTreeAndThumbnailsTurned() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
        picture(root, "a.jpg");
        picture(root, "b.PNG");
        picture(root, "notes.txt");
        picture(root, "sub/deeper/c.jpeg");
        picture(root, "sub/d.gif");
        // A TreeSet sorts the names, so the comparison does not depend on the order in which
        // folders are listed.
        TreeSet<String> names = new TreeSet<>();
        for (File file : ImageFileFilter.getListFiles(root)) {
            names.add(file.getName());
        }
        // Every file here holds JPEG bytes, so the result shows that the filter goes by extension.
        // It keeps .jpg, .PNG in upper case and .jpeg at any depth, and drops .txt and .gif.
        assertEquals("[a.jpg, b.PNG, c.jpeg]", names.toString());
        assertTrue(ImageFileFilter.getListFiles(new File(root, "a.jpg")).isEmpty()); // not a folder

        // the device's picture list is read and its cursor closed
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The result is the first column of each row, here the single path.
        assertEquals(List.of("/sdcard/DCIM/a.jpg"), ImageFileFilter.getAllShownImagesPath(host));
        assertTrue(Pictures.last.isClosed());

        // A 40 by 20 stub thumbnail. Rotation 0 hands back the very same bitmap, while 90 gives
        // one with width and height swapped to 20 by 40.
        Bitmap thumbnail = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ShadowMediaStore.setStubBitmapForThumbnails(thumbnail);
        assertSame(thumbnail, GalleryImageUtility.getThumbnailBitmap(RuntimeEnvironment.getApplication(), 7, 0));
        Bitmap turned = GalleryImageUtility.getThumbnailBitmap(RuntimeEnvironment.getApplication(), 7, 90);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
    }

    @Test
    public void pictureAddressesAreServedAndFullAddressesPassThrough() throws Exception {
        Stub.server();
        String host = AppConfig.HOST;
        String[] served = {
                Helper.getPicPath("uploads/photos/3", null),
                Helper.getPicPath("uploads/photos/4", "png"),
                Helper.getGifPath("uploads/photos/10"),
                Helper.getProfilePicPath("uploads/users/1", "small"),
                com.lorrolin.socialnetwork.utils.AppConfig.getUserPhoto("uploads/users/1", "", "tiny"),
                com.lorrolin.socialnetwork.utils.AppConfig.getUserPhoto("null", "", "small")};
        // A null extension gives _android.jpg, and a given extension takes the place of jpg, as
        // the next line shows.
        assertEquals(host + "uploads/photos/3_android.jpg", served[0]);
        assertEquals(host + "uploads/photos/4_android.png", served[1]);
        // GIFs get the _original suffix instead of _android.
        assertEquals(host + "uploads/photos/10_original.gif", served[2]);
        assertEquals(host + "uploads/users/1_small.jpg", served[3]);
        assertEquals(host + "uploads/users/1_tiny.jpg", served[4]);
        // The literal string "null" as a photo path gives the host's default picture in the asked
        // size.
        assertEquals(host + "images/default_small.jpg", served[5]);
        // Each built address is opened and must decode to a bitmap, so each must point at a
        // picture the server started above actually serves.
        for (String address : served) {
            try (InputStream in = new URL(address).openStream()) {
                assertNotNull(address, BitmapFactory.decodeStream(in));
            }
        }

        String full = "https://pictures.example/p.jpg";
        // An address that is already full comes back as the same string instance from all three
        // builders, with no suffix or extension added.
        assertSame(full, Helper.getPicPath(full, "png"));
        assertSame(full, Helper.getGifPath(full));
        assertSame(full, com.lorrolin.socialnetwork.utils.AppConfig.getUserPhoto(full, "", "small"));
        // A null path gives null rather than a host-prefixed address.
        assertNull(Helper.getPicPath(null, "jpg"));
        assertTrue(com.lorrolin.socialnetwork.utils.AppConfig.URL_USER_DEFAULT_PHOTO.startsWith(host));
    }
}
