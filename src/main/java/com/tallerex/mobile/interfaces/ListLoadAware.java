/*
 * Callback handed each view as it is pushed during list loading.
 */
package com.tallerex.mobile.interfaces;

import android.view.View;

public interface ListLoadAware {
    void onViewPushed(View view);
}
