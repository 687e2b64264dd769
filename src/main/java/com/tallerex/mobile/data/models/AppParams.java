/*
 * Holds app-wide settings delivered as one JSON object and stored as a row of the AppParamss table
 * through ReactiveAndroid. Every setting is a String, including the credit, discount and refill
 * amounts, so callers parse numbers themselves. Jackson binds each key through @JsonProperty on
 * the field or on its accessor pair, and any key not named here is parked in a map and re-emitted
 * on serialization. Most named keys are also columns; App_Tallerex_AllowSignup is bound to JSON
 * but carries no @Column.
 */
package com.tallerex.mobile.data.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.reactiveandroid.Model;
import com.reactiveandroid.annotation.Column;
import com.reactiveandroid.annotation.PrimaryKey;
import com.reactiveandroid.annotation.Table;
import com.tallerex.mobile.data.AppDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Null settings are left out of serialized output, and the keys that remain are written in the
 * listed order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "AffiliateScreenHeaderMessage",
        "AffiliateUserRewordAmount",
        "NewUserCreditAmount",
        "AffiliateUserCreditAmount",
        "AffiliateScreenShareMessage",
        "API_QA_TallerexURL_2",
        "API_PROD_TallerexURL",
        "AffiliateScreenShareMessageANDROID",
        "HelpPageUrl",
        "HowToPageUrl",
        "App_DefaultSourceLocation",
        "TOUPageUrl",
        "PrivacyPageURL",
        "ContactPageUrl",
        "App_BundleCreditDiscount",
        "App_BundleCreditAmount",
        "AutoRefillAmount",
        "AutoRefillThreshold",
        "HUB_BlockedCallerIdString",
        "App_Tallerex_AllowSignup"
})
@Table(database = AppDatabase.class, name = "AppParamss")
public class AppParams extends Model {

    // Row key with no @JsonProperty; it is read through getId and no method in this class assigns
    // it.
    @PrimaryKey(name = "id")
    private Long id;

    // The lower-case fields in this group are read and written by Jackson through the annotated
    // accessor pairs further down.
    @JsonProperty("AffiliateScreenHeaderMessage")
    @Column(name = "AffiliateScreenHeaderMessage")
    private String affiliateScreenHeaderMessage;

    // The key and column both use the Reword spelling as written; keys are matched exactly, so
    // changing the spelling in the annotations stops this payload key from binding.
    @JsonProperty("AffiliateUserRewordAmount")
    @Column(name = "AffiliateUserRewordAmount")
    private String affiliateUserRewordAmount;

    @JsonProperty("NewUserCreditAmount")
    @Column(name = "NewUserCreditAmount")
    private String newUserCreditAmount;

    @JsonProperty("AffiliateUserCreditAmount")
    @Column(name = "AffiliateUserCreditAmount")
    private String affiliateUserCreditAmount;

    // Kept as a raw string; no format is checked here.
    @JsonProperty("App_DefaultSourceLocation")
    @Column(name = "App_DefaultSourceLocation")
    private String app_DefaultSourceLocation;

    @JsonProperty("AffiliateScreenShareMessage")
    @Column(name = "AffiliateScreenShareMessage")
    private String affiliateScreenShareMessage;

    public Long getId() {
        return id;
    }

    // From here on, capitalised fields carry the annotations themselves, and their plain accessors
    // reach them without JSON annotations of their own.
    @JsonProperty("ContactPageUrl")
    @Column(name = "ContactPageUrl")
    private String ContactPageUrl;

    public String getContactPageUrl() {
        return ContactPageUrl;
    }

    public void setContactPageUrl(String contactPageUrl) {
        ContactPageUrl = contactPageUrl;
    }

    // Amount and discount are strings with getters only, so Jackson fills them through the
    // annotated fields and no method in this class changes them after parsing.
    @JsonProperty("App_BundleCreditAmount")
    @Column(name = "App_BundleCreditAmount")
    private String App_BundleCreditAmount;

    @JsonProperty("App_BundleCreditDiscount")
    @Column(name = "App_BundleCreditDiscount")
    private String App_BundleCreditDiscount;

    // Getter names drop the underscore used by the field, key and column.
    public String getAppBundleCreditAmount() {
        return App_BundleCreditAmount;
    }

    public String getAppBundleCreditDiscount() {
        return App_BundleCreditDiscount;
    }

    @JsonProperty("TOUPageUrl")
    @Column(name = "TOUPageUrl")
    private String TOUPageUrl;

    public String getTOUPageUrl() {
        return TOUPageUrl;
    }

    public void setTOUPageUrl(String touPageUrl) {
        TOUPageUrl = touPageUrl;
    }

    @JsonProperty("PrivacyPageURL")
    @Column(name = "PrivacyPageURL")
    private String PrivacyPageURL;

    public String getPrivacyPageURL() {
        return PrivacyPageURL;
    }

    public void setPrivacyPageURL(String privacyPageURL) {
        PrivacyPageURL = privacyPageURL;
    }

    @JsonProperty("HowToPageUrl")
    @Column(name = "HowToPageUrl")
    private String HowToPageUrl;

    public String getHowToPageUrl() {
        return HowToPageUrl;
    }

    public void setHowToPageUrl(String howToPageUrl) {
        HowToPageUrl = howToPageUrl;
    }

    @JsonProperty("HelpPageUrl")
    @Column(name = "HelpPageUrl")
    private String HelpPageUrl;

    public String getHelpPageUrl() {
        return HelpPageUrl;
    }

    public void setHelpPageUrl(String helpPageUrl) {
        HelpPageUrl = helpPageUrl;
    }

