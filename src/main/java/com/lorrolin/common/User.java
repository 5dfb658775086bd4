package com.lorrolin.common;

public class User {
    public int id;
    // Volley refuses null form values, so every string starts empty
    public String username = "";
    public String password = "";
    public String name = "";
    public String facebookID = "";
    public String googleID = "";
    public String gender = "";
    public String photoUrl = "";
    public String friendsList = "";
}
