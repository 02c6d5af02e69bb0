/*
 * Volley string listener that turns the reply into an object of the given class and forwards it,
 * with ResponseArgs, to the overridable two-argument onResponse. String targets pass through
 * untouched. Other types are parsed with Gson, using a custom deserializer when the class, or an
 * array's element class, carries DeserializerAnnotation. ResponseArgs set before delivery are
 * passed on; otherwise a new default instance is used.
 */
package com.norlavio.request;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norlavio.common.DeserializerAnnotation;

import java.lang.reflect.InvocationTargetException;

public class ResponseListener<T> implements Response.Listener<String> {

    private final String TAG = "ResponseListener";
    private final String DESERIALIZER = "Deserializer";

    private ResponseArgs _responseArgs;
    private Class<T> _clazz;

    public ResponseListener(Class<T> clazz) {
        _clazz = clazz;
    }

    public void setResponseArgs(ResponseArgs responseArgs) {
        _responseArgs = responseArgs;
    }

    public Class<T> getClazz() {
        return _clazz;
    }

    @Override
    public final void onResponse(String stringResult) {

        T result;

            try {
                // is it string then we return as it is
                if (_clazz == String.class) {
                    onResponse((T) stringResult, _responseArgs == null ? new ResponseArgs() : _responseArgs);
                    return;
                }

                DeserializerAnnotation deserializerAnnotation;
                // For an array class such as Foo[], the annotation and the adapter belong to Foo,
                // while the whole array is parsed.
                Class<?> clazzComponent = _clazz.getComponentType();
                if (clazzComponent != null) {
                    deserializerAnnotation = clazzComponent.getAnnotation(DeserializerAnnotation.class);
                } else {
                    deserializerAnnotation = _clazz.getAnnotation(DeserializerAnnotation.class);
                }

                if (deserializerAnnotation != null) {
                    // The deserializer class is built through its no-arg constructor. Without one,
                    // NoSuchMethodException falls back to plain Gson below.
                    result = new GsonBuilder()
                            .registerTypeAdapter((clazzComponent == null ? _clazz : clazzComponent), deserializerAnnotation.clazz().getDeclaredConstructor().newInstance())
                            .create().fromJson(stringResult, _clazz);
                } else {
                    result = new Gson().fromJson(stringResult, getClazz());
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                // try parsing by default
                result = new Gson().fromJson(stringResult, getClazz());
            } catch (InstantiationException e) {
                // A failure to build the deserializer still delivers, with a null result. Gson
                // syntax errors are unchecked and are not among these catches.
                e.printStackTrace();
                result = null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                result = null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                result = null;
            }

        onResponse(result, _responseArgs == null ? new ResponseArgs() : _responseArgs);
    }

    /**
     * Empty by default; subclasses override it to receive the parsed result, which may be null.
     */
    public void onResponse(T result, ResponseArgs responseArgs) {

    }
}
