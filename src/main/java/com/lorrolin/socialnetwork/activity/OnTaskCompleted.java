/*
 * Callback that receives an address string once a task has finished.
 */
package com.lorrolin.socialnetwork.activity;

public interface OnTaskCompleted {
    void onTaskCompleted(String uri);
}
