/*
 * Static helpers for display sizes, for opening a store listing, and for loading, scaling and
 * compressing bitmaps, plus two public static fields that act as process-wide shared state.
 */
package com.lorrolin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    // like count of the photo changed elsewhere, -1 while none was
    public static int totalLikeCount = -1;
    public static boolean isChanged = false;

    public static int dpToPx(int dp) {
        // Uses the system display density, not an activity's. At density 2.625, 16 dp gives 42 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // the store page of the app that made a photo
    public static void openCreatedByApp(Activity activity, String packageName) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    // decodes a picture no smaller than the size asked for, skipping pixels in powers of two
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size into outWidth and outHeight. That stream is
            // then spent, so the second pass opens a new one.
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // Keeps doubling while one more halving still meets both requested sizes. A 4000x3000
            // image asked for 1000x750 goes to 2, then 4, stops before 8, and decodes to 1000x750.
            while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                    && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            // If opening or closing either stream fails, the result is null.
            return null;
        }
    }

    // scales a picture so that its longer side is maxImageSize
    public static Bitmap scaleDown(Bitmap image, float maxImageSize, boolean filter) {
        // The smaller ratio makes both sides fit. 800x600 with a limit of 400 gives 0.5 and
        // 400x300, and images smaller than the limit are enlarged.
        float ratio = Math.min(maxImageSize / image.getWidth(), maxImageSize / image.getHeight());
        int width = Math.round(ratio * image.getWidth());
        int height = Math.round(ratio * image.getHeight());
        return Bitmap.createScaledBitmap(image, width, height, filter);
    }

    public static byte[] bitmapToByteArray3(Bitmap bitmap, String extension) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any other extension, null included, gives JPEG at quality 90. PNG ignores the quality
        // value.
        if ("png".equals(extension)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return out.toByteArray();
    }
}
