// Stand-in for Alipay's PayTask (a billing service; not served). It answers unpaid
// (resultStatus 4000) unless a test's own call to setPaidForTest(true) makes it answer paid (9000).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean sPaidForTest;

    public PayTask(Activity activity) {
    }

    public static void setPaidForTest(boolean paid) {
        sPaidForTest = paid;
    }

    /**
     * This answers at once from the flag. Alipay's payV2 blocks while its payment screen runs and
     * is not to be called on the main thread.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", sPaidForTest ? "9000" : "4000");
        answer.put("memo", sPaidForTest ? "paid" : "Alipay is not available here");
        answer.put("result", "");
        return answer;
    }
}
