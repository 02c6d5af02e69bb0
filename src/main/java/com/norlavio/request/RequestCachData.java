/*
 * Plain mutable holder pairing a string key with a value of any type.
 */
package com.norlavio.request;

public class RequestCachData {
    public String key;
    public Object value;
}
