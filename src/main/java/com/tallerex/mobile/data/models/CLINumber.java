/*
 * Describes one CLINumber entry with its payload id, prefix, country code, active flag and free
 * text, mapped by Jackson from JSON and stored as a row of the AvailableCLI table through
 * ReactiveAndroid.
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "Id",
        "CLINumber",
        "Prefix",
        "Iso3",
        "Acitve",
        "FreeText"
})
@Table(database = AppDatabase.class, name = "AvailableCLI")
public class CLINumber extends Model {
    // without json
    @PrimaryKey(name = "id")
    private Long id;

    // Returns the local primary key, which is separate from the payload's Id key; that value lands
    // in the CLINumberId column as a String.
    public Long getId() {
        return id;
    }
    // with json

    @JsonProperty("Id")
    @Column(name = "CLINumberId")
    private String CLINumberId;

    @JsonProperty("CLINumber")
    @Column(name = "CLINumber")
    private String cliNumber;

    @JsonProperty("FreeText")
    @Column(name = "FreeText")
    private String freeText;

    @JsonProperty("Iso3")
    @Column(name = "Iso3")
    private String iso3;

    // The key and column use the Acitve spelling as written and are matched exactly; the value is
    // kept as text, not a boolean.
    @JsonProperty("Acitve")
    @Column(name = "Acitve")
    private String active;

    @JsonProperty("Prefix")
    @Column(name = "Prefix")
    private String prefix;

    @JsonProperty("CLINumber")
    public String getCLINumber() {
        return cliNumber;
    }

    @JsonProperty("CLINumber")
    public void setCLINumber(String cliNumber) {
        this.cliNumber = cliNumber;
    }

    @JsonProperty("FreeText")
    public String getFreeText() {
        return freeText;
    }

    @JsonProperty("FreeText")
    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    // Only CLINumber, FreeText and Iso3 have accessors, so Jackson reaches Prefix, Acitve and the
    // payload Id only through their annotated fields.
    @JsonProperty("Iso3")
    public String getIso3() {
        return iso3;
    }
}
