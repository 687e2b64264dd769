/*
 * Maps one access-number record between a JSON payload and a row of the AccessCountrys table, so
 * the same object can be filled by Jackson and then saved or loaded through the ReactiveAndroid
 * Model base class. Jackson binds wire names through @JsonProperty on fields or on accessors,
 * while @Column gives each stored field its column name. Keys with no named property are kept in a
 * map and written back out on serialization, so unknown payload fields survive a round trip
 * through this object.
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
 * NON_NULL drops null String properties on output, but the two int fields are always written
 * because a primitive is never null; the listed order applies to output, and properties missing
 * from the list, such as ShortNumber, come after the listed ones.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "CountryName",
        "CountryDialCode",
        "CountryISO3",
        "CountryISO2",
        "RegionName",
        "LocalProvider",
        "LocalAreaCode",
        "Latitude",
        "Longitude",
        "DIDNumber",
        "DIDShortNumber",
        "SubSupplierID",
        "Priority"
})
@Table(database = AppDatabase.class, name = "AccessCountrys")
public class AccessCountry extends Model {
    // without json
    @PrimaryKey(name = "id")
    private Long id;

    // Stored column with no @JsonProperty and no accessor in this class, unlike the annotated
    // fields further down.
    @Column(name = "CountryCode")
    private String countryCode;

    public Long getId() {
        return id;
    }

    // Returns the DIDShortNumber field, so it always equals getDIDShortNumber; it does not read
    // the separate ShortNumber column.
    public String getAccessNumber() {
        return DIDShortNumber;
    }

    @Column(name = "CountryCode2")
    private String countryCode2;
    // with json

    @JsonProperty("CountryName")
    @Column(name = "CountryName")
    private String countryName;

    // Bound to JSON only through the annotated getter and setter below, not on the field, and kept
    // in its own column apart from DIDShortNumber.
    @Column(name = "ShortNumber")
    private String shortNumber;

    @JsonProperty("CountryName")
    public String getCountryName() {
        return countryName;
    }

    @JsonProperty("CountryName")
    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    @JsonProperty("ShortNumber")
    public String getShortNumber() {
        return shortNumber;
    }

    @JsonProperty("ShortNumber")
    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    // Returns the live map rather than a copy, so Jackson writes each collected entry as a
    // top-level key beside the named properties.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this once per incoming key that has no named property; a repeated key
    // overwrites the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // Has no @Column, unlike the mapped fields, and starts empty for each instance.
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("CountryDialCode")
    @Column(name = "CountryDialCode")
    private String CountryDialCode;

    @JsonProperty("CountryISO3")
    @Column(name = "CountryISO3")
    private String CountryISO3;

    @JsonProperty("CountryISO2")
    @Column(name = "CountryISO2")
    private String CountryISO2;

    @JsonProperty("RegionName")
    @Column(name = "RegionName")
    private String RegionName;

    @JsonProperty("LocalProvider")
    @Column(name = "LocalProvider")
    private String LocalProvider;

    @JsonProperty("LocalAreaCode")
    @Column(name = "LocalAreaCode")
    private String LocalAreaCode;

    // Coordinates stay as text exactly as received, so callers must parse them before any
    // arithmetic.
    @JsonProperty("Latitude")
    @Column(name = "Latitude")
    private String Latitude;

    @JsonProperty("Longitude")
    @Column(name = "Longitude")
    private String Longitude;

    @JsonProperty("DIDNumber")
    @Column(name = "DIDNumber")
    private String DIDNumber;

    @JsonProperty("DIDShortNumber")
    @Column(name = "DIDShortNumber")
    private String DIDShortNumber;

    // Primitive int, so a payload without SubSupplierID leaves it at 0, which cannot be told apart
    // from an explicit 0.
    @JsonProperty("SubSupplierID")
    @Column(name = "SubSupplierID")
    private int SubSupplierID;

    // Like SubSupplierID, it defaults to 0 when absent and is never omitted by NON_NULL.
    @JsonProperty("Priority")
    @Column(name = "Priority")
    private int Priority;

    public String getCountryDialCode() {
        return CountryDialCode;
    }

    public void setCountryDialCode(String countryDialCode) {
        CountryDialCode = countryDialCode;
    }

    public String getCountryISO3() {
        return CountryISO3;
    }

    public void setCountryISO3(String countryISO3) {
        CountryISO3 = countryISO3;
    }

    public String getCountryISO2() {
        return CountryISO2;
    }

    public void setCountryISO2(String countryISO2) {
        CountryISO2 = countryISO2;
    }

    public String getRegionName() {
        return RegionName;
    }

    public void setRegionName(String regionName) {
        RegionName = regionName;
    }

    public String getLocalProvider() {
        return LocalProvider;
    }

    public void setLocalProvider(String localProvider) {
        LocalProvider = localProvider;
    }

    public String getLocalAreaCode() {
        return LocalAreaCode;
    }

    public void setLocalAreaCode(String localAreaCode) {
        LocalAreaCode = localAreaCode;
    }

    public String getLatitude() {
        return Latitude;
    }

    public void setLatitude(String latitude) {
        Latitude = latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public void setLongitude(String longitude) {
        Longitude = longitude;
    }

    public String getDIDNumber() {
        return DIDNumber;
    }

    public void setDIDNumber(String didNumber) {
        DIDNumber = didNumber;
    }

    public String getDIDShortNumber() {
        return DIDShortNumber;
    }

    public void setDIDShortNumber(String didShortNumber) {
        DIDShortNumber = didShortNumber;
    }

    public int getSubSupplierID() {
        return SubSupplierID;
    }

    public void setSubSupplierID(int subSupplierID) {
        SubSupplierID = subSupplierID;
    }

    public int getPriority() {
        return Priority;
    }

    public void setPriority(int priority) {
        Priority = priority;
    }
}
