/*
 * Builds intent-extra key strings by appending names to one shared package-based prefix, so every
 * extra key lives in the same namespace and senders and receivers must share these constants.
 */
package com.dalrilix.pretz;

public class Intents {
    private static final String INTENT_PREFIX = "com.dalrilix.pretz.";
    public static final String INTENT_EXTRA_PREFIX = INTENT_PREFIX + "extra.";

    public static final String PROJECT_SLUG = INTENT_EXTRA_PREFIX + "project_slug";
    public static final String PROJECT_FLAG = INTENT_EXTRA_PREFIX + "project_flag";
    public static final String FLAG_PLEDGE = INTENT_EXTRA_PREFIX + "flag_pledge";//pledge状态
    public static final String YEEPAY_WEBVIEW = INTENT_EXTRA_PREFIX + "yeepay_webview";
}