    @JsonProperty("AffiliateScreenShareMessageANDROID")
    @Column(name = "AffiliateScreenShareMessageANDROID")
    private String AffiliateScreenShareMessageANDROID;

    public String getAffiliateScreenShareMessageANDROID() {
        return AffiliateScreenShareMessageANDROID;
    }

    public void setAffiliateScreenShareMessageANDROID(String affiliateScreenShareMessageANDROID) {
        AffiliateScreenShareMessageANDROID = affiliateScreenShareMessageANDROID;
    }

    // The JSON key has a _2 suffix that the column and accessors lack, so the payload's
    // API_QA_TallerexURL_2 value is stored in the API_QA_TallerexURL column.
    @JsonProperty("API_QA_TallerexURL_2")
    @Column(name = "API_QA_TallerexURL")
    private String API_QA_TallerexURL;

    public String getAPI_QA_TallerexURL() {
        return API_QA_TallerexURL;
    }

    public void setAPI_QA_TallerexURL(String apiQaTallerexURL) {
        API_QA_TallerexURL = apiQaTallerexURL;
    }

    @JsonProperty("API_PROD_TallerexURL")
    @Column(name = "API_PROD_TallerexURL")
    private String API_PROD_TallerexURL;

    public String getAPI_PROD_TallerexURL() {
        return API_PROD_TallerexURL;
    }

    public void setAPI_PROD_TallerexURL(String apiProdTallerexURL) {
        API_PROD_TallerexURL = apiProdTallerexURL;
    }

    @JsonProperty("HUB_BlockedCallerIdString")
    @Column(name = "HUB_BlockedCallerIdString")
    private String HUB_BlockedCallerIdString;

    // Accessor names drop the HUB_ prefix used by the field, key and column.
    public String getBlockedCallerIdString() {
        return HUB_BlockedCallerIdString;
    }

    public void setBlockedCallerIdString(String blockedCallerIdString) {
        HUB_BlockedCallerIdString = blockedCallerIdString;
    }

    @JsonProperty("AffiliateScreenHeaderMessage")
    public String getAffiliateScreenHeaderMessage() {
        return affiliateScreenHeaderMessage;
    }

    @JsonProperty("AffiliateScreenHeaderMessage")
    public void setAffiliateScreenHeaderMessage(String affiliateScreenHeaderMessage) {
        this.affiliateScreenHeaderMessage = affiliateScreenHeaderMessage;
    }

    @JsonProperty("AffiliateUserRewordAmount")
    public String getAffiliateUserRewordAmount() {
        return affiliateUserRewordAmount;
    }

    @JsonProperty("AffiliateUserRewordAmount")
    public void setAffiliateUserRewordAmount(String affiliateUserRewordAmount) {
        this.affiliateUserRewordAmount = affiliateUserRewordAmount;
    }

    @JsonProperty("NewUserCreditAmount")
    public String getNewUserCreditAmount() {
        return newUserCreditAmount;
    }

    @JsonProperty("NewUserCreditAmount")
    public void setNewUserCreditAmount(String newUserCreditAmount) {
        this.newUserCreditAmount = newUserCreditAmount;
    }

    @JsonProperty("AffiliateUserCreditAmount")
    public String getAffiliateUserCreditAmount() {
        return affiliateUserCreditAmount;
    }

    @JsonProperty("AffiliateUserCreditAmount")
    public void setAffiliateUserCreditAmount(String affiliateUserCreditAmount) {
        this.affiliateUserCreditAmount = affiliateUserCreditAmount;
    }

    @JsonProperty("App_DefaultSourceLocation")
    public String getApp_DefaultSourceLocation() {
        return app_DefaultSourceLocation;
    }

    @JsonProperty("App_DefaultSourceLocation")
    public void setApp_DefaultSourceLocation(String app_DefaultSourceLocation) {
        this.app_DefaultSourceLocation = app_DefaultSourceLocation;
    }

    @JsonProperty("AffiliateScreenShareMessage")
    public String getAffiliateScreenShareMessage() {
        return affiliateScreenShareMessage;
    }

    @JsonProperty("AffiliateScreenShareMessage")
    public void setAffiliateScreenShareMessage(String affiliateScreenShareMessage) {
        this.affiliateScreenShareMessage = affiliateScreenShareMessage;
    }

    // Collects keys with no named property; it has no @Column, and each instance starts with an
    // empty map.
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // Returns the live map, not a copy, so each entry is written as a top-level key beside the
    // named ones.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Called once per unknown key during parsing; a repeated key keeps only its last value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // Refill amount and threshold are text like the other amounts and have getters only, so they
    // are set through the annotated fields during parsing.
    @JsonProperty("AutoRefillAmount")
    @Column(name = "AutoRefillAmount")
    private String AutoRefillAmount;

    @JsonProperty("AutoRefillThreshold")
    @Column(name = "AutoRefillThreshold")
    private String AutoRefillThreshold;

    // Has a JSON name but no @Column, so unlike its neighbours it is not mapped to a column of the
    // table.
    @JsonProperty("App_Tallerex_AllowSignup")
    private String AppTallerexAllowSignup;

    public String getAutoRefillAmount() {
        return AutoRefillAmount;
    }

    public String getAutoRefillThreshold() {
        return AutoRefillThreshold;
    }

    // Returns the flag as raw text; callers decide how to read it as true or false.
    public String getAppTallerexAllowSignup() {
        return AppTallerexAllowSignup;
    }

    public void setAppTallerexAllowSignup(String appTallerexAllowSignup) {
        AppTallerexAllowSignup = appTallerexAllowSignup;
    }
}
