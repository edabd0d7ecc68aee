/*
 * Exposes file upload and download to JavaScript running in a BridgeWebView by registering four
 * named bridge handlers when the object is built. Upload and download requests first pass a
 * runtime permission check through PermissionsUtils, then read a "params" object from the incoming
 * JSON and hand the work to FileUploader or DownLoadFileUtils. Download results return to the page
 * as {"data":{"savepath":...}}. Stop and cancel reply with a fixed success object. Every handler
 * writes the bridge callback it received into one shared field, so the field holds whichever
 * callback arrived most recently.
 */
package com.torritro.mobile.platform.ability.httpfile.utils;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.torritro.mobile.platform.ability.jsbridge.BridgeHandler;
import com.torritro.mobile.platform.ability.jsbridge.BridgeWebView;
import com.torritro.mobile.platform.ability.jsbridge.CallBackFunction;
import com.torritro.mobile.platform.ability.utils.PermissionsUtils;

import java.io.File;

/**
 * Does its work only through side effects: once constructed, the handlers stay registered on the
 * given web view, and nothing else needs to be called.
 */
public class Httputils {
    /**
     * Its Context is cast to Activity for permission checks, so the web view must be hosted
     * directly by an Activity.
     */
    private BridgeWebView webView;

    /**
     * Shared by all four handlers and overwritten on each call. Upload passes this field on to
     * FileUploader, while the download branches answer through the function captured in their own
     * closure.
     */
    private CallBackFunction callBackFunction;

    /**
     * Registration order does not matter, because the page calls handlers by name. Each name must
     * match the string the JavaScript side calls.
     */
    public Httputils(BridgeWebView webView){
        this.webView = webView;
        uploadFile();
        DownLoadFile();
        registerCancelDownLoad();
        registerstopDownload();
    }

