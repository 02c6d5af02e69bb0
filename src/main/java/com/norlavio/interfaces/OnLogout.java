/*
 * Single no-argument listener method for reacting to a server-side logout.
 */
package com.norlavio.interfaces;

public interface OnLogout {
    public void OnServerLogout();
}
