/*
 * Shows the About screen: a title bar with only the back button visible, a line with the app name
 * and version, and a web view filled with HTML content fetched from the data endpoint. The version
 * line is set right away, and the web view stays empty until the request succeeds.
 */
package com.priderel.app.infox.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.api.ApiCallback;
import com.priderel.app.common.api.ApiResult;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.infox.R;
import com.priderel.app.infox.myview.ActivityTitle;

import org.json.JSONException;

public class AboutActivity extends BaseActivity {
    private ActivityTitle title;
    private WebView webview;
    private TextView tv_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infox_activity_about);
        title = (ActivityTitle) findViewById(R.id.id_about_title);
        title.setTitle("关于金草帽");
        title.setViewVersible(title.titleBack);
        title.setViewGone(title.titleSetting, title.titleOther, title.rightLayout, title.titleRefresh, title.titleMsg);
        // inint() must run before getdata(), because getdata() writes to tv_version and webview,
        // which inint() looks up.
        inint();
        getdata();
    }

    private void inint() {
        webview = (WebView) findViewById(R.id.id_about_webview);
        tv_version = (TextView) findViewById(R.id.tv_version);
    }

    private void getdata() {
        tv_version.setText(getString(R.string.app_name) + " ver " + AppKit.getAppVersionName(this));
        Api.data("app_about_android.json", new ApiCallback(AboutActivity.this) {
            @Override
            public void handleSuccess(ApiResult response) {
                try {
                    // The response data's "content" field is loaded as UTF-8 HTML; if that field
                    // is missing, the JSONException is only logged.
                    webview.loadData(response.getData().getString("content"), "text/html; charset=UTF-8", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void handleFailure(Exception error, String msg) {
            }
        }, AboutActivity.this);
    }
}
