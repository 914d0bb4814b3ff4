/*
 * Payment page activity that registers itself with PurchaseAdapter while it is alive and reports
 * its closing through Closed.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

// The web payment page: shows the "url" extra, with PurchaseAdapter's JavaScript interfaces bound.
public class PurchaseActivity extends Activity {

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchaseAdapter.GetInstance().SetPurchaseActivity(this);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Bound before loadUrl, since a WebView exposes added interfaces only to pages loaded
        // afterwards; each object is reachable from script under its map key.
        for (Map.Entry<String, Object> entry : PurchaseAdapter.GetInstance().GetInterfaces().entrySet()) {
            webView.addJavascriptInterface(entry.getValue(), entry.getKey());
        }
        // links open inside the page
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared before Closed so that the adapter is not left holding a
        // destroyed activity.
        PurchaseAdapter.GetInstance().SetPurchaseActivity(null);
        PurchaseAdapter.GetInstance().Closed();
        super.onDestroy();
    }
}
