/*
 * Launch activity that makes a single BridgeWebView its whole content, passes it to Httputils, and
 * loads the URL from the starting intent's data, if there is one. Permission results are passed on
 * to the PermissionsUtils singleton, which completes checks started through chekPermissions.
 */
package com.torritro.mobile.platform;

import android.app.Activity;
import android.os.Bundle;

import com.torritro.mobile.platform.ability.httpfile.utils.Httputils;
import com.torritro.mobile.platform.ability.jsbridge.BridgeWebView;
import com.torritro.mobile.platform.ability.utils.PermissionsUtils;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeWebView webView = new BridgeWebView(this);
        setContentView(webView);
        new Httputils(webView);
        // If the intent has no data, nothing is loaded and the view stays blank.
        if (getIntent().getData() != null) {
            webView.loadUrl(getIntent().getDataString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionsUtils.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
