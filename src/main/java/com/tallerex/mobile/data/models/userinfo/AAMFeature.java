/*
 * Maps one feature record (flags, menu path and replay time) between Jackson JSON and a
 * ReActiveAndroid row in the AAMFeatures table of AppDatabase, so the same object is both parsed
 * from JSON and saved. Each persisted field uses the same name for its JSON key and its column,
 * and the class-level NON_NULL rule drops null fields when the object is written back to JSON.
 */
package com.tallerex.mobile.data.models.userinfo;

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
        "ShowExtensionAsANI",
        "AutoAttendantMenuPath",
        "TimeToReplay",
        "IsEnabled",
        "FeatureName"
})
@Table(database = AppDatabase.class, name = "AAMFeatures")
public class AAMFeature extends Model {

    // Row key for the table, with no setter declared here.
    @PrimaryKey(name = "id")
    private Long id;
    // ShowExtensionAsANI and TimeToReplay have no accessors in this class, so their values are
    // filled and read only through these annotated fields, by Jackson or by the table mapping.
    @JsonProperty("ShowExtensionAsANI")
    @Column(name = "ShowExtensionAsANI")
    private Boolean showExtensionAsANI;
    @JsonProperty("AutoAttendantMenuPath")
    @Column(name = "AutoAttendantMenuPath")
    private String autoAttendantMenuPath;
    @JsonProperty("TimeToReplay")
    @Column(name = "TimeToReplay")
    private Float timeToReplay;
    @JsonProperty("IsEnabled")
    @Column(name = "IsEnabled")
    private Boolean isEnabled;
    @JsonProperty("FeatureName")
    @Column(name = "FeatureName")
    private String featureName;

    public Long getId() {
        return id;
    }

    // Returns the boxed value as stored, so it is null when IsEnabled was absent, and unboxing it
    // straight into a boolean throws.
    @JsonProperty("IsEnabled")
    public Boolean getIsEnabled() {
        return isEnabled;
    }

    @JsonProperty("IsEnabled")
    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @JsonProperty("FeatureName")
    public String getFeatureName() {
        return featureName;
    }

    @JsonProperty("FeatureName")
    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    @JsonProperty("AutoAttendantMenuPath")
    public String getAutoAttendantMenuPath() {
        return autoAttendantMenuPath;
    }

    @JsonProperty("AutoAttendantMenuPath")
    public void setAutoAttendantMenuPath(String autoAttendantMenuPath) {
        this.autoAttendantMenuPath = autoAttendantMenuPath;
    }
}
