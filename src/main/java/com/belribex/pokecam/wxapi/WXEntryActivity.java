/*
 * Exists only to relay: it lets the WeChat SDK parse the incoming intent and call onReq or onResp,
 * and finishes as soon as there is nothing left to relay.
 */
package com.belribex.pokecam.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belribex.third_helper.R;
import com.belribex.third_helper.login_helper.util.WechatLoginReceiver;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat answers the app here: a login answer (its code) or a share answer (its transaction)
 * goes on to LoginHelper and ShareHelper through WechatLoginReceiver's broadcast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // false turns off the SDK's signature check.
        api = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), false);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent handed to this reused activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // When the SDK cannot handle the intent no callback closes the activity, so it finishes
        // here.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        boolean ok = resp.errCode == BaseResp.ErrCode.ERR_OK;
        // A login answer carries its auth code and any other answer the transaction of its
        // request; on failure null is sent instead, while the error code always goes along as its
        // decimal text.
        String code = resp instanceof SendAuth.Resp ? ((SendAuth.Resp) resp).code : resp.transaction;
        WechatLoginReceiver.sendWxLoginBroadcast(this, ok ? code : null, String.valueOf(resp.errCode));
        finish();
    }
}
