package com.norlavio.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.norlavio.R;
import com.norlavio.core.AppContext;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
    /**
     * Raw map holding boxed values of mixed types by key; getInt, getLong and getBool take what
     * they find only when it has their own type, and otherwise parse the stored string.
     */
    private static Map _cache = new HashMap();

    /**
     * Works for keys saved by setData whatever their type, because the cached object goes through
     * toString.
     */
    public static String getString(String key) {
        String value = null;
        var context = AppContext.getLoadedInstance();
        Object result = _cache.get(key);
        // First, see if we have a cached result
        if (result != null)
            value = result.toString();
        // On a cache miss the value is read from preferences; only non-null results get cached.
        if (value == null) {
            var prefs = context.getSharedPreferences(
                    context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            value = prefs.getString(key, null);
            if (value != null)
                _cache.put(key, value);
        }
        return value;
    }

    public static Integer getInt(String key) {
        var context = AppContext.getLoadedInstance();
        // A key cached as another type, such as a String saved through setData, is parsed again
        // from preferences.
        Integer value = _cache.get(key) instanceof Integer cached ? cached : null;
        if (value == null) {
            var prefs = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            var strValue = prefs.getString(key, null);
            // An empty string counts as absent; a value that is not a number throws
            // NumberFormatException.
            value = strValue != null && strValue.length() != 0 ? Integer.parseInt(strValue) : null;
            if (value != null)
                _cache.put(key, value);
        }
        return value;
    }

    public static Long getLong(String key) {
        var context = AppContext.getLoadedInstance();
        Long value = _cache.get(key) instanceof Long cached ? cached : null;
        if (value == null) {
            var prefs = context.getSharedPreferences(
                    context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            var strValue = prefs.getString(key, null);
            value = strValue != null && strValue.length() != 0 ? Long.parseLong(strValue) : null;
            if (value != null)
                _cache.put(key, value);
        }
        return value;
    }

    public static Boolean getBool(String key) {
        var context = AppContext.getLoadedInstance();
        Boolean value = _cache.get(key) instanceof Boolean cached ? cached : null;
        if (value == null) {
            var prefs = context.getSharedPreferences(
                    context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            var strValue = prefs.getString(key, null);
            // Any text other than "true", ignoring case, parses to false.
            value = strValue != null && strValue.length() != 0 ? Boolean.parseBoolean(strValue) : null;
            if (value != null)
                _cache.put(key, value);
        }
        return value;
    }

    /**
     * Saves the value within the App's private preference store under the name given by 'key'. Both the In-Memory cache and the preferences
     * store will be updated.
     *
     * This method will *not* perform any network operations
     *
     * @param key
     *        A unique name it can be retrieved by later within the App.
     * @param value
     *        Private data to store within the preferences. When null, the key is removed from the cache and the preferences.
     */
    public static void setData(String key, Object value) {
        var context = AppContext.getLoadedInstance();
        // Everything is stored as a string, so the typed getters parse it back: 42 saved here
        // reads back as Integer 42.
        String strValue = value == null ? null : value.toString();

        var prefs = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (value != null) {
            _cache.put(key, value);
            editor.putString(key, strValue);
        }
        else {
            _cache.remove(key);
            editor.remove(key);
        }
        // commit writes synchronously on the calling thread; apply would return before the write
        // finished.
        editor.commit();
    }
}
