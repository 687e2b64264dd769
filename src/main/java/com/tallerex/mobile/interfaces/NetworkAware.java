/*
 * Network availability listener that also tracks whether its owner is resumed and alive.
 */
package com.tallerex.mobile.interfaces;

public interface NetworkAware {
    void networkAvailableChanged(boolean available);

    boolean isResumedAndAlive();

    void setResumedAndAlive(boolean isResumedAndAlive);
}
