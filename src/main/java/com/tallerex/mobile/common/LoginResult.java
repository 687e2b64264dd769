/*
 * Gson holder for a login reply; the two string getters turn an absent hashed password or account
 * id into "" instead of null.
 */
package com.tallerex.mobile.common;

import com.google.gson.annotations.SerializedName;

public class LoginResult {
    @SerializedName("HashedPassword") public String hashedPassword;

    /**
     * A primitive, so it reads false when the "Verified" key is missing.
     */
    @SerializedName("Verified") public boolean verified;

    @SerializedName("AccountId") public String accountId;

    public boolean isVerified() {
        return verified;
    }

    public String getHashedPassword() {
        return hashedPassword != null ? hashedPassword : "";
    }

    public String getAccountId() {
        return accountId != null ? accountId : "";
    }

    /**
     * Sets only the hash; verified stays false and accountId stays null until they are assigned.
     */
    public LoginResult(String hashedPassword) {
        this.hashedPassword = hashedPassword;
    }
}
