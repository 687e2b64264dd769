/*
 * Carries a caller number with its two country codes, device type and id, and an override flag,
 * both as JSON bound by Jackson and as a row of the AuthNumber table through ReactiveAndroid.
 */
package com.tallerex.mobile.data.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.reactiveandroid.Model;
import com.reactiveandroid.annotation.Column;
import com.reactiveandroid.annotation.PrimaryKey;
import com.reactiveandroid.annotation.Table;
import com.tallerex.mobile.data.AppDatabase;

/**
 * Null fields are omitted on output and the rest follow the listed order; only CallerID and Iso3
 * have accessors, so Jackson reaches the other four through their annotated fields.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "CallerID",
        "Iso3",
        "Iso2",
        "DeviceType",
        "DeviceId",
        "ServerOverride"
})
@Table(database = AppDatabase.class, name = "AuthNumber")
public class AuthNumber extends Model {
    // without json
    @PrimaryKey(name = "id")
    private Long id;

    public Long getId() {
        return id;
    }
    // with json

    @JsonProperty("CallerID")
    @Column(name = "CallerID")
    private String callerID;

    @JsonProperty("Iso3")
    @Column(name = "Iso3")
    private String iso3;

    @JsonProperty("Iso2")
    @Column(name = "Iso2")
    private String iso2;

    @JsonProperty("DeviceType")
    @Column(name = "DeviceType")
    private String deviceType;

    @JsonProperty("DeviceId")
    @Column(name = "DeviceId")
    private String deviceId;

    // Boxed Boolean, so an absent value stays null and is left out of serialized JSON, where a
    // primitive boolean would default to false and always be written.
    @JsonProperty("ServerOverride")
    @Column(name = "ServerOverride")
    private Boolean ServerOverride;

    @JsonProperty("CallerID")
    public String getCallerID() {
        return callerID;
    }

    @JsonProperty("CallerID")
    public void setCallerID(String callerID) {
        this.callerID = callerID;
    }

    @JsonProperty("Iso3")
    public String getIso3() {
        return iso3;
    }

    @JsonProperty("Iso3")
    public void setIso3(String iso3) {
        this.iso3 = iso3;
    }
}
