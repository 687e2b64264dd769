/*
 * Maps one sub-location both as a Jackson JSON object and as a row of the SubLocations table
 * through ReActiveAndroid's Model. Each listed JSON key fills the field of the same name, and that
 * field is stored in a column of the same name. NON_NULL leaves null fields out when the object is
 * written back to JSON, and @JsonPropertyOrder fixes the key order of that output. Keys not listed
 * go into additionalProperties, which has no @Column.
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
 * A state or city of a DID country, from ShowDidLocations. All values are kept as text;
 * TallerexCountryCodeID is matched unquoted in SQL.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "FullName",
    "StateName",
    "CityName",
    "AreaCode",
    "CountryDialCode",
    "TallerexCountryCodeID",
    "CountryName",
    "Latitude",
    "Longitude",
    "ZoomLevel"
})
@Table(database = AppDatabase.class, name = "SubLocations")
public class SubLocation extends Model {

    // Row key for ReActiveAndroid; the server's keys do not include it, so it is null on an object
    // just read from JSON.
    @PrimaryKey(name = "id")
    private Long id;
    @Column(name = "FullName")
    @JsonProperty("FullName")
    private String fullName;
    @Column(name = "StateName")
    @JsonProperty("StateName")
    private String stateName;
    @Column(name = "CityName")
    @JsonProperty("CityName")
    private String cityName;
    @Column(name = "AreaCode")
    @JsonProperty("AreaCode")
    private String areaCode;
    @Column(name = "CountryDialCode")
    @JsonProperty("CountryDialCode")
    private String countryDialCode;
    @Column(name = "TallerexCountryCodeID")
    @JsonProperty("TallerexCountryCodeID")
    private String tallerexCountryCodeID;
    @Column(name = "CountryName")
    @JsonProperty("CountryName")
    private String countryName;
    // Coordinates and zoom are kept as text, so a value that is not a number only fails where a
    // caller parses it.
    @Column(name = "Latitude")
    @JsonProperty("Latitude")
    private String latitude;
    @Column(name = "Longitude")
    @JsonProperty("Longitude")
    private String longitude;
    @Column(name = "ZoomLevel")
    @JsonProperty("ZoomLevel")
    private String zoomLevel;

    // Collects unknown JSON keys instead of letting deserialization fail on them; it is not one of
    // the table's columns.
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Long getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public String getStateName() {
        return stateName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getCountryDialCode() {
        return countryDialCode;
    }

    public String getTallerexCountryCodeID() {
        return tallerexCountryCodeID;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getZoomLevel() {
        return zoomLevel;
    }

    // Returns the live map, so changes made through it change what is written out; its entries
    // appear as top-level keys beside the listed ones.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated key replaces the earlier value.
        this.additionalProperties.put(name, value);
    }
}
