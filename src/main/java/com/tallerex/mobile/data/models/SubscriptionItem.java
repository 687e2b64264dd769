/*
 * Stores one subscription item as a row of the SubscriptionItems table. The row holds a product id
 * and prices, the original phone prefix and number, a location split into country, state, city and
 * area parts, and totals for minutes, TotalDIDPrice and package balance. Setters fill the columns
 * one at a time and getters read them back, with some getters replacing a missing value by a
 * default. The discounted price, the coupon and the pay-method flag have no @Column, so they live
 * only in memory and are not saved with the row.
 */
package com.tallerex.mobile.data.models;

import com.reactiveandroid.Model;
import com.reactiveandroid.annotation.Column;
import com.reactiveandroid.annotation.PrimaryKey;
import com.reactiveandroid.annotation.Table;
import com.tallerex.mobile.data.AppDatabase;

@Table(database = AppDatabase.class, name = "SubscriptionItems")
public class SubscriptionItem extends Model {

    @PrimaryKey(name = "id")
    private Long id;
    @Column(name = "ProductID")
    private String ProductID;
    /**
     * Primitive columns such as fee, additionalMinutePrice and status read as 0 when never set,
     * while the String columns read as null.
     */
    @Column(name = "fee")
    private double fee;
    @Column(name = "AdditionalMinutePrice")
    private double additionalMinutePrice;
    @Column(name = "original_phone_code_prefix")
    private String original_phone_code_prefix;
    @Column(name = "original_my_phone")
    private String original_my_phone;
    @Column(name = "tallerexCountryCode")
    private String tallerexCountryCode;
    @Column(name = "status")
    private int status;
    @Column(name = "countryCode")
    private String countryCode;
    @Column(name = "countryCode2")
    private String countryCode2;
    @Column(name = "countryFullName")
    private String countryFullName;
    @Column(name = "tallerexCountryCodeID")
    private String tallerexCountryCodeID;
    @Column(name = "countryDialCode")
    private String countryDialCode;
    @Column(name = "cityName")
    private String cityName;
    @Column(name = "stateName")
    private String stateName;
    @Column(name = "stateFullName")
    private String stateFullName;
    @Column(name = "areaCode")
    private String areaCode;
    /**
     * Stored as text rather than a boolean; getHas_sublocations decides how a missing value is
     * read.
     */
    @Column(name = "has_sublocations")
    private String has_sublocations;
    @Column(name = "countryLocation")
    private String countryLocation;
    @Column(name = "stateLocation")
    private String stateLocation;
    @Column(name = "tallerexLocation")
    private String tallerexLocation;

    /**
     * The column is named TotalMinutes while the field is minutes, and the value is kept as a
     * double even though getMinutes returns an int.
     */
    @Column(name = "TotalMinutes")
    private double minutes;
    @Column(name = "TotalDIDPrice")
    private double totalDIDPrice;
    @Column(name = "TotalPackageBalance")
    private double totalPackageBalance;

    /**
     * These boxed types let null mean "not set", which a primitive double or boolean could not
     * express.
     */
    private Double priceAfterDiscount;

    private String coupon;

    private Boolean needPayMethod;

    /**
     * There is no setter for id; it is only read back as the row's primary key.
     */
    public Long getId() {
        return id;
    }

    public String getProductID() {
        return ProductID;
    }

    public void setProductID(String productID) {
        ProductID = productID;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public double getAdditionalMinutePrice() {
        return additionalMinutePrice;
    }

    public void setAdditionalMinutePrice(double additionalMinutePrice) {
        this.additionalMinutePrice = additionalMinutePrice;
    }

    public String getOriginal_phone_code_prefix() {
        return original_phone_code_prefix;
    }

    public void setOriginal_phone_code_prefix(String original_phone_code_prefix) {
        this.original_phone_code_prefix = original_phone_code_prefix;
    }

    public String getOriginal_my_phone() {
        return original_my_phone;
    }

    public void setOriginal_my_phone(String original_my_phone) {
        this.original_my_phone = original_my_phone;
    }

    public String getHas_sublocations() {

        // A null value is reported as the string "false", but the field itself stays null, so
        // saving the row still writes null.
        if (has_sublocations == null)
            return "false";
        return has_sublocations;
    }

    public void setHas_sublocations(String has_sublocations) {
        this.has_sublocations = has_sublocations;
    }

    public String getTallerexCountryCode() {
        return tallerexCountryCode;
    }

    public void setTallerexCountryCode(String tallerexCountryCode) {
        this.tallerexCountryCode = tallerexCountryCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode2() {
        return countryCode2;
    }

    public void setCountryCode2(String countryCode2) {
        this.countryCode2 = countryCode2;
    }

    public String getCountryFullName() {
        return countryFullName;
    }

    public void setCountryFullName(String countryFullName) {
        this.countryFullName = countryFullName;
    }

    public String getStateFullName() {
        // Unlike getHas_sublocations, this getter writes "" back into the field, so once it has
        // been called a later save stores "" instead of null; getStateName behaves the same way.
        if (stateFullName == null)
            stateFullName = "";
        return stateFullName;
    }

    public void setStateFullName(String stateFullName) {
        this.stateFullName = stateFullName;
    }

    public String getTallerexCountryCodeID() {
        return tallerexCountryCodeID;
    }

    public void setTallerexCountryCodeID(String tallerexCountryCodeID) {
        this.tallerexCountryCodeID = tallerexCountryCodeID;
    }

    public String getCountryDialCode() {
        return countryDialCode;
    }

    public void setCountryDialCode(String countryDialCode) {
        this.countryDialCode = countryDialCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getStateName() {
        if (stateName == null)
            stateName = "";
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getCountryLocation() {
        return countryLocation;
    }

    public void setCountryLocation(String countryLocation) {
        this.countryLocation = countryLocation;
    }

    public String getStateLocation() {
        return stateLocation;
    }

    public void setStateLocation(String stateLocation) {
        this.stateLocation = stateLocation;
    }

    public String getTallerexLocation() {
        return tallerexLocation;
    }

    public void setTallerexLocation(String tallerexLocation) {
        this.tallerexLocation = tallerexLocation;
    }

    public int getMinutes() {
        // The cast truncates toward zero, so a stored 12.9 is returned as 12 and -1.5 as -1, while
        // the stored value keeps its fraction.
        return (int) minutes;
    }

    public void setMinutes(double minutes) {
        this.minutes = minutes;
    }

    public double getTotalDIDPrice() {
        return totalDIDPrice;
    }

    public void setTotalDIDPrice(double totalDIDPrice) {
        this.totalDIDPrice = totalDIDPrice;
    }

    public double getTotalPackageBalance() {
        return totalPackageBalance;
    }

    public void setTotalPackageBalance(double totalPackageBalance) {
        this.totalPackageBalance = totalPackageBalance;
    }

    /**
     * Returns the boxed value, which is null until setNeedPayMethod is called; unboxing that null
     * into a boolean throws NullPointerException.
     */
    public Boolean isNeedPayMethod() {
        return needPayMethod;
    }

    public void setNeedPayMethod(Boolean needPayMethod) {
        this.needPayMethod = needPayMethod;
    }

    /**
     * This is null until set, and since it is not a column, an item read back from the table has
     * it null again.
     */
    public Double getPriceAfterDiscount() {
        return priceAfterDiscount;
    }

    public void setPriceAfterDiscount(Double priceAfterDiscount) {
        this.priceAfterDiscount = priceAfterDiscount;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }
}
