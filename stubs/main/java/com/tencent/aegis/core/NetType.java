package com.tencent.aegis.core;

/**
 * Stand-in for the Aegis reporting service's network kinds (the service is not here): the values
 * SdkLogger maps the device's network to.
 */
public enum NetType {
    wifi, net2g, net3g, net4g, net5g, net6g, other
}
