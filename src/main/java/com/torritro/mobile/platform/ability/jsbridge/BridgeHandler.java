/*
 * A native action called by name from the page, given the call's data and a function for
 * answering.
 */
package com.torritro.mobile.platform.ability.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
