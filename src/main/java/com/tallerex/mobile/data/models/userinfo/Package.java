/*
 * Holds one package entry that Jackson binds from JSON and that is stored as a row of the Packages
 * table. Scalar fields use the same name for the JSON key and the column. The product list and the
 * map of unknown keys are JSON-only, while formattedDidNumber and aamFeature are columns with no
 * JSON annotation. Nested feature and price-level objects are held by reference. Keys with no
 * named property go into additionalProperties through the any-setter, and the any-getter writes
 * them back out flat.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"PackageRegistrationID", "Balance", "Status", "ExpirationDate", "FinalDate", "FreeText", "AnnualRemainingPeriod", "AccountId", "Product", "PackagePrice", "VoiceMailFeature", "IncomingSMSFeature", "PriceLevel", "ActivationDate", "IsSmsSupported"})
@Table(database = AppDatabase.class, name = "Packages")
public class Package extends Model {

    // Row key for the Packages table; no setter is declared for it.
    private @PrimaryKey(name = "id")
            Long id;
    // A column with no @JsonProperty; its public getter and setter can still expose it to
    // Jackson's default auto-detection under the name formattedDidNumber.
    private @Column(name = "formattedDidNumber")
    String formattedDidNumber;
    @JsonProperty("PackageRegistrationID")
    @Column(name = "PackageRegistrationID")
    private String packageRegistrationID;
    @JsonProperty("Balance")
    @Column(name = "Balance")
    private String balance;
    @JsonProperty("Status")
    @Column(name = "Status")
    private String status;
    @JsonProperty("ExpirationDate")
    @Column(name = "ExpirationDate")
    private String expirationDate;
    @JsonProperty("FinalDate")
    @Column(name = "FinalDate")
    private String finalDate;
    @JsonProperty("FreeText")
    @Column(name = "FreeText")
    private String freeText;
    @JsonProperty("AnnualRemainingPeriod")
    @Column(name = "AnnualRemainingPeriod")
    private String annualRemainingPeriod;
    @JsonProperty("AccountId")
    @Column(name = "AccountId")
    private String accountId;
    // Not a column, so the products are not part of the Packages row. The list starts empty, so
    // getProduct returns an empty list rather than null until setProduct is given null.
    @JsonProperty("Product")
    private List<Product> product = new ArrayList<Product>();
    @JsonProperty("PackagePrice")
    @Column(name = "PackagePrice")
    private Double packagePrice;
    @JsonProperty("VoiceMailFeature")
    @Column(name = "VoiceMailFeature")
    private VoiceMailFeature voiceMailFeature;
    @JsonProperty("IncomingSMSFeature")
    @Column(name = "IncomingSMSFeature")
    private SMSFeature incomingSMSFeature;
    @JsonProperty("PriceLevel")
    @Column(name = "PriceLevel")
    private PriceLevel priceLevel;
    @JsonProperty("ActivationDate")
    @Column(name = "ActivationDate")
    private String activationDate;
    @JsonProperty("IsSmsSupported")
    @Column(name = "IsSmsSupported")
    private Boolean isSmsSupported;
    // Public field that is also a column, with no JSON annotation; with the public field and
    // accessors, Jackson's default detection can bind it under the name aamFeature.
    @Column(name = "AAMFeature")
    public AAMFeature aamFeature;

    // Catch-all for JSON keys with no matching property, filled by setAdditionalProperty. It is
    // neither a column nor annotated, so these values are not stored in the Packages row.
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Long getId() {
        return id;
    }

    // Maps a missing or null flag to false, so callers can use the result directly as a boolean
    // but cannot tell an absent flag from an explicit false. Because Jackson serializes through
    // this annotated getter, NON_NULL does not drop it: an object parsed without IsSmsSupported is
    // written back with IsSmsSupported set to false.
    @JsonProperty("IsSmsSupported")
    public Boolean getIsSmsSupported() {
        if (isSmsSupported == null) {
            return false;
        }
        return isSmsSupported;
    }

    @JsonProperty("IsSmsSupported")
    public void setIsSmsSupported(Boolean isSmsSupported) {
        this.isSmsSupported = isSmsSupported;
    }

    public String getFormattedDidNumber() {
        return formattedDidNumber;
    }

    public void setFormattedDidNumber(String formattedDidNumber) {
        this.formattedDidNumber = formattedDidNumber;
    }

    @JsonProperty("PackageRegistrationID")
    public String getPackageRegistrationID() {
        return packageRegistrationID;
    }

    @JsonProperty("PackageRegistrationID")
    public void setPackageRegistrationID(String packageRegistrationID) {
        this.packageRegistrationID = packageRegistrationID;
    }

    @JsonProperty("Balance")
    public String getBalance() {
        return balance;
    }

    @JsonProperty("Balance")
    public void setBalance(String balance) {
        this.balance = balance;
    }

    @JsonProperty("Status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("Status")
    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty("ExpirationDate")
    public String getExpirationDate() {
        return expirationDate;
    }

    @JsonProperty("ExpirationDate")
    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    @JsonProperty("FinalDate")
    public String getFinalDate() {
        return finalDate;
    }

    @JsonProperty("FinalDate")
    public void setFinalDate(String finalDate) {
        this.finalDate = finalDate;
    }

    @JsonProperty("FreeText")
    public String getFreeText() {
        return freeText;
    }

    @JsonProperty("FreeText")
    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    @JsonProperty("AnnualRemainingPeriod")
    public String getAnnualRemainingPeriod() {
        return annualRemainingPeriod;
    }

    @JsonProperty("AnnualRemainingPeriod")
    public void setAnnualRemainingPeriod(String annualRemainingPeriod) {
        this.annualRemainingPeriod = annualRemainingPeriod;
    }

    @JsonProperty("AccountId")
    public String getAccountId() {
        return accountId;
    }

    @JsonProperty("AccountId")
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    // Returns the live list, not a copy, so adding to or removing from it changes this package's
    // products.
    @JsonProperty("Product")
    public List<Product> getProduct() {
        return product;
    }

    @JsonProperty("Product")
    public void setProduct(List<Product> product) {
        this.product = product;
    }

    @JsonProperty("PackagePrice")
    public Double getPackagePrice() {
        return packagePrice;
    }

    @JsonProperty("PackagePrice")
    public void setPackagePrice(Double packagePrice) {
        this.packagePrice = packagePrice;
    }

    @JsonProperty("VoiceMailFeature")
    public VoiceMailFeature getVoiceMailFeature() {
        return voiceMailFeature;
    }

    @JsonProperty("VoiceMailFeature")
    public void setVoiceMailFeature(VoiceMailFeature voiceMailFeature) {
        this.voiceMailFeature = voiceMailFeature;
    }

    @JsonProperty("IncomingSMSFeature")
    public SMSFeature getIncomingSMSFeature() {
        return incomingSMSFeature;
    }

    @JsonProperty("IncomingSMSFeature")
    public void setIncomingSMSFeature(SMSFeature incomingSMSFeature) {
        this.incomingSMSFeature = incomingSMSFeature;
    }

    @JsonProperty("PriceLevel")
    public PriceLevel getPriceLevel() {
        return priceLevel;
    }

    @JsonProperty("PriceLevel")
    public void setPriceLevel(PriceLevel priceLevel) {
        this.priceLevel = priceLevel;
    }

    @JsonProperty("ActivationDate")
    public String getActivationDate() {
        return activationDate;
    }

    @JsonProperty("ActivationDate")
    public void setActivationDate(String activationDate) {
        this.activationDate = activationDate;
    }

    // Returns the live map. Jackson writes each entry as a top-level key beside the named
    // properties, so an unknown key that was read in appears again on output.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this for each key with no named property; a repeated key overwrites the
    // earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public AAMFeature getAamFeature() {
        return aamFeature;
    }

    public void setAamFeature(AAMFeature aamFeature) {
        this.aamFeature = aamFeature;
    }
}
