/*
 * Plain data holder for one investment project, keyed by an int slug passed to the constructor.
 * Every other field starts unset and is filled through setters. Money amounts are kept as strings
 * and are converted to int only inside getRemainPledgeCount, which works out how many more units
 * can be pledged. toString returns the name, so printing a Project shows its name.
 */
package com.dalrilix.pretz.models;

import com.dalrilix.pretz.Utils.MoneyFormat;

public class Project {

    private int slug;
    private String name;
    private String location;
    private int pledgeLimit;
    private int prePledgeLimit;
    private String logo;
    private String brief;
    private String collections;
    private String hits;
    private String recruitMoney;
    private String recruitCompleteMoney;
    private String recruitUnitMoney;
    private String prePledgeMoney;
    private int recruitNumber;
    private int state;
    private String recruitStartTime;
    private String pledgMoney;

    /**
     * The slug is the only constructor argument, and it is the value ProjectList.getProject
     * matches on.
     */
    public Project(int slug){
        this.slug = slug;
    }

    public int getPledgeLimit() {
        return pledgeLimit;
    }

    public int getPrePledgeLimit() {
        return prePledgeLimit;
    }

    public void setPledgeLimit(int pledgeLimit) {
        this.pledgeLimit = pledgeLimit;
    }

    public void setPrePledgeLimit(int prePledgeLimit) {
        this.prePledgeLimit = prePledgeLimit;
    }

    public String getRecruitUnitMoney() {
        return recruitUnitMoney;
    }

    public void setRecruitUnitMoney(String recruitUnitMoney) {
        this.recruitUnitMoney = recruitUnitMoney;
    }

    public String getRecruitStartTime() {
        return recruitStartTime;
    }

    public void setRecruitStartTime(String recruitStartTime) {
        this.recruitStartTime = recruitStartTime;
    }

    public String getPledgMoney() {
        return pledgMoney;
    }

    public void setPledgMoney(String pledgMoney) {
        this.pledgMoney = pledgMoney;
    }

    public String getRecruitCompleteMoney() {
        return recruitCompleteMoney;
    }

    public void setRecruitCompleteMoney(String recruitCompleteMoney) {
        this.recruitCompleteMoney = recruitCompleteMoney;
    }

    public String getPrePledgeMoney() {
        return prePledgeMoney;
    }

    public void setPrePledgeMoney(String prePledgeMoney) {
        this.prePledgeMoney = prePledgeMoney;
    }

    public String getRecruitMoney() {
        return recruitMoney;
    }

    public void setRecruitMoney(String recruitMoney) {
        this.recruitMoney = recruitMoney;
    }

    public int getRecruitNumber() {
        return recruitNumber;
    }

    public void setRecruitNumber(int recruitNumber) {
        this.recruitNumber = recruitNumber;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getSlug() {
        return slug;
    }

    public void setSlug(int slug) {
        this.slug = slug;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getCollections() {
        return collections;
    }

    public void setCollections(String collections) {
        this.collections = collections;
    }

    public String getHits() {
        return hits;
    }

    public void setHits(String hits) {
        this.hits = hits;
    }

    /**
     * Converts the total, completed, pledged and unit amounts with MoneyFormat.StringToInt. It
     * then subtracts completed and pledged from the total and divides the rest by the unit amount.
     */
    public int getRemainPledgeCount(){
        int total = MoneyFormat.StringToInt(recruitMoney);
        int complete = MoneyFormat.StringToInt(recruitCompleteMoney);
        int pledged = MoneyFormat.StringToInt(pledgMoney);
        int singleCost = MoneyFormat.StringToInt(recruitUnitMoney);

        // Integer division truncates: total 10000, complete 3000, pledged 2000 and unit 1500 give
        // 5000 / 1500 = 3. A unit amount of 0 throws ArithmeticException, and a negative remainder
        // gives a count of zero or below.
        return (total - complete - pledged) / singleCost;
    }

    @Override
    public String toString() {
        // Returns null when no name has been set.
        return name;
    }
}
