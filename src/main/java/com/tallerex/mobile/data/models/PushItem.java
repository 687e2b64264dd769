/*
 * Serializable holder for one push message: a package registration id, the SMS sender and the
 * content text.
 */
package com.tallerex.mobile.data.models;

import java.io.Serializable;

public class PushItem implements Serializable {

    private String packageRegistrationId;
    private String smsFrom;
    /**
     * Only content has a default. It reads as "" when never set, while the other two fields read
     * as null.
     */
    private String content = "";

    public String getPackageRegistrationId() {
        return packageRegistrationId;
    }

    public void setPackageRegistrationId(String packageRegistrationId) {
        this.packageRegistrationId = packageRegistrationId;
    }

    public String getSmsFrom() {
        return smsFrom;
    }

    public void setSmsFrom(String smsFrom) {
        this.smsFrom = smsFrom;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
