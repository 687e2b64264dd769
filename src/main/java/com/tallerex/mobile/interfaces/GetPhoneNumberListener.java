/*
 * Callback that receives a phone number as a string.
 */
package com.tallerex.mobile.interfaces;

public interface GetPhoneNumberListener {
    void getPhoneNumber(String num);
}
