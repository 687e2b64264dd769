/*
 * Maps one extension entry to the SQLite table "Extensions" and to JSON through Jackson. Nine
 * fields are bound to JSON keys, and packRegId is a stored column whose JSON name comes from its
 * accessors. Unlike the other models it has no any-setter map, so how an unknown JSON key is
 * handled depends on the ObjectMapper's settings; with Jackson's defaults it causes a parse error.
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
 * Null fields are left out when writing, and the nine listed keys are written in this order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "DidPoolId",
    "Number",
    "Divert",
    "DirectToVM",
    "Active",
    "Description",
    "Multiplier",
    "InternalPMP",
    "ExternalPMP"
})
@Table(database = AppDatabase.class, name = "Extensions")
public class Extension extends Model {

    // Active, DirectToVM and Number are boxed Integers, so a missing JSON key leaves them null
    // rather than 0, and callers must check before they unbox.
    @Column(name = "Active")
    @JsonProperty("Active")
    private Integer active;
    @Column(name = "Description")
    @JsonProperty("Description")
    private String description;
    @Column(name = "DidPoolId")
    @JsonProperty("DidPoolId")
    private String didPoolId;
    @Column(name = "DirectToVM")
    @JsonProperty("DirectToVM")
    private Integer directToVM;
    @Column(name = "Divert")
    @JsonProperty("Divert")
    private String divert;
    // Multiplier and the two PMP values are single-precision Floats, so a value parsed from JSON
    // decimal text may not match it exactly.
    @Column(name = "ExternalPMP")
    @JsonProperty("ExternalPMP")
    private Float externalPMP;
    @Column(name = "InternalPMP")
    @JsonProperty("InternalPMP")
    private Float internalPMP;
    @Column(name = "Multiplier")
    @JsonProperty("Multiplier")
    private Float multiplier;
    @Column(name = "Number")
    @JsonProperty("Number")
    private Integer number;
    // This column has no @JsonProperty, but its public getter and setter still expose it to
    // Jackson as "packRegId". It is not in the order list, so it is written after the listed keys
    // when it is non-null.
    @Column(name = "PackRegId")
    private String packRegId;

    @PrimaryKey(name = "id")
    private Long id;


    // The primary key can only be read here; no code in this class assigns it.
    public Long getId() {
        return id;
    }

    @JsonProperty("DidPoolId")
    public String getDidPoolId() {
        return didPoolId;
    }

    @JsonProperty("DidPoolId")
    public void setDidPoolId(String didPoolId) {
        this.didPoolId = didPoolId;
    }

    @JsonProperty("Number")
    public Integer getNumber() {
        return number;
    }

    @JsonProperty("Number")
    public void setNumber(Integer number) {
        this.number = number;
    }

    @JsonProperty("Divert")
    public String getDivert() {
        return divert;
    }

    @JsonProperty("Divert")
    public void setDivert(String divert) {
        this.divert = divert;
    }

    @JsonProperty("DirectToVM")
    public Integer getDirectToVM() {
        return directToVM;
    }

    @JsonProperty("DirectToVM")
    public void setDirectToVM(Integer directToVM) {
        this.directToVM = directToVM;
    }

    @JsonProperty("Active")
    public Integer getActive() {
        return active;
    }

    @JsonProperty("Active")
    public void setActive(Integer active) {
        this.active = active;
    }

    @JsonProperty("Description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("Description")
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty("Multiplier")
    public Float getMultiplier() {
        return multiplier;
    }

    @JsonProperty("Multiplier")
    public void setMultiplier(Float multiplier) {
        this.multiplier = multiplier;
    }

    @JsonProperty("InternalPMP")
    public Float getInternalPMP() {
        return internalPMP;
    }

    @JsonProperty("InternalPMP")
    public void setInternalPMP(Float internalPMP) {
        this.internalPMP = internalPMP;
    }

    @JsonProperty("ExternalPMP")
    public Float getExternalPMP() {
        return externalPMP;
    }

    @JsonProperty("ExternalPMP")
    public void setExternalPMP(Float externalPMP) {
        this.externalPMP = externalPMP;
    }

    public String getPackRegId() {
        return packRegId;
    }

    public void setPackRegId(String packRegId) {
        this.packRegId = packRegId;
    }

}
