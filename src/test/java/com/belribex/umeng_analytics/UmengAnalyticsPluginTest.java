/*
 * Calls every method of the Umeng analytics channel through the shared test host and checks that
 * each answers with a success result, that init leaves UMConfigure reporting itself initialised,
 * and that a method the channel does not handle answers notImplemented.
 */
package com.belribex.umeng_analytics;

import com.belribex.AppTest;

import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UmengAnalyticsPluginTest extends AppTest {
    private static final String CHANNEL = "com.belribex/umeng_analytics";

    /**
     * Checks only the kind of the result, not its value; the method name serves as the assertion
     * message.
     */
    private void answersNull(String method, Map<String, Object> args) {
        assertEquals(method, "success", host.call(CHANNEL, method, args).kind);
    }

    @Test
    public void everyCallReachesTheSdk() {
        answersNull("preInit", Map.of("appKey", "5f0000000000000000000000", "channel", "test"));
        answersNull("init", Map.of("appKey", "5f0000000000000000000000", "channel", "test", "logEnable", true));
        assertTrue("initialised", UMConfigure.getInitStatus());
        answersNull("beginPageView", Map.of("name", "home"));
        answersNull("endPageView", Map.of("id", "home"));
        Map<String, Object> attributes = new HashMap<>(Map.of("filter", "warm"));
        // eventCounts is called with a map of attributes, then with a label, then with neither, so
        // all three argument shapes must answer success.
        answersNull("eventCounts", Map.of("eventId", "save", "map", attributes));
        answersNull("eventCounts", Map.of("eventId", "save", "label", "warm"));
        answersNull("eventCounts", Map.of("eventId", "save"));
        answersNull("eventObject", Map.of("eventId", "edit", "object", attributes));
        answersNull("onProfileSignIn", Map.of("userId", "u1"));
        answersNull("onProfileSignOff", null);
        assertEquals("notImplemented", host.call(CHANNEL, "flush", null).kind);
    }
}
