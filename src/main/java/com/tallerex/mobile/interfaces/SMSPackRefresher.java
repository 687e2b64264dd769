/*
 * Switches SMS availability on or off.
 */
package com.tallerex.mobile.interfaces;

public interface SMSPackRefresher {
    void setSMSEnabled(boolean isSmsAvailable);
}
