/*
 * Adds no fields or overrides; every behavior comes from the inherited AbsWXPayCallbackActivity.
 */
package com.w347316533.uom.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

	public WXPayEntryActivity() {
	}
}
