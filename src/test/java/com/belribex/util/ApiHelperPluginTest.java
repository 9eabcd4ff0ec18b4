/*
 * Tests the ApiHelper channel. getApiSign must give a repeatable signature that changes with the
 * content type, a header value and the body digest. It must answer a null value for a missing or
 * unlisted content type, and an error without an app key. saveWasOrder and loadWasOrder must
 * round-trip an order map keyed by its uid.
 */
package com.belribex.util;

import com.belribex.AppTest;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class ApiHelperPluginTest extends AppTest {
    private static final String CHANNEL = "com.belribex.util/ApiHelper";

    /**
     * Builds a full POST request in a fresh mutable map, so a test can replace or remove one
     * entry; every call gives equal inputs except the content type.
     */
    private Map<String, Object> request(String contentType) {
        Map<String, Object> args = new HashMap<>();
        args.put("appKey", "key");
        args.put("httpMethod", "POST");
        args.put("path", "/v1/photos");
        args.put("contentType", contentType);
        args.put("headers", new HashMap<>(Map.of("x-ts", 1700000000)));
        args.put("queries", new HashMap<>(Map.of("page", "1")));
        args.put("contents", new HashMap<>(Map.of("name", "a.jpg")));
        args.put("contentMd5Base64", "1B0C2L2PlpHlcYnY0EgItt==");
        return args;
    }

    private Object sign(Map<String, Object> args) {
        return host.call(CHANNEL, "getApiSign", args).value;
    }

    @Test
    public void signsEachContentTypeFromAllInputs() {
        Object form = sign(request("application/x-www-form-urlencoded"));
        Object multipart = sign(request("multipart/form-data"));
        Object json = sign(request("application/json"));
        assertNotNull(form);
        assertNotEquals(form, multipart);
        assertNotEquals(form, json);
        // Signing the same inputs twice must give the same value, so nothing time- or random-based
        // may enter the signature.
        assertEquals(form, sign(request("application/x-www-form-urlencoded")));

        Map<String, Object> otherHeader = request("application/x-www-form-urlencoded");
        otherHeader.put("headers", new HashMap<>(Map.of("x-ts", 1700000001)));
        assertNotEquals(form, sign(otherHeader));
        Map<String, Object> otherBody = request("application/json");
        // Only the JSON request is checked for a changed body digest.
        otherBody.put("contentMd5Base64", "other");
        assertNotEquals(json, sign(otherBody));
    }

    @Test
    public void missingOrUnlistedContentTypeAnswersNullAndMissingKeyAnError() {
        assertNull(sign(request(null)));
        // text/plain still succeeds, only with a null value; the result's string form gives its
        // kind, then its value.
        assertEquals("success null", String.valueOf(host.call(CHANNEL, "getApiSign", request("text/plain"))));
        Map<String, Object> noKey = request("application/json");
        noKey.remove("appKey");
        assertEquals("error", host.call(CHANNEL, "getApiSign", noKey).kind);
    }

    @Test
    public void savedOrderLoadsBack() {
        Map<String, Object> order = new HashMap<>();
        order.put("uid", "u1");
        order.put("expiresTime", 1893456000000L);
        assertEquals(true, host.call(CHANNEL, "saveWasOrder", Map.of("orderInfo", order)).value);
        assertEquals(order, host.call(CHANNEL, "loadWasOrder", Map.of("uid", "u1")).value);
        assertNull(host.call(CHANNEL, "loadWasOrder", Map.of("uid", "nobody")).value);
        // A call without orderInfo saves nothing and answers false.
        assertEquals(false, host.call(CHANNEL, "saveWasOrder", new HashMap<>()).value);

        // Dart sends an expiry time that fits in 32 bits as an Integer.
        host.call(CHANNEL, "saveWasOrder", Map.of("orderInfo", Map.of("uid", "u2", "expiresTime", 1700000000)));
        // The expiry sent as the Integer 1700000000 must come back as the Long 1700000000L;
        // assertEquals compares boxed values, so an Integer would fail.
        assertEquals(1700000000L, ((Map<?, ?>) host.call(CHANNEL, "loadWasOrder", Map.of("uid", "u2")).value).get("expiresTime"));
    }
}
