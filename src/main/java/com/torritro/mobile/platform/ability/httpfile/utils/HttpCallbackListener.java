/*
 * Receives a download's result: the saved file path, or the exception that ended it.
 */
package com.torritro.mobile.platform.ability.httpfile.utils;

public interface HttpCallbackListener {
    void onSucess(String savePath);

    void onError(Exception e);
}
