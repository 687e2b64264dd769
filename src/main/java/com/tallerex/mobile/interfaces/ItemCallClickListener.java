/*
 * Click listener for call items, given a phone number and a getFromFb flag.
 */
package com.tallerex.mobile.interfaces;

public interface ItemCallClickListener {

    void onCallClick(String phone, boolean getFromFb);
}
