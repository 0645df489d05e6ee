package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JavaScript callback: the host hands one in for each callback
 * parameter of a module method.
 */
public interface UniJSCallback {

    /** Answers the JavaScript caller once. */
    void invoke(Object data);

    /** Answers the JavaScript caller and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
