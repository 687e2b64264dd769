/*
 * Maps one country entry to the SQLite table "Countrys" through ReactiveAndroid and to a JSON
 * object through Jackson. Each key is bound on the field and again on its accessors, and the
 * column names repeat the JSON keys. Every value, the coordinates and zoom level included, is kept
 * as a String. Unknown keys go into a side map so that parsing does not reject them.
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
 * Null fields are left out when writing, and the listed keys are written in this order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "CountryName",
    "CountryCode",
    "CountryCode2",
    "Latitude",
    "Longitude",
    "ZoomLevel"
})
@Table(database = AppDatabase.class, name = "Countrys")
public class Country extends Model {

    @Column(name = "CountryCode")
    @JsonProperty("CountryCode")
    private String countryCode;
    @Column(name = "CountryCode2")
    @JsonProperty("CountryCode2")
    private String countryCode2;
    @Column(name = "CountryName")
    @JsonProperty("CountryName")
    private String countryName;
    // Latitude, longitude and zoom level are stored as text exactly as received; any caller that
    // needs numbers has to parse them and handle a null or a malformed value itself.
    @Column(name = "Latitude")
    @JsonProperty("Latitude")
    private String latitude;
    @Column(name = "Longitude")
    @JsonProperty("Longitude")
    private String longitude;
    @Column(name = "ZoomLevel")
    @JsonProperty("ZoomLevel")
    private String zoomLevel;

    // The primary key has only a getter here; no code in this class assigns it.
    @PrimaryKey(name = "id")
    private Long id;


    public Long getId()
    {
        return id;
    }

    @JsonProperty("CountryName")
    public String getCountryName() {
        return countryName;
    }

    @JsonProperty("CountryName")
    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    @JsonProperty("CountryCode")
    public String getCountryCode() {
        return countryCode;
    }

    @JsonProperty("CountryCode")
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @JsonProperty("CountryCode2")
    public String getCountryCode2() {
        return countryCode2;
    }

    @JsonProperty("CountryCode2")
    public void setCountryCode2(String countryCode2) {
        this.countryCode2 = countryCode2;
    }

    @JsonProperty("Latitude")
    public String getLatitude() {
        return latitude;
    }

    @JsonProperty("Latitude")
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    @JsonProperty("Longitude")
    public String getLongitude() {
        return longitude;
    }

    @JsonProperty("Longitude")
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    @JsonProperty("ZoomLevel")
    public String getZoomLevel() {
        return zoomLevel;
    }

    @JsonProperty("ZoomLevel")
    public void setZoomLevel(String zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    // Gathers JSON keys that match no mapped field through the any-setter. The any-getter returns
    // this same live map and writes its entries back out, so extra keys survive a parse-and-write
    // round trip.
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
