/*
 * Holds a package's voicemail settings, read from JSON by Jackson and persisted as a row of the
 * VoiceMailFeatures table. Each named field maps one JSON key to the column of the same name. All
 * of them are boxed, so a missing key leaves null rather than a default. Keys the class does not
 * name are kept in additionalProperties and written back out by the any-getter.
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
        "IsEnabled",
        "Options",
        "FeatureName",
        "Email",
        "TimeToVM",
        "PersonalGreetingEnabled",
        "PersonalGreetingPath"
})
@Table(database = AppDatabase.class, name = "VoiceMailFeatures")
public class VoiceMailFeature extends Model {

    // Row key for VoiceMailFeatures; no setter is declared for it.
    @PrimaryKey(name = "id")
    private Long id;
    @JsonProperty("IsEnabled")
    @Column(name = "IsEnabled")
    private Boolean isEnabled;
    // Stored exactly as received; this class gives no meaning to particular values and checks no
    // range.
    @JsonProperty("Options")
    @Column(name = "Options")
    private Integer options;
    @JsonProperty("FeatureName")
    @Column(name = "FeatureName")
    private String featureName;
    @JsonProperty("Email")
    @Column(name = "Email")
    private String email;
    // Boxed Integer with no unit or range enforced here. It is null when TimeToVM was absent, so
    // unboxing it into an int throws.
    @JsonProperty("TimeToVM")
    @Column(name = "TimeToVM")
    private Integer timeToVM;
    @JsonProperty("PersonalGreetingEnabled")
    @Column(name = "PersonalGreetingEnabled")
    private Boolean personalGreetingEnabled;
    @JsonProperty("PersonalGreetingPath")
    @Column(name = "PersonalGreetingPath")
    private String personalGreetingPath;

    // Catch-all for JSON keys that have no named property. It is not a column, so these values are
    // not saved with the row.
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Long getId() {
        return id;
    }

    // Returns null when IsEnabled was absent, unlike Package.getIsSmsSupported, which maps null to
    // false.
    @JsonProperty("IsEnabled")
    public Boolean getIsEnabled() {
        return isEnabled;
    }

    @JsonProperty("IsEnabled")
    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @JsonProperty("PersonalGreetingEnabled")
    public Boolean getPersonalGreetingEnabled() {
        // Also boxed, so callers must handle null before treating the result as a boolean.
        return personalGreetingEnabled;
    }

    @JsonProperty("PersonalGreetingEnabled")
    public void setPersonalGreetingEnabled(Boolean personalGreetingEnabled) {
        this.personalGreetingEnabled = personalGreetingEnabled;
    }

    @JsonProperty("PersonalGreetingPath")
    public String getPersonalGreetingPath() {
        return personalGreetingPath;
    }

    @JsonProperty("PersonalGreetingPath")
    public void setPersonalGreetingPath(String personalGreetingPath) {
        this.personalGreetingPath = personalGreetingPath;
    }

    @JsonProperty("Options")
    public Integer getOptions() {
        return options;
    }

    @JsonProperty("Options")
    public void setOptions(Integer options) {
        this.options = options;
    }

    @JsonProperty("FeatureName")
    public String getFeatureName() {
        return featureName;
    }

    @JsonProperty("FeatureName")
    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    @JsonProperty("Email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("Email")
    public void setEmail(String email) {
        this.email = email;
    }

    @JsonProperty("TimeToVM")
    public Integer getTimeToVM() {
        return timeToVM;
    }

    @JsonProperty("TimeToVM")
    public void setTimeToVM(Integer timeToVM) {
        this.timeToVM = timeToVM;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // A repeated unknown key overwrites the earlier value in the map.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
