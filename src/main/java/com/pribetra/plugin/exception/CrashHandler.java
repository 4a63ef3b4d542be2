/*
 * Installs itself as the process-wide default uncaught-exception handler and remembers whichever
 * handler was set before. On a crash it logs the thread name, the package name of the context
 * given to init, and the stack trace. It then passes the throwable on to the remembered handler
 * when there was one.
 */
package com.pribetra.plugin.exception;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception, then hands it on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    public static CrashHandler getInstance()
    {
        return INSTANCE;
    }

    public void init(Context context)
    {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The self check keeps a second init from storing this handler as its own predecessor,
        // which would make a crash call back into itself.
        if (current != this)
        {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        Log.e("CrashHandler", "uncaught exception in " + thread.getName() + " of " + mContext.getPackageName(), ex);
        if (mDefaultHandler != null)
        {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
