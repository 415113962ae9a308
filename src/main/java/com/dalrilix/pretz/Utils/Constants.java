/*
 * Holds app-wide constant values: base addresses for API and web requests, an app id string, three
 * integer project-state codes and the update-check address.
 */
package com.dalrilix.pretz.Utils;

public class Constants {
    public static final String BASE_API_URL = "http://api.company.example/";
    public static final String BASE_WEB_URL = "http://www.company.example/";
    public static final String WEIXIN_ID = "YOUR_WEIXIN_APP_ID";
    public static final int PROJECT_STATE_PREPLEDGE = 3;
    public static final int PROJECT_STATE_PLEDGE = 4;
    public static final int PROJECT_STATE_FINISHED = 5;
    public static final String UPDATE_VERSION = "http://app-update.example/api/v1/update/pretz/version/";
}
