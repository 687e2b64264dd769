/*
 * Listener notified when location providers change.
 */
package com.tallerex.mobile.interfaces;

public interface LocationAware {
    void onLocationProvidersChanged();
}
