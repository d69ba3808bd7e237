/*
 * Exposes startMsePay to uni-app JavaScript, running it on the UI thread. It reads "appid" and
 * "payUrl" from the options object, creates an MSEPay API bound to the module's context and starts
 * payment. The JS callback gets either the SDK's return code and result map, or, if setup throws,
 * an error object with code -1.
 */
package com.uni.microPayment;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tencent.msepay.sdk.openapi.IMSEPayAPI;
import com.tencent.msepay.sdk.openapi.MSEPayAPIFactory;
import com.tencent.msepay.sdk.openapi.MSEPayCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;

public class MicroPayment extends UniModule {
  private String TAG = "MicroPayment";

  private String url = "https://businesspay.qq.com/mse/app/checkout?p=YOUR_CHECKOUT_PARAMS";

  @UniJSMethod(uiThread = true)
  public void startMsePay(JSONObject options, UniJSCallback callback) {
    // When either argument is null, the JS side never receives a callback, only a log entry is
    // written.
    if(null != options && null != callback){
      try{
        IMSEPayAPI msePayAPI = MSEPayAPIFactory.createMSEPayAPI(mUniSDKInstance.getContext(),options.getString("appid"));
        Log.e(TAG, "startMsePay: "+options.getString("payUrl"));
        Log.e(TAG, "appid: "+options.getString("appid"));
        // Invoked whenever the SDK reports; its object has keys retCode and result, unlike the
        // error path's code, msg and exception, so JS callers must check for both shapes.
        msePayAPI.start(options.getString("payUrl"), new MSEPayCallback() {
          @Override
          public void onReceiveResult(int ret, HashMap<String, Object> result) {
            JSONObject o = new JSONObject();
            o.put("retCode",ret);
            o.put("result",result);
            callback.invoke(o);
          }
        });
      }catch (Exception e) {
        // 捕获异常，打印日志并向 uni 返回错误信息
        Log.e(TAG, "调用msePayAPI.start出现异常", e);
        JSONObject errorResult = new JSONObject();
        // -1 marks only exceptions thrown while creating or starting the API; payment outcomes
        // arrive through retCode instead.
        errorResult.put("code", -1); // 自定义错误码
        errorResult.put("msg", "支付调用失败：" + e.getMessage());
        errorResult.put("exception", e.toString());
        callback.invoke(errorResult);
      }
    }else{
      Log.e(TAG, "startMsePay: options或callback为空");
    }
  }

	private int add(int a, int b) {
		return a + b;
	}
}
