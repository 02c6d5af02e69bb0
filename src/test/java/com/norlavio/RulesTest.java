/*
 * Unit checks of app helpers that run independently of each other: DataCache typed reads,
 * HMAC-SHA256 hex output, the result-code predicates of ResponseResultDataModel, phone masking,
 * CodeView completeness, URL joining, ResponseListener parsing, and LocationCacheManager's
 * analysis of standing positions. Only the result and listener helpers and the Named/UpperCaseName
 * pair at the end are shared.
 */
package com.norlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.norlavio.common.DeserializerAnnotation;
import com.norlavio.datamodel.Position;
import com.norlavio.datamodel.responseData.ResponseDataModel;
import com.norlavio.datamodel.responseData.ResponseResultDataModel;
import com.norlavio.lib.DataCache;
import com.norlavio.lib.EncryptionUtil;
import com.norlavio.lib.UrlUtils;
import com.norlavio.managers.LocationCacheManager;
import com.norlavio.request.ResponseArgs;
import com.norlavio.request.ResponseListener;
import com.norlavio.ui.BaseActivity;
import com.norlavio.ui.widget.CodeView;

import org.junit.Test;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RulesTest extends AppTestBase {
    @Test
    public void dataCacheReadsTypedValuesBackFromPreferencesAndRemovesNull() {
        // 9,000,000,000 exceeds the int range of about 2.1 billion, so "total" can only round-trip
        // as a long.
        DataCache.setData("count", 42);
        DataCache.setData("total", 9_000_000_000L);
        DataCache.setData("flag", "TRUE");
        DataCache.setData("empty", "");
        // The in-memory copy is dropped so that the reads below depend on what was stored: 42
        // comes back as the int 42 and as the string "42", and "TRUE" reads as true.
        forgetDataCacheMemory();
        assertEquals(Integer.valueOf(42), DataCache.getInt("count"));
        assertEquals("42", DataCache.getString("count"));
        assertEquals(Long.valueOf(9_000_000_000L), DataCache.getLong("total"));
        assertTrue(DataCache.getBool("flag"));
        // An empty string gives null for an int read, not 0 and not an exception.
        assertNull(DataCache.getInt("empty"));
        // Storing null removes the key, so a later read after the memory is dropped gives null.
        DataCache.setData("count", null);
        forgetDataCacheMemory();
        assertNull(DataCache.getInt("count"));
        // A value cached as another type is read from its stored string.
        DataCache.setData("count", "42");
        // Here "total" is cached as an Integer; getLong still returns 7 through the stored string.
        DataCache.setData("total", 7);
        assertEquals(Integer.valueOf(42), DataCache.getInt("count"));
        assertEquals(Long.valueOf(7), DataCache.getLong("total"));
    }

    @Test
    public void hmacSha256MatchesTheRfc4231Vector() {
        // The key and message are plain ASCII, and the expected result is 64 lowercase hex
        // characters, that is 32 bytes.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                EncryptionUtil.hmacSha256("Jefe", "what do ya want for nothing?"));
    }

    @Test
    public void resultCodesTellSuccessLogoutAndOutdated() {
        // Success needs error_code 0 and no error_message; a message with code 0 fails, and so
        // does an errors array.
        assertTrue(result("{\"error_code\":0}").isSuccessful());
        assertFalse(result("{\"error_code\":0,\"error_message\":\"late\"}").isSuccessful());
        assertFalse(result("{\"errors\":[7]}").isSuccessful());
        // Each of these three codes asks for logout, while 2 does not and instead marks the phone
        // number as unknown.
        for (int code : new int[]{-32651, -32652, -32653}) {
            assertTrue(result("{\"error_code\":" + code + "}").needLogout());
        }
        assertFalse(result("{\"error_code\":2}").needLogout());
        assertTrue(result("{\"error_code\":2}").isPhoneNumberUnknown());
        assertTrue(result("{\"error_code\":3}").isAppOutdated());
    }

    @Test
    public void maskedStringFormatsTenCharactersOnly() {
        // An anonymous subclass exposes the protected getMaskedString; the activity is built
        // directly, so only this method is exercised.
        var activity = new BaseActivity() {
            String mask(String input) {
                return getMaskedString(input);
            }
        };
        // Ten characters are grouped 3-3-4 with the first group in parentheses; the nine-character
        // input comes back unchanged.
        assertEquals("(555) 123-4567", activity.mask("5551234567"));
        assertEquals("555123456", activity.mask("555123456"));
    }

    @Test
    public void codeViewIsCompleteOnlyWithEveryCellFilled() {
        // The view is built on the application context wrapped in the app theme.
        CodeView codeView = new CodeView(new ContextThemeWrapper(app, R.style.AppTheme));
        List<Boolean> updates = new ArrayList<>();
        codeView.setUpdateListener(updates::add);
        // With four cells, "12" leaves two cells empty, so getCode returns "" rather than the
        // partial code.
        codeView.setCode("12");
        assertEquals("", codeView.getCode());
        codeView.setCode("1234");
        assertEquals("1234", codeView.getCode());
        // Filling every cell reports true to the update listener; clearing the third child then
        // reports false.
        assertTrue(updates.get(updates.size() - 1));
        ((EditText) codeView.getChildAt(2)).setText("");
        assertFalse(updates.get(updates.size() - 1));
        // After resizing to six cells, six digits are needed before the code counts as complete.
        codeView.setDigitsCount(6);
        codeView.setCode("123456");
        assertEquals("123456", codeView.getCode());
        assertTrue(updates.get(updates.size() - 1));
    }

    @Test
    public void urlsAreAppendedToTheBaseUnlessAbsolute() {
        // A relative path is joined to the base; a URL that already has a scheme is returned as it
        // is; both "" and null give "".
        assertEquals("http://host/api", UrlUtils.appendToBaseURL("http://host/", "api"));
        assertEquals("https://other/x", UrlUtils.appendToBaseURL("http://host/", "https://other/x"));
        assertEquals("", UrlUtils.appendToBaseURL("http://host/", ""));
        assertEquals("", UrlUtils.appendToBaseURL("http://host/", null));
    }

    @Test
    public void responseListenerParsesByTypeAndDeserializerAnnotation() {
        List<Object> results = new ArrayList<>();
        // With String as the type the body passes through unparsed; ResponseDataModel is read by
        // Gson, which maps error_code inside result to errorCode.
        listener(String.class, results).onResponse("{\"raw\":1}");
        listener(ResponseDataModel.class, results).onResponse("{\"id\":\"7\",\"result\":{\"error_code\":2}}");
        // Named carries @DeserializerAnnotation, so UpperCaseName parses it and the name comes
        // back as "JOHN"; for Named[] the same deserializer applies to each element.
        listener(Named.class, results).onResponse("{\"name\":\"john\"}");
        listener(Named[].class, results).onResponse("[{\"name\":\"ann\"}]");
        assertEquals("{\"raw\":1}", results.get(0));
        assertEquals("7", ((ResponseDataModel) results.get(1)).id);
        assertEquals(2, ((ResponseDataModel) results.get(1)).result.errorCode);
        assertEquals("JOHN", ((Named) results.get(2)).name);
        assertEquals("ANN", ((Named[]) results.get(3))[0].name);
    }

    @Test
    public void standingPositionsAreAnalysedIntoOneSpotAndOnlyTheReadLinesLeaveTheCache() {
        // Analysing an empty cache writes nothing, so "cache" reads as "".
        LocationCacheManager cache = new LocationCacheManager();
        cache.analyzeLocations();
        assertEquals("", cache.readFromCache("cache"));
        // Ten zero-speed samples at the same point, 30 s apart, generated at 1000 through 1270.
        for (int i = 0; i < 10; i++) {
            cache.cachePosition(new Position("invisible", 41.5, -87.25, 1000 + i * 30, 0), "cacheTemp");
        }
        // The analysis empties "cacheTemp" and writes four copies 60 s apart, at 1000, 1060, 1120
        // and 1180, although the last sample is at 1270.
        cache.analyzeLocations();
        assertEquals("", cache.readFromCache("cacheTemp"));
        String analysed = cache.readFromCache("cache");
        assertEquals(new Position("invisible", 41.5, -87.25, 1000, 0) + "\n"
                + new Position("invisible", 41.5, -87.25, 1060, 0) + "\n"
                + new Position("invisible", 41.5, -87.25, 1120, 0) + "\n"
                + new Position("invisible", 41.5, -87.25, 1180, 0) + "\n", analysed);

        // Removing 3 drops the first three lines of the four, which leaves only the position at
        // 1180.
        cache.removeFromCache(3, "cache");
        assertEquals(new Position("invisible", 41.5, -87.25, 1180, 0) + "\n", cache.readFromCache("cache"));

        // A locale with a decimal comma still caches the rounded coordinates.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.87811364);
        location.setLongitude(-87.62979824);
        // The time is in milliseconds; the cached position shows generated as 1240, in seconds.
        location.setTime(1_240_000);
        Locale locale = Locale.getDefault();
        // Germany writes decimals with a comma, yet the cached line must still equal Position's
        // text for 41.8781136 and -87.6297982, which are the inputs rounded to seven decimals; the
        // finally block restores the locale for the tests that follow.
        Locale.setDefault(Locale.GERMANY);
        try {
            cache.cacheLocation(location, "cacheTemp");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(new Position("visible", 41.8781136, -87.6297982, 1240, 0) + "\n", cache.readFromCache("cacheTemp"));
    }

    /**
     * Parses a JSON fragment with a plain Gson into the result model, so the predicates can be
     * called on it.
     */
    private static ResponseResultDataModel result(String json) {
        return new Gson().fromJson(json, ResponseResultDataModel.class);
    }

    /**
     * Collects each parsed result in call order, so the assertions can index results by the order
     * of the onResponse calls.
     */
    private static <T> ResponseListener<T> listener(Class<T> type, List<Object> results) {
        return new ResponseListener<T>(type) {
            @Override
            public void onResponse(T result, ResponseArgs responseArgs) {
                results.add(result);
            }
        };
    }

    @DeserializerAnnotation(clazz = UpperCaseName.class)
    public static class Named {
        public String name;
    }

    /**
     * Upper-casing the name shows that this deserializer ran in place of Gson's default field
     * mapping.
     */
    public static class UpperCaseName implements JsonDeserializer<Named> {
        @Override
        public Named deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            Named named = new Named();
            named.name = json.getAsJsonObject().get("name").getAsString().toUpperCase();
            return named;
        }
    }
}
