package com.pribetra.plugin.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.pribetra.plugin.e.k;
import com.pribetra.plugin.f.b;

/**
 * Opens the pay page given by the intent's "url" in a WebView served by b; "f" is the pay type.
 */
public class WeChatNotityActivity extends Activity
{
    public String f = "";
    public boolean j = false;
    public boolean n = false;
    private ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getStringExtra("f") != null)
            f = intent.getStringExtra("f");

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new b(this));
        setContentView(webView);

        loading = ProgressDialog.show(this, null, "加载中...");
        n = true;
        webView.loadUrl(intent.getStringExtra("url"));
    }

    /**
     * Closes the loading dialog.
     */
    public void h()
    {
        if (loading != null)
            loading.dismiss();
        n = false;
    }

    /**
     * Hands an app link (weixin:, alipayqr:, alipays:) to the app that opens it.
     */
    public void b(String url)
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (ActivityNotFoundException ex)
        {
            k.b("WeChatNotityActivity", "no app for " + url);
        }
    }
}
