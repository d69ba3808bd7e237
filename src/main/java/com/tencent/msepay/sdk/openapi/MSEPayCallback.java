/*
 * Receives a payment page's single result: ret, plus a map of details.
 */
package com.tencent.msepay.sdk.openapi;

import java.util.HashMap;

public interface MSEPayCallback {

    void onReceiveResult(int ret, HashMap<String, Object> result);
}
