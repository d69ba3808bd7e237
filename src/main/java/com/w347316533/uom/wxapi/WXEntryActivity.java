/*
 * Adds no fields or overrides; every behavior comes from the inherited AbsWXCallbackActivity.
 */
package com.w347316533.uom.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

	public WXEntryActivity() {
	}
}
