/*
 * Maps one dialling-prefix price entry to the SQLite table "CountryPrice" and to JSON. The prefix,
 * description and four Double prices come from JSON keys. The country and iso columns have no
 * @JsonProperty, but Jackson still binds them under the names "country" and "iso" through their
 * public accessors. Unknown JSON keys are kept in a side map.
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "Prefix",
    "PriceDescription",
    "Price",
    "PriceNoDiscount",
    "PriceExact_USD",
    "PriceExactExternal_USD"
})
@Table(database = AppDatabase.class, name = "CountryPrice")
public class CountryPrice extends Model {

    // Persisted as a column but not listed in the JSON order, so when it is non-null Jackson
    // writes it after the listed keys under the name taken from getCountry.
    @Column(name = "country")
    private String country;
    @Column(name = "Prefix")
    @JsonProperty("Prefix")
    private String prefix;
    // The prices are boxed Doubles, so a key missing from the JSON leaves the field null and
    // NON_NULL then omits it when writing.
    @Column(name = "Price")
    @JsonProperty("Price")
    private Double price;
    @Column(name = "PriceDescription")
    @JsonProperty("PriceDescription")
    private String priceDescription;
    @Column(name = "PriceExactExternal_USD")
    @JsonProperty("PriceExactExternal_USD")
    private Double priceExactExternal_USD;
    @Column(name = "PriceExact_USD")
    @JsonProperty("PriceExact_USD")
    private Double priceExact_USD;
    @Column(name = "PriceNoDiscount")
    @JsonProperty("PriceNoDiscount")
    private Double priceNoDiscount;

    @PrimaryKey(name = "id")
    private Long id;


    public Long getId()
    {
        return id;
    }


    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    // Declared between the methods but mapped the same way as country: stored as column "iso" and
    // bound to the JSON name "iso" through its public getter and setter.
    @Column(name = "iso")
    private String iso;

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    @JsonProperty("Prefix")
    public String getPrefix() {
        return prefix;
    }

    @JsonProperty("Prefix")
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @JsonProperty("PriceDescription")
    public String getPriceDescription() {
        return priceDescription;
    }

    @JsonProperty("PriceDescription")
    public void setPriceDescription(String priceDescription) {
        this.priceDescription = priceDescription;
    }

    @JsonProperty("Price")
    public Double getPrice() {
        return price;
    }

    @JsonProperty("Price")
    public void setPrice(Double price) {
        this.price = price;
    }

    @JsonProperty("PriceNoDiscount")
    public Double getPriceNoDiscount() {
        return priceNoDiscount;
    }

    @JsonProperty("PriceNoDiscount")
    public void setPriceNoDiscount(Double priceNoDiscount) {
        this.priceNoDiscount = priceNoDiscount;
    }

    @JsonProperty("PriceExact_USD")
    public Double getPriceExact_USD() {
        return priceExact_USD;
    }

    @JsonProperty("PriceExact_USD")
    public void setPriceExact_USD(Double priceExact_USD) {
        this.priceExact_USD = priceExact_USD;
    }

    @JsonProperty("PriceExactExternal_USD")
    public Double getPriceExactExternal_USD() {
        return priceExactExternal_USD;
    }

    @JsonProperty("PriceExactExternal_USD")
    public void setPriceExactExternal_USD(Double priceExactExternal_USD) {
        this.priceExactExternal_USD = priceExactExternal_USD;
    }

    // Holds any JSON key that is not mapped. The getter returns the live map, so edits made by
    // callers change what is serialized next.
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
