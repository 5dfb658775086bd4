/*
 * Endpoint addresses built on the common host setting, a page size, and helpers that build user
 * avatar addresses.
 */
package com.lorrolin.socialnetwork.utils;

import static com.lorrolin.common.AppConfig.HOST;

public class AppConfig {
    public static final int RESULT_PER_PAGE = 10;

    public static final String URL_IMAGE_GET = HOST + "photo/feed";
    public static final String URL_IMAGE_LIKE = HOST + "photo/like";
    public static final String URL_IMAGE_REPORT = HOST + "photo/report";
    public static final String URL_IMAGE_DELETE = HOST + "photo/delete";
    public static final String URL_PROFILE_IMAGES_GET = HOST + "user/photos";
    public static final String URL_USER_PROFILE_INFO = HOST + "user/info";
    public static final String URL_USER_FOLLOW_INFO = HOST + "user/following";
    public static final String URL_USER_FOLLOWERS_INFO = HOST + "user/followers";
    public static final String URL_IMAGE__PROFILE_UPLOAD = HOST + "user/photo_upload";
    public static final String URL_USER_EDIT = HOST + "user/edit";
    public static final String URL_USER_SEARCH = HOST + "user/search";
    public static final String URL_NOTIFICATIONS = HOST + "user/notifications";
    public static final String URL_TOKEN = HOST + "user/token";
    /**
     * Built once when the class loads, giving HOST followed by images/default_tiny.jpg.
     */
    public static final String URL_USER_DEFAULT_PHOTO = getUrlUserDefaultPhoto("tiny");

    public static String getUrlUserDefaultPhoto(String size) {
        // For size "small", this returns HOST followed by images/default_small.jpg.
        return HOST + "images/default_" + size + ".jpg";
    }

    // the address of a user's avatar in the size asked for, or of the default one
    public static String getUserPhoto(String photo, String fbId, String size) {
        // Null, an empty string and the literal text "null" all get the default picture in the
        // requested size.
        if (photo == null || "".equals(photo) || "null".equals(photo)) {
            return getUrlUserDefaultPhoto(size);
        }
        // Any other value is passed to the helper together with the size.
        return Helper.getProfilePicPath(photo, size);
    }
}
