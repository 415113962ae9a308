/*
 * Holds a user's payment details in one process-wide instance: real name, card number, an enable
 * flag, an auto-transfer authorization flag and a background type. getInstance creates an empty
 * PaymentUser on the first call and then returns that same object. setInstance replaces it, and
 * every later getInstance caller sees the replacement.
 */
package com.dalrilix.pretz.models;

public class PaymentUser {

    private static PaymentUser instance;

    private String realname = null;
    private String cardNo = null;
    /**
     * These boxed Booleans stay null until they are set, so unboxing a getter result before that
     * throws NullPointerException.
     */
    private Boolean enable;
    private Boolean authorizeAutoTransfer;
    private int backgroundType = 0;

    public PaymentUser(){
    }

    public PaymentUser(String realname, String cardNo){
        this.realname = realname;
        this.cardNo = cardNo;
    }

    public static PaymentUser getInstance(){
        if (instance == null) {
            instance = new PaymentUser();
        }
        return instance;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public int getBackgroundType() {
        return backgroundType;
    }

    public void setBackgroundType(int backgroundType) {
        this.backgroundType = backgroundType;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Boolean getAuthorizeAutoTransfer() {
        return authorizeAutoTransfer;
    }

    public void setAuthorizeAutoTransfer(Boolean authorizeAutoTransfer) {
        this.authorizeAutoTransfer = authorizeAutoTransfer;
    }

    public static void setInstance(PaymentUser instance) {
        PaymentUser.instance = instance;
    }
}
