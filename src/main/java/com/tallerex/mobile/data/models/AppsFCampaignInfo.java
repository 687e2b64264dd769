/*
 * Stores campaign attribution fields as one row of the AppsFCampaignInfos table through
 * ReactiveAndroid, with no JSON mapping of its own. Each setter swaps null for an empty string, so
 * a value stored through a setter is never null, while a field never set still reads as null.
 */
package com.tallerex.mobile.data.models;

import com.reactiveandroid.Model;
import com.reactiveandroid.annotation.Column;
import com.reactiveandroid.annotation.PrimaryKey;
import com.reactiveandroid.annotation.Table;
import com.tallerex.mobile.data.AppDatabase;

@Table(database = AppDatabase.class,name = "AppsFCampaignInfos")
public class AppsFCampaignInfo extends Model {

    @PrimaryKey(name = "id")
    private Long id;

    @Column(name = "af_status")
    private String af_status;

    @Column(name = "is_fb")
    private String is_fb;

    @Column(name = "campaign")
    private String campaign;

    @Column(name = "media_source")
    private String media_source;

    @Column(name = "adgroup_name")
    private String adgroup_name;

    @Column(name = "adset_name")
    private String adset_name;

    @Column(name = "af_sub1")
    private String af_sub1;

    /**
     * Row key; no method in this class assigns it.
     */
    public Long getId() {
        return id;
    }

    /**
     * Returns null on a fresh instance until setAf_status has run; the same holds for each getter
     * below.
     */
    public String getAf_status() {
        return af_status;
    }

    public void setAf_status(String af_status) {
        // Null becomes "" here and in every setter below; for example setAf_status(null) followed
        // by getAf_status() returns "" rather than null.
        if(af_status == null)this.af_status = "";
        else this.af_status = af_status;
    }

    public String getIs_fb() {
        return is_fb;
    }

    public void setIs_fb(String is_fb) {
        if (is_fb == null) this.is_fb = "";
        else this.is_fb = is_fb;
    }

    public String getCampaign() {
        return campaign;
    }

    public void setCampaign(String campaign) {
        if(campaign == null)this.campaign = "";
        else this.campaign = campaign;
    }

    public String getMedia_source() {
        return media_source;
    }

    public void setMedia_source(String media_source) {
        if(media_source == null)this.media_source = "";
        else this.media_source = media_source;
    }

    public String getAdgroup_name() {
        return adgroup_name;
    }

    public void setAdgroup_name(String adgroup_name) {
        if(adgroup_name == null)this.adgroup_name = "";
        else this.adgroup_name = adgroup_name;
    }

    public String getAdset_name() {
        return adset_name;
    }

    public void setAdset_name(String adset_name) {
        if(adset_name == null)this.adset_name = "";
        else this.adset_name = adset_name;
    }

    public String getAf_sub1() {
        return af_sub1;
    }

    public void setAf_sub1(String af_sub1) {
        if(af_sub1 == null)this.af_sub1 = "";
        else this.af_sub1 = af_sub1;
    }

}
