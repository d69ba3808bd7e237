/*
 * Checks that both WeChat entry activities accept an answer delivered the way WeChat delivers one,
 * log it under their own tag and finish. startFromWeChat packs the response into a bundle and
 * sends it through the SDK's MMessageActV2, so the intent matches what the app would really
 * receive. It then builds the activity from the intent that Robolectric recorded.
 */
package com.w347316533.uom.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private static Activity startFromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // The wrapper reports WeChat's package name, so send marks the intent as coming from
        // WeChat itself rather than from this app.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // In Robolectric, send only records the start. getNextStartedActivity takes that recorded
        // intent, and setup runs the activity's lifecycle with it.
        return Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void entriesHandWeChatAnswersOnAndFinish() {
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(startFromWeChat(WXEntryActivity.class, auth).isFinishing());
        // errCode -2 is the ERR_USER_CANCEL set above, and get(0) is the first line logged under
        // this tag. The second check below reads a different tag, so the first answer's log does
        // not affect it.
        assertEquals("onResp type=1 errCode=-2 errStr=null transaction=null", ShadowLog.getLogsForTag("WXCallback").get(0).msg);

        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_OK;
        assertTrue(startFromWeChat(WXPayEntryActivity.class, pay).isFinishing());
        assertEquals("onResp type=5 errCode=0 errStr=null transaction=null", ShadowLog.getLogsForTag("WXPayCallback").get(0).msg);
    }
}
