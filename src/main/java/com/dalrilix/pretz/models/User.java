/*
 * Holds the logged-in user's mobile, nickname, avatar and qiniuToken in one lazily created
 * instance. The three profile strings start as "", while qiniuToken stays null until something
 * sets it.
 */
package com.dalrilix.pretz.models;

/**
 * The logged-in user. One process-wide instance is shared through getInstance.
 */
public class User {

    private static User instance;

    private String mobile = "";
    private String nickname = "";
    private String avatar = "";
    private String qiniuToken;

    public static User getInstance() {
        // The instance is created on the first call and returned on every later one, so a write
        // made through any caller is seen by all the others.
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getQiniuToken() {
        return qiniuToken;
    }

    public void setQiniuToken(String qiniuToken) {
        this.qiniuToken = qiniuToken;
    }
}
