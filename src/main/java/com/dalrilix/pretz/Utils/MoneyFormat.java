package com.dalrilix.pretz.Utils;

public class MoneyFormat {
    public static int StringToInt(String strMoney) {
        float floatMoney = Float.parseFloat(strMoney);
        int intMoney = (int) floatMoney;
        return intMoney;
    }
}
