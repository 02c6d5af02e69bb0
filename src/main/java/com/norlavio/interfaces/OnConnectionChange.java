/*
 * Listener with separate callbacks for connectivity becoming available and being lost.
 */
package com.norlavio.interfaces;

public interface OnConnectionChange {
    void onAvailable();
    void onLost();
}
