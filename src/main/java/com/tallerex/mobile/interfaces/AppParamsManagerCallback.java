/*
 * Callback that receives loaded AppParams on success, or an error and content on failure.
 */
package com.tallerex.mobile.interfaces;

import com.tallerex.mobile.data.models.AppParams;

public interface AppParamsManagerCallback {
    void onSuccess(AppParams params);

    void onFailure(Throwable error, String content);
}
