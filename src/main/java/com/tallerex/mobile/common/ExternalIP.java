/*
 * Gson holder for the JSON reply of an IP lookup: the address, country code, country name and host
 * name, each null when its key is missing.
 */
package com.tallerex.mobile.common;

import com.google.gson.annotations.SerializedName;

public class ExternalIP {

    @SerializedName("ip")
    public String ip;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("country_name")
    public String countryName;

    @SerializedName("hostname")
    public String hostName;

    public String getIpValue() {
        return ip;
    }
}
