/*
 * Extra response info for listeners; the cache flag defaults to false.
 */
package com.norlavio.request;

public class ResponseArgs {
    public boolean IsFromCache = false;
}
