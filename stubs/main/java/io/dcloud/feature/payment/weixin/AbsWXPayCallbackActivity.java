package io.dcloud.feature.payment.weixin;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * Stand-in for uni-app's WeChat payment feature (the uni-app runtime is not here): does what the
 * sign-in stand-in does (the WeChat SDK's handleIntent, a log of what it gives back, finish),
 * logging under "WXPayCallback".
 */
public class AbsWXPayCallbackActivity extends AbsWXCallbackActivity {

    public AbsWXPayCallbackActivity() {
        super("WXPayCallback");
    }
}
