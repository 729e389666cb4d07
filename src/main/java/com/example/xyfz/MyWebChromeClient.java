/*
 * Handles browser-side requests from pages in the web views: camera and microphone, geolocation,
 * alerts and file choosing. Permissions are allowed only for the page origin, checked through
 * MainActivity.isPageOrigin. For file choosing it stores the callback on the activity and launches
 * the chooser, and MainActivity.onActivityResult completes it, so the activity passed in must be a
 * MainActivity.
 */
package com.example.xyfz;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

public class MyWebChromeClient extends WebChromeClient {
    private Activity activity;

    public MyWebChromeClient(Activity activity) {
        this.activity = activity;
    }


    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // 只授予本应用页面所请求的权限
        if (MainActivity.isPageOrigin(request.getOrigin().toString())) {
            // Grants exactly the resources the page asked for.
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
        // Allows only the page origin, and the false flag keeps the answer from being retained, so
        // each prompt is decided again.
        callback.invoke(origin, MainActivity.isPageOrigin(origin), false);
    }
    // 设置 Javascript Alert
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(view.getContext())
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> result.confirm())
                .show();
        // Returning true marks the alert as handled here; confirming on OK lets the page's script
        // continue.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // 这里可以处理网页加载进度更新
    }
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
       ((MainActivity) activity).filePathCallback = filePathCallback;
       activity.startActivityForResult(fileChooserParams.createIntent(), MainActivity.FILE_CHOOSER_CODE);
       return true;
    }
}
