/*
 * Single callback invoked when a wave ends.
 */
package com.tallerex.mobile.interfaces;

public interface WaveAware {
    void onWaveEnded();
}
