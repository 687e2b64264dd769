/*
 * Contract for requesting a country code choice, exposing the activity, a resume-listener setter
 * and a connection check.
 */
package com.tallerex.mobile.interfaces;

import android.app.Activity;

public interface CountryCodeSelectionListener {
    void onCountryCodeChoiceRequested();

    Activity getActivity();

    void setResumeListener(FragmentResumeListener listener);

    boolean checkConnection();
}
