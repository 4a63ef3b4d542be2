/*
 * Robolectric tests of WeChatNotityActivity and its client b. open starts the activity with a
 * fixed pay URL and a pay type, and web takes the WebView that was set as content. For type "10",
 * the page stays hidden until it finishes loading and is then shown; a weixin: link is sent out as
 * a VIEW intent and clears n, with j left false. For type "20", the page stays hidden, plain http
 * links stay in the WebView, and an alipays: link is sent out and sets j.
 */
package com.pribetra.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribetra.plugin.activity.WeChatNotityActivity;
import com.pribetra.plugin.f.b;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	private WeChatNotityActivity open(String f) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeChatNotityActivity.class)
				.putExtra("url", "http://localhost/pay?id=1").putExtra("f", f);
		// setup runs create, start and resume, so onCreate has already set the client and loaded
		// the URL.
		return Robolectric.buildActivity(WeChatNotityActivity.class, intent).setup().get();
	}

	private static WebView web(WeChatNotityActivity a) {
		return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void payPageShowsWhenLoadedAndSendsAppLinksOut() {
		WeChatNotityActivity a = open("10");
		WebView web = web(a);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client instanceof b);
		assertEquals("http://localhost/pay?id=1", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, web.getVisibility());
		client.onPageFinished(web, "http://localhost/pay?id=1");
		assertEquals(View.VISIBLE, web.getVisibility());
		// n is still set after the page finishes, because the loading flag only drops when the
		// link is handed out.
		assertTrue(a.n);
		assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
		assertFalse(a.n || a.j);
		Intent out = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("weixin://wap/pay?prepayid=1", out.getDataString());
	}

	@Test
	public void otherPayTypesKeepThePageHiddenAndSetJ() {
		WeChatNotityActivity a = open("20");
		WebView web = web(a);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, "http://localhost/pay?id=1");
		assertEquals(View.GONE, web.getVisibility());
		// False means the WebView goes on to load the URL itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://localhost/next"));
		assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp"));
		assertTrue(a.j);
		assertEquals("alipays://platformapi/startapp", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
