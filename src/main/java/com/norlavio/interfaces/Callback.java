/*
 * Asynchronous result sink: call receives the typed response, and callError receives an error
 * message.
 */
package com.norlavio.interfaces;

public interface Callback<T> {
    void call(T response);
    void callError(String error);
}
