/*
 * Turns a decimal money string into an int by truncation: "12.9" gives 12.
 */
package com.dalrilix.pretz.Utils;

public class MoneyFormat {
    public static int StringToInt(String strMoney) {
        return (int) Double.parseDouble(strMoney);
    }
}
