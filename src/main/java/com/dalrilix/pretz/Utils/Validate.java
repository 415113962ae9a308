package com.dalrilix.pretz.Utils;

/**
 * Form checks shared by the login, signup, password and certification screens.
 */
public class Validate {

    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }

    // 11位大陆手机号
    public static boolean isMobile(String mobile) {
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    // 2-12个汉字的姓名
    public static boolean isUsername(String name) {
        return name != null && name.matches("[\\u4e00-\\u9fa5]{2,12}");
    }

    // 8-32位的数字或字母
    public static boolean isPasswordRight(String password) {
        return password != null && password.matches("[0-9A-Za-z]{8,32}");
    }

    // 15位数字, 或17位数字加一位数字或X
    public static boolean isIdCard(String idCard) {
        return idCard != null && idCard.matches("\\d{15}|\\d{17}[\\dXx]");
    }
}
