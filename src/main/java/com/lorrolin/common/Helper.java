/*
 * Encodes a bitmap as Base64 text of its JPEG bytes at quality 90.
 */
package com.lorrolin.common;

import android.graphics.Bitmap;
import android.util.Base64;

public class Helper {

    public static String getStringImage(Bitmap bitmap) {
        return Base64.encodeToString(Utils.bitmapToByteArray3(bitmap, "jpg"), Base64.DEFAULT);
    }
}
