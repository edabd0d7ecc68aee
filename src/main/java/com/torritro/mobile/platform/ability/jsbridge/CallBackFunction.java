/*
 * Carries a handler's string answer back to the caller, such as the page callback.
 */
package com.torritro.mobile.platform.ability.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
