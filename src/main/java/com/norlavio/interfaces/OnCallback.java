/*
 * Listener told only whether an operation succeeded, with no payload.
 */
package com.norlavio.interfaces;

public interface OnCallback {
    void call(boolean success);
}
