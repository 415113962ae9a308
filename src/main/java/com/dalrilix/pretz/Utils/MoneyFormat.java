package com.dalrilix.pretz.Utils;

public class MoneyFormat {
    public static int StringToInt(String strMoney) {
        double floatMoney = Double.parseDouble(strMoney);
        int intMoney = (int) floatMoney;
        return intMoney;
    }
}
