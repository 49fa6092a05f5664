/*
 * Exposes showImage to a WebView's JavaScript, forwarding the image address to AppKit's
 * single-image full-screen viewer.
 */
package com.priderel.app.common.kit;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WebInvoker {
    Context context;

    public WebInvoker(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void showImage(String imageUri) {
        AppKit.showBigImageView(context, imageUri);
    }
}
