// Stand-in for the QQ wallet SDK (a billing service; not served). It always answers unpaid
// (retCode -2).
package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class OpenApiFactory {
    private OpenApiFactory() {}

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
                // Answers -2 at once without opening QQ, which the QQ wallet SDK would open to
                // pay.
                listener.onOpenResponse(new PayResponse(-2, "the QQ wallet is not available here"));
                return true;
            }
        };
    }
}
