package com.tallerex.mobile.common;

import com.google.gson.annotations.SerializedName;

/**
 * The error body the backend sends with a non-200 answer. A body without "ErrorCode" reads as 0.
 */
public class ServiceError {
    @SerializedName("ErrorCode") public int errorCode;

    @SerializedName("Description") public String description;

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
