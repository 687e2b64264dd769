package com.tallerex.mobile.data.models.userinfo;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.reactiveandroid.Model;
import com.reactiveandroid.annotation.PrimaryKey;
import com.reactiveandroid.annotation.Table;
import com.tallerex.mobile.data.AppDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * The PriceLevel object of a Package. No key of it is read by the app, so all of them land in
 * additionalProperties (memory only); the row only keeps the Package's reference.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Table(database = AppDatabase.class, name = "PriceLevels")
public class PriceLevel extends Model {

    @PrimaryKey(name = "id")
    private Long id;

    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Long getId() {
        return id;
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
