/*
 * A WebViewClient base that keeps the activity it was built for, for subclasses to use.
 */
package com.pribetra.plugin.f.a;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * The plugin's base WebViewClient.
 */
public class c extends WebViewClient
{
    protected Activity a;

    public c(Activity activity)
    {
        this.a = activity;
    }
}
