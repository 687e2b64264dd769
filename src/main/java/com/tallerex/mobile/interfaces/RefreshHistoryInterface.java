/*
 * Contract for refilling a history view from a Call.
 */
package com.tallerex.mobile.interfaces;

import com.tallerex.mobile.data.models.Call;

public interface RefreshHistoryInterface {
    public void refill(Call call);
}