    /**
     * 上传文件
     * JSON参数
     * {
     *  "fileList":"",//上传文件路径                                                                          *必填
     *  "url":"",           //地址                                                                          *必填
     *  "params":json{},           //参数（默认为空）
     *}
     */
private void uploadFile(){
    //    check dynamic permissions
    String[] permissions = new String[2];
    // The same two permissions guard both upload and download. If the user denies them, the
    // request ends with a toast and the page never gets a callback.
    permissions[0] = Manifest.permission.READ_PHONE_STATE;
    permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        webView.registerHandler("uploadFile", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction function) {
                PermissionsUtils.getInstance().chekPermissions((Activity) webView.getContext(), permissions, new PermissionsUtils.IPermissionsResult() {
                    @Override
                    public void passPermissons() {
                        try {
                            callBackFunction = function;
                            // The request body is wrapped, so the real arguments sit under a
                            // top-level "params" key. The optional form fields are one level
                            // deeper, under "params" again.
                            JSONObject jsonObject = JSONObject.parseObject(data).getJSONObject("params");
                            JSONObject param =null;
                            try {
                                // Any failure in this nested lookup is swallowed, so param stays
                                // null and the upload goes ahead without extra fields.
                                param = jsonObject.getJSONObject("params");
                            }catch (Exception e){}
                            // 路径中的"$"代表"/"
                            FileUploader.uploadFile(webView.getContext(),jsonObject.getString("fileList").replace("$","/"),jsonObject.getString("url").replace("$","/"),param,callBackFunction);
                        } catch (Exception e) {
                            // A malformed payload ends here: the trace is printed and no callback
                            // reaches the page.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void forbitPermissons() {
                        // Shown only on denial. The page gets no error callback, so JavaScript
                        // waiting on this call gets no reply.
                        Toast.makeText(webView.getContext(),"请打开相关权限",Toast.LENGTH_LONG).show();
                    }
                });

            }
        });
    }
    /**
     * 下载文件
     * 三种不同的下载方式，由flag决定
     * JSON参数
     * {
             "loadpath":"",          //下载地址                                                      *必填
             "savename":"",	     //文件保存名字
             "title":"",		     //标题，仅flag为1时使用
             "flag":""               //下载方式：1、2、3
     }
     回调参数
     {
         "data":{
             "savepath":""
         }
     }
     */
    private void DownLoadFile(){
        //    check dynamic permissions
        String[] permissions = new String[2];
        permissions[0] = Manifest.permission.READ_PHONE_STATE;
        permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Chooses between three download styles based on the string "flag". Any other value, or a
        // missing one, does nothing and sends no reply.
        webView.registerHandler("DownLoadFile", new BridgeHandler() {
            // A field of the handler instance, so it lasts across calls. Only the flag "1" branch
            // sets it.
            String title;
            @Override
            public void handler(final String data, final CallBackFunction function) {
                PermissionsUtils.getInstance().chekPermissions((Activity) webView.getContext(), permissions, new PermissionsUtils.IPermissionsResult() {
                    @Override
                    public void passPermissons() {
                        try {
                            callBackFunction = function;
                            final JSONObject json =  JSONObject.parseObject(data).getJSONObject("params");
                            // Every "$" becomes "/", so "dl$files$a.zip" turns into
                            // "dl/files/a.zip". This happens only to loadpath; savename is passed
                            // on unchanged.
                            final String loadPath = json.getString("loadpath").replace("$","/");
                            String flag = json.getString("flag");
                            // Read here but not used by any branch.
                            long nowTime = System.currentTimeMillis();
                            if("1".equals(flag)){
                                try {
                                    title  = json.getString("title");
                                }catch (Exception e){}
                                // Flag "1" shows a titled progress dialog. The savename and title
                                // given here are passed to DownLoadFileUtils as they are.
                                DownLoadFileUtils.showDownloadProgressDialog(webView.getContext(), loadPath, json.getString("savename"), title, new HttpCallbackListener() {
                                    String filepath;
                                    @Override
                                    public void onSucess(String savePath) {
                                        try {
                                            if (json.getString("savename").contains(Environment.getExternalStorageDirectory().getPath())) {
                                                filepath = json.getString("savename");
                                            } else {
                                                filepath = Environment.getExternalStorageDirectory().getPath() + File.separator + json.getString("savename");
                                            }
                                            // The reply sends back the savePath that
                                            // DownLoadFileUtils reports, for example
                                            // {"data":{"savepath":"/storage/x.apk"}}. It is not a
                                            // path built from savename.
                                            JSONObject object = new JSONObject();
                                            JSONObject data = new JSONObject();
                                            data.put("savepath", savePath);
                                            object.put("data", data);
                                            function.onCallBack(object.toJSONString());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    @Override
                                    public void onError(Exception e) {
                                        // A failed titled download only logs the error and shows a
                                        // toast. The page receives no callback for it.
                                        e.printStackTrace();
                                        Toast.makeText(webView.getContext(),"下载文件出错",Toast.LENGTH_LONG).show();
                                    }
                                });
                            }else if("2".equals(flag)){
                                // Flag "2" is the only style that also receives the web view,
                                // along with its context.
                                DownLoadFileUtils.Download(webView,webView.getContext(), loadPath, json.getString("savename"), new HttpCallbackListener() {
                                    String filepath;
                                    @Override
                                    public void onSucess(String savePath) {
                                        try {
                                            if (json.getString("savename").contains(Environment.getExternalStorageDirectory().getPath())) {
                                                filepath = json.getString("savename");
                                            } else {
                                                filepath = Environment.getExternalStorageDirectory().getPath() + File.separator + json.getString("savename");
                                            }
                                            JSONObject object = new JSONObject();
                                            JSONObject data = new JSONObject();
                                            data.put("savepath", savePath);
                                            object.put("data", data);
                                            function.onCallBack(object.toJSONString());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(webView.getContext(),"下载文件出错",Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        // Unlike the success path, this branch has no callback, so
                                        // the page learns of a failure only through the toast.
                                        Toast.makeText(webView.getContext(),"下载文件出错",Toast.LENGTH_LONG).show();
                                    }
                                });
                            }else if("3".equals(flag)){
                                // Flag "3" uses a progress dialog with no title, so any "title" in
                                // the request is ignored.
                                DownLoadFileUtils.showUntitledProgressDialog(webView.getContext(), loadPath, json.getString("savename"), new HttpCallbackListener() {
                                    String filepath;
                                    @Override
                                    public void onSucess(String savePath) {
                                        try {
                                            if(json.getString("savename").contains(Environment.getExternalStorageDirectory().getPath())){
                                                filepath = json.getString("savename");
                                            }else {
                                                 filepath = Environment.getExternalStorageDirectory().getPath() + File.separator + json.getString("savename");
                                            }
                                            JSONObject object = new JSONObject();
                                            JSONObject data = new JSONObject();
                                            data.put("savepath",savePath);
                                            object.put("data",data);
                                            // The reply has the same shape as in the other two
                                            // branches, so the page can handle every download
                                            // style with one callback.
                                            function.onCallBack(object.toJSONString());
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            Toast.makeText(webView.getContext(),"下载文件出错",Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        Toast.makeText(webView.getContext(),"下载文件出错",Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }catch (Exception e){

                        }
                    }

                    @Override
                    public void forbitPermissons() {
                        Toast.makeText(webView.getContext(),"请打开相关权限",Toast.LENGTH_LONG).show();
                    }
                });

            }
        });
    }
    /**
     * 停止下载
     */
    private void registerstopDownload(){
        // Takes no arguments from the request; data is ignored.
        webView.registerHandler("stopDownload", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                callBackFunction = function;
                // The reply below is sent right after this call returns and always reports
                // success. It does not reflect whether a download was actually running or was
                // stopped.
                DownLoadFileUtils.stopDownload(webView.getContext());
                JSONObject object = new JSONObject();
                object.put("code", 1);
                object.put("message","成功");
                // Sent through the shared field just after it was set, so here it is the callback
                // passed into this handler call.
                callBackFunction.onCallBack(object.toJSONString());
            }
        });
    }
    /**
     * 取消下载
     */
    private void registerCancelDownLoad(){
        // Works like stopDownload but calls DownLoadFileUtils.cancleDownload. It answers with the
        // same fixed code 1 success object, whatever the download's state.
        webView.registerHandler("CancelDownLoad", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                callBackFunction = function;
                DownLoadFileUtils.cancleDownload(webView.getContext());
                JSONObject object = new JSONObject();
                object.put("code", 1);
                object.put("message","成功");
                callBackFunction.onCallBack(object.toJSONString());
            }
        });
    }



}
