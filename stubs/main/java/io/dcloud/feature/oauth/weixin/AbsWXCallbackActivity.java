package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Stand-in for uni-app's WeChat sign-in feature (the uni-app runtime is not
 * here): hands the intent WeChat sent to the WeChat SDK's handleIntent, logs what the SDK gives
 * back, and finishes.
 */
public class AbsWXCallbackActivity extends Activity implements IWXAPIEventHandler {
    private final String tag;

    public AbsWXCallbackActivity() {
        this("WXCallback");
    }

    protected AbsWXCallbackActivity(String tag) {
        this.tag = tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, null, false);
        boolean handled = api.handleIntent(getIntent(), this);
        Log.i(tag, "handleIntent " + handled);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        Log.i(tag, "onReq type=" + req.getType() + " transaction=" + req.transaction);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(tag, "onResp type=" + resp.getType() + " errCode=" + resp.errCode + " errStr=" + resp.errStr
                + " transaction=" + resp.transaction);
    }
}
