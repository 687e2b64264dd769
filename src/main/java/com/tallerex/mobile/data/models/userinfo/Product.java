/*
 * Represents one product entry that Jackson parses from JSON and that is stored as a row of the
 * Products table. Each annotated field maps one name to both a JSON key and a column. The minute
 * counts and the additional minute price are kept as strings, and only Price is a Double. The
 * pack_id and pack_reg_id columns carry no JSON annotation and are set through their setters. Keys
 * with no named property collect in additionalProperties.
 */
package com.tallerex.mobile.data.models.userinfo;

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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "DID",
        "Divert",
        "Name",
        "ProductID",
        "TotalMinutes",
        "RemainingMinutes",
        "ProductType",
        "AdditionalMinutePrice",
        "Price",
        "DIDLocation",
        "DivertLocation",
        "Freetext",
        "DivertLocationISO",
        "DIDLocationISO"})
@Table(database = AppDatabase.class, name = "Products")
public class Product extends Model {

    // Row key for Products; no setter is declared for it.
    @PrimaryKey(name = "id")
    private Long id;
    // Jackson ties this field to its accessors by the explicit name DID, so they form one property
    // even though the field is spelled with a lowercase d.
    @JsonProperty("DID")
    @Column(name = "DID")
    private String dID;
    @JsonProperty("Divert")
    @Column(name = "Divert")
    private String divert;
    @JsonProperty("Name")
    @Column(name = "Name")
    private String name;
    @JsonProperty("ProductID")
    @Column(name = "ProductID")
    private String productID;
    // Minute counts are stored as text, unlike the Double price below. Callers must parse them
    // before any arithmetic and must handle null when the key was absent.
    @JsonProperty("TotalMinutes")
    @Column(name = "TotalMinutes")
    private String totalMinutes;
    @JsonProperty("RemainingMinutes")
    @Column(name = "RemainingMinutes")
    private String remainingMinutes;
    @JsonProperty("ProductType")
    @Column(name = "ProductType")
    private String productType;
    @JsonProperty("AdditionalMinutePrice")
    @Column(name = "AdditionalMinutePrice")
    private String additionalMinutePrice;
    // Boxed, so it is null rather than 0 when Price is missing.
    @JsonProperty("Price")
    @Column(name = "Price")
    private Double price;
    // Linked to getDIDLocation and setDIDLocation by the shared explicit name DIDLocation.
    @JsonProperty("DIDLocation")
    @Column(name = "DIDLocation")
    private String dIDLocation;
    @JsonProperty("DivertLocation")
    @Column(name = "DivertLocation")
    private String divertLocation;
    @JsonProperty("Freetext")
    @Column(name = "Freetext")
    private String freetext;
    // The JSON keys DivertLocationISO and DIDLocationISO bind through these field annotations,
    // because the matching getters and setters carry no @JsonProperty.
    @JsonProperty("DivertLocationISO")
    @Column(name = "DivertLocationISO")
    private String DivertLocationISO;
    @JsonProperty("DIDLocationISO")
    @Column(name = "DIDLocationISO")
    private String DIDLocationISO;

    // Primitive, so it reads 0 rather than null until setPack_id is called. An unset value
    // therefore cannot be told apart from an explicit 0.
    @Column(name = "pack_id")
    private long pack_id;
    // Column with no JSON annotation; it stays null until setPack_reg_id is called.
    @Column(name = "pack_reg_id")
    private String pack_reg_id;

    // Holds JSON keys with no named property. It is not a column, so these values are not saved
    // with the row.
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Long getId() {
        return id;
    }

    public String getDIDLocationISO() {
        return DIDLocationISO;
    }

    public void setDIDLocationISO(String DIDLocationISO) {
        // The parameter has the same name as the field, so the this. prefix is needed for the
        // assignment to reach the field and not the parameter.
        this.DIDLocationISO = DIDLocationISO;
    }

    public String getDivertLocationISO() {
        return DivertLocationISO;
    }

    public void setDivertLocationISO(String divertLocationISO) {
        this.DivertLocationISO = divertLocationISO;
    }

    public long getPack_id() {
        return pack_id;
    }

    public void setPack_id(long pack_id) {
        this.pack_id = pack_id;
    }

    public String getPack_reg_id() {
        return pack_reg_id;
    }

    public void setPack_reg_id(String pack_reg_id) {
        this.pack_reg_id = pack_reg_id;
    }

    @JsonProperty("DID")
    public String getDID() {
        return dID;
    }

    @JsonProperty("DID")
    public void setDID(String DID) {
        this.dID = DID;
    }

    @JsonProperty("Divert")
    public String getDivert() {
        return divert;
    }

    @JsonProperty("Divert")
    public void setDivert(String divert) {
        this.divert = divert;
    }

    @JsonProperty("Name")
    public String getName() {
        return name;
    }

    @JsonProperty("Name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("ProductID")
    public String getProductID() {
        return productID;
    }

    @JsonProperty("ProductID")
    public void setProductID(String productID) {
        this.productID = productID;
    }

    @JsonProperty("TotalMinutes")
    public String getTotalMinutes() {
        return totalMinutes;
    }

    @JsonProperty("TotalMinutes")
    public void setTotalMinutes(String totalMinutes) {
        this.totalMinutes = totalMinutes;
    }

    @JsonProperty("RemainingMinutes")
    public String getRemainingMinutes() {
        return remainingMinutes;
    }

    @JsonProperty("RemainingMinutes")
    public void setRemainingMinutes(String remainingMinutes) {
        this.remainingMinutes = remainingMinutes;
    }

    @JsonProperty("ProductType")
    public String getProductType() {
        return productType;
    }

    @JsonProperty("ProductType")
    public void setProductType(String productType) {
        this.productType = productType;
    }

    @JsonProperty("AdditionalMinutePrice")
    public String getAdditionalMinutePrice() {
        return additionalMinutePrice;
    }

    @JsonProperty("AdditionalMinutePrice")
    public void setAdditionalMinutePrice(String additionalMinutePrice) {
        this.additionalMinutePrice = additionalMinutePrice;
    }

    @JsonProperty("Price")
    public Double getPrice() {
        return price;
    }

    @JsonProperty("Price")
    public void setPrice(Double price) {
        this.price = price;
    }

    @JsonProperty("DIDLocation")
    public String getDIDLocation() {
        return dIDLocation;
    }

    @JsonProperty("DIDLocation")
    public void setDIDLocation(String DIDLocation) {
        this.dIDLocation = DIDLocation;
    }

    @JsonProperty("DivertLocation")
    public String getDivertLocation() {
        return divertLocation;
    }

    @JsonProperty("DivertLocation")
    public void setDivertLocation(String divertLocation) {
        this.divertLocation = divertLocation;
    }

    @JsonProperty("Freetext")
    public String getFreetext() {
        return freetext;
    }

    @JsonProperty("Freetext")
    public void setFreetext(String freetext) {
        this.freetext = freetext;
    }

    // Returns the live map; on serialization each entry is written as a top-level key next to the
    // named properties.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // A repeated unknown key replaces the value stored for it earlier.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
