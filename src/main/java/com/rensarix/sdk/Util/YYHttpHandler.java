/*
 * Runs blocking HTTP GET requests on the looper thread it is built with and delivers each result
 * to its callback through YYUtil.runMainThread. A message carries the request type in what, the
 * URL under "url" in its data bundle, and the callback in obj. A static set, guarded by a static
 * lock and shared by every instance, tracks pending callbacks. disconnect removes a callback from
 * that set, so a result arriving later is dropped. Removing a callback before httpGet adds it has
 * no effect.
 */
package com.rensarix.sdk.Util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

public class YYHttpHandler extends Handler
{
	private static ReentrantLock s_lock = new ReentrantLock();
	private static HashSet<YYUtil.HttpCallback> s_requestSet = new HashSet<YYUtil.HttpCallback>();
	
	YYHttpHandler(Looper looper)
	{
		super(looper);
	}
	
	public static void disconnect(YYUtil.HttpCallback cb)
	{
		s_lock.lock();
		s_requestSet.remove(cb);
		s_lock.unlock();
	}

	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		Bundle data = msg.getData();
		httpGet(msg.what, data.getString("url"), (YYUtil.HttpCallback)msg.obj);
	}
	
	public void httpGet(final int requestType, String url, final YYUtil.HttpCallback callback)
	{
		s_lock.lock();
		// The set holds each callback once. If one callback is used for two overlapping requests,
		// only the first result to arrive is delivered.
		s_requestSet.add(callback);
		s_lock.unlock();
		
		// Stays -1 on a thrown exception, with resultStr left as "". Only a 200 response sets 0.
		int resultCode = -1;
		String resultStr = "";
		HttpURLConnection connection = null;
		try
		{			
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");
			int respCode = connection.getResponseCode();
			if (HttpURLConnection.HTTP_OK == respCode)
			{
				resultCode = 0;
				// 用于读取返回数据 
				InputStreamReader in = new InputStreamReader(connection.getInputStream());
				// 存放数据
				BufferedReader buffer = new BufferedReader(in);
				String line = null;
				while ((line = buffer.readLine()) != null)
				{
					// readLine strips line breaks, so a multi-line body arrives joined into one
					// string.
					resultStr = resultStr + line;
				}
			}
			else
			{
				Log.e("RensaRixSdk", "request net error " + "错误码：" + respCode);
				resultCode = -1;
				resultStr = "错误码：" + respCode;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("RensaRixSdk", "request connect fail " + e.getMessage());
		}
		finally
		{
			if (null != connection)
			{
				connection.disconnect();
			}
		}
		
		final String finalResultStr = resultStr;
		final int finalResultCode = resultCode;
		YYUtil.runMainThread(new Runnable()
		{
		    @Override
			public void run()
			{
				if (null != callback)
				{
					// The check and the removal happen under the lock, so a result is delivered at
					// most once. The lock is released before the callback runs, so other threads
					// are not held up while it executes.
					s_lock.lock();
					if (s_requestSet.contains(callback))
					{
						s_requestSet.remove(callback);
						s_lock.unlock();
						callback.httpCallback(requestType, finalResultCode, finalResultStr);
					}
					else
					{
						s_lock.unlock();
					}
				}
			}
		});
	}
}
