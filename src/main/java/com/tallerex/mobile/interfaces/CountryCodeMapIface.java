/*
 * Callback that receives a resolved country code string.
 */
package com.tallerex.mobile.interfaces;

public interface CountryCodeMapIface {
    void onCountryResolved(String code);
}
