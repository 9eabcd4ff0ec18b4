// Stand-in for the QQ wallet SDK's PayResponse (a billing service; not served).
package com.tencent.mobileqq.openpay.data.pay;

public class PayResponse {
    public int retCode;
    public String retMsg;

    public PayResponse(int retCode, String retMsg) {
        this.retCode = retCode;
        this.retMsg = retMsg;
    }

    public boolean isSuccess() {
        return retCode == 0;
    }

    public boolean isCancel() {
        return retCode == -1;
    }
}
