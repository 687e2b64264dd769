/*
 * Gson maps the JSON key "AccountId" onto the public field, and the getter returns it unchanged,
 * null if the key was absent.
 */
package com.tallerex.mobile.common;

import com.google.gson.annotations.SerializedName;

public class Account {
    @SerializedName("AccountId") public String accountId;

    public String getAccountId() {
        return accountId;
    }


}
