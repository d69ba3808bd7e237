package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JavaScript callback (the host program is not here): the
 * host decides what an answer does; invoke ends the callback, invokeAndKeepAlive keeps it.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
