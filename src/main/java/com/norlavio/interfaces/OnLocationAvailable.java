/*
 * Listener receiving a success flag together with a descriptive message.
 */
package com.norlavio.interfaces;

public interface OnLocationAvailable {
    public void onLocationStatus(boolean isSuccess, String message);
}
