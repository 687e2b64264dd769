/*
 * Holds a package's incoming-SMS feature as a Jackson-mapped row of the SMSFeatures table.
 * FeatureName and IsEnabled are both JSON properties and stored columns. Any other JSON key goes
 * into additionalProperties, which has no column and so lives only in memory.
 * UserInfo.saveFullInfo deletes every SMSFeatures row, then saves each package's feature again
 * before saving the package itself.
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

/**
 * The incoming-SMS feature of a Package. getIsEnabled returns null when the flag was absent.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "FeatureName",
        "IsEnabled"
})
@Table(database = AppDatabase.class, name = "SMSFeatures")
public class SMSFeature extends Model {

    @PrimaryKey(name = "id")
    private Long id;
    @JsonProperty("FeatureName")
    @Column(name = "FeatureName")
    private String featureName;
    @JsonProperty("IsEnabled")
    @Column(name = "IsEnabled")
    private Boolean isEnabled;

    // Keys other than FeatureName and IsEnabled collect here through setAdditionalProperty, and
    // the any-getter writes them back out on serialization. A repeated key replaces the earlier
    // value, since this is a plain HashMap put.
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Long getId() {
        return id;
    }

    @JsonProperty("FeatureName")
    public String getFeatureName() {
        return featureName;
    }

    @JsonProperty("FeatureName")
    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    @JsonProperty("IsEnabled")
    public Boolean getIsEnabled() {
        return isEnabled;
    }

    @JsonProperty("IsEnabled")
    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
