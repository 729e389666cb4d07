/*
 * Builds a TBS web view for an activity with JavaScript on, MyWebChromeClient handling chrome
 * events and jsInterface exposed to the page under name. It then appends the view to container at
 * full size.
 */
package com.example.xyfz;

import android.app.Activity;
import android.view.ViewGroup;

import com.tencent.smtt.sdk.WebView;

public class WebviewUtils {
    // 创建 WebView, 开启 JS, 注入 jsInterface, 铺满 container
    public static WebView createWebview(Activity activity, ViewGroup container, Object jsInterface, String name) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new MyWebChromeClient(activity));
        webView.addJavascriptInterface(jsInterface, name);
        container.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }
}
