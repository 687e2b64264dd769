/*
 * Reports a processed phone as two codes, or that processing failed.
 */
package com.tallerex.mobile.interfaces;

public interface PhoneProcessingListener {
    void phoneProcessed(String tellmeCode, String countryCode);

    void failedProcessPhone();
}
