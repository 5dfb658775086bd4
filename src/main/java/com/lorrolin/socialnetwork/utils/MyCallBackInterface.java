/*
 * Callback for registerUser: onDoComplete receives the new user id parsed from the server reply.
 */
package com.lorrolin.socialnetwork.utils;

public interface MyCallBackInterface {
    public void onDoComplete(int id);

}
