/*
 * Mutable holder for a user's account and session details: name, password, email, currency, IP,
 * language, session id and a Facebook flag. Every field is set through a constructor or a setter
 * and read back through the getters, with no checks, so any field can be null. The one exception
 * is the time zone getter, which works out its value from the device each time it is called.
 */
package com.tallerex.mobile.common;

import java.util.TimeZone;

public class User {
    private String firstName;
    private String lastName;
    private String password;
    private String emailAddress;
    private String currency;
    private String currencyCode;

    private String userIp;
    private String systemTimeZone;
    private String browserLanguage;
    private String sessionID;
    private String userLanguage;
    /**
     * Defaults to false, and the all-fields constructor does not set it, so only setFb changes it.
     */
    private boolean isFb;

    /**
     * Leaves every string field null until its setter is called.
     */
    public User() {
    }

    public boolean isFb() {
        return isFb;
    }

    public void setFb(boolean fb) {
        this.isFb = fb;
    }

    /**
     * Copies the eleven values in the order given, with no null or format checks; isFb stays
     * false.
     */
    public User(String firstName, String lastName, String password,
                String emailAddress, String currency, String currencyCode,
                String userIp, String systemTimeZone, String browserLanguage,
                String sessionID, String userLanguage) {
        super();
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.emailAddress = emailAddress;
        this.currency = currency;
        this.currencyCode = currencyCode;
        this.userIp = userIp;
        this.systemTimeZone = systemTimeZone;
        this.browserLanguage = browserLanguage;
        this.sessionID = sessionID;
        this.userLanguage = userLanguage;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    /**
     * Built from the device's default time zone at each call: the raw offset in milliseconds,
     * without daylight saving, so a zone at UTC+2 gives "7200000".
     */
    public String getSystemTimeZone() {
        return String.valueOf(TimeZone.getDefault().getRawOffset());
    }

    public void setSystemTimeZone(String systemTimeZone) {
        this.systemTimeZone = systemTimeZone;
    }

    public String getBrowserLanguage() {
        return browserLanguage;
    }

    public void setBrowserLanguage(String browserLanguage) {
        this.browserLanguage = browserLanguage;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getUserLanguage() {
        return userLanguage;
    }

    public void setUserLanguage(String userLanguage) {
        this.userLanguage = userLanguage;
    }

}
