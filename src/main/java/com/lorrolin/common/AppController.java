/*
 * Keeps the running application in a static field and gives all screens one shared Volley request
 * queue, which is created on first use.
 */
package com.lorrolin.common;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {
    private static AppController instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppController getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        // The tag groups requests, so a caller can later find them or cancel them with Volley's
        // cancelAll(tag).
        request.setTag(tag);
        requestQueue.add(request);
    }
}
