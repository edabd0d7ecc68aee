/*
 * A WebView with JavaScript enabled that exposes itself to the page as "jsbridge". The page calls
 * callHandler with a handler name, a data string and the name of a global callback function. The
 * registered BridgeHandler runs on the UI thread, and its answer returns by evaluating
 * callback(answer), with the answer as a JSON string literal.
 */
package com.torritro.mobile.platform.ability.jsbridge;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    private Map<String, BridgeHandler> handlers = new HashMap<>();

    public BridgeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "jsbridge");
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    @JavascriptInterface
    public void callHandler(final String name, final String data, final String callback) {
        // JavascriptInterface methods run off the UI thread, so post moves the handler and
        // evaluateJavascript onto the view's thread.
        post(new Runnable() {
            @Override
            public void run() {
                handlers.get(name).handler(data, new CallBackFunction() {
                    @Override
                    public void onCallBack(String answer) {
                        // toJSONString quotes and escapes the answer, so {"code":1} reaches the
                        // page as the string "{\"code\":1}".
                        evaluateJavascript(callback + "(" + JSON.toJSONString(answer) + ")", null);
                    }
                });
            }
        });
    }
}
