// Stand-in for the QQ wallet SDK's IOpenApi (a billing service; not served).
package com.tencent.mobileqq.openpay.api;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public interface IOpenApi {
    boolean isMobileQQInstalled();

    boolean execApi(PayApi api, IOpenApiListener listener);
}
