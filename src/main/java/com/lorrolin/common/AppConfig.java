/*
 * Reads the server's base address from a bundled properties resource when the class loads, and
 * appends endpoint paths to it directly, so the host setting must already end in any separator the
 * paths need.
 */
package com.lorrolin.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {
    // the server's address is a setting: host in lorrolin.properties
    public static final String HOST = setting("host");
    public static final String URL_REGISTER = HOST + "user/register";
    public static final String URL_USER_FOLLOW_UNFOLLOW = HOST + "user/follow";

    /**
     * Loads the resource afresh on every call, and any read error becomes an
     * IllegalStateException.
     */
    private static String setting(String name) {
        Properties settings = new Properties();
        try (InputStream in = AppConfig.class.getResourceAsStream("/lorrolin.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read lorrolin.properties", e);
        }
        return settings.getProperty(name);
    }
}
