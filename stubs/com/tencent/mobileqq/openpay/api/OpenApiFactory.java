// Stand-in for the QQ wallet SDK (a billing service; not served). It answers unpaid (retCode -2)
// unless a test's own call to setPaidForTest(true) makes it answer paid (0).
package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class OpenApiFactory {
    private static volatile boolean sPaidForTest;

    private OpenApiFactory() {}

    public static void setPaidForTest(boolean paid) {
        sPaidForTest = paid;
    }

    public static IOpenApi getInstance(final Context context, String appId) {
        return new IOpenApi() {
            @Override
            public boolean isMobileQQInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean execApi(com.tencent.mobileqq.openpay.data.pay.PayApi api, IOpenApiListener listener) {
                listener.onOpenResponse(sPaidForTest ? new PayResponse(0, "paid")
                        : new PayResponse(-2, "the QQ wallet is not available here"));
                return true;
            }
        };
    }
}
