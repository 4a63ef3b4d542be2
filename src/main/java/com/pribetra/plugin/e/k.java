/*
 * Writes debug-level log lines, either under the fixed plugin tag or under a tag the caller gives.
 */
package com.pribetra.plugin.e;

import android.util.Log;

/**
 * The plugin's debug log.
 */
public class k
{
    public static final String TAG = "PribetraPlugin";

    public static void a(String msg)
    {
        Log.d(TAG, msg);
    }

    public static void b(String tag, String msg)
    {
        Log.d(tag, msg);
    }
}
