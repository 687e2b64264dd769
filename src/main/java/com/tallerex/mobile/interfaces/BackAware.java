/*
 * Contract for components that can take a back press and expose their hosting activity.
 */
package com.tallerex.mobile.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface BackAware {
    FragmentActivity getActivitySafe();

    boolean onBackPressed();
}
