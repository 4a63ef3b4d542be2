/*
 * Handles page events for a WebView shown by WeChatNotityActivity. It logs page starts and
 * finishes, and it catches URLs whose scheme prefix is weixin:, alipayqr: or alipays:. For a
 * caught URL it sets the activity's j flag from whether f equals "10", calls h when n is true,
 * passes the URL to activity.b and reports the load as handled. Any other URL goes to the parent
 * client. When f is "10", onPageFinished also shows a WebView that was GONE.
 */
package com.pribetra.plugin.f;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.pribetra.plugin.activity.WeChatNotityActivity;
import com.pribetra.plugin.e.k;

public class b extends com.pribetra.plugin.f.a.c
{
    private WeChatNotityActivity activity;

    public b(WeChatNotityActivity activity)
    {
    	super(activity);
        this.activity = activity;
    }

    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // This takes the activity from the WebView's context, not from the stored field, so the
        // view must be created with a WeChatNotityActivity context or the cast throws
        // ClassCastException.
        WeChatNotityActivity contextActivity = (WeChatNotityActivity)view.getContext();
        // Only a GONE view is switched to VISIBLE; an INVISIBLE view stays as it is.
        if (contextActivity.f.equals("10"))
            if (view.getVisibility() == View.GONE)
                view.setVisibility(View.VISIBLE);
        k.a("---->onPageFinished:" + url);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        k.a("---->onPageStarted:" + url);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * The platform adds onReceivedHttpError in API 23 and calls this override only there. The
     * annotation only sets the API level that lint checks against.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response)
    {
        super.onReceivedHttpError(view, request, response);
    }



    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
    	k.a("---->shouldOverrideUrlLoading:" + url);
        if ((url.startsWith("weixin:")) || (url.startsWith("alipayqr:")) || (url.startsWith("alipays:")))
        {
            // j is set to the opposite of the test: an f of "10" gives false, and any other f
            // gives true.
            if (activity.f.equals("10"))
            {
                activity.j = false;
            }
            else
            {
                activity.j = true;
            }
            if (((WeChatNotityActivity)view.getContext()).n)
            {
                ((WeChatNotityActivity)view.getContext()).h();
                k.b("----->关闭启动loading", "---");
            }
            activity.b(url);
            k.b("setWebViewClient_isNeedQuery", "-2--" + activity.j);
            // Returning true stops the WebView from loading the URL itself. The URL goes only to
            // activity.b.
            return true;
        }
        else
        {
        	k.b("setWebViewClient_isNeedQuery", "-1--" + activity.j);
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
