/*
 * Stand-in for the LorroLin core editor app, which can't be had here. The gallery grid (ImageAdapter)
 * hands a picked picture to the class that R.string.main_core_activity names; this one only logs it.
 */
package com.lorrolin.core;

import android.app.Activity;
import android.util.Log;

public class CoreEditor {

    public static void startFromHome(Activity activity, String imagePath) {
        Log.i("CoreEditor", "edit " + imagePath);
    }
}
