/*
 * Entry point that opens a payment page at url and reports its outcome through callback.
 */
package com.tencent.msepay.sdk.openapi;

public interface IMSEPayAPI {

    void start(String url, MSEPayCallback callback);
}
