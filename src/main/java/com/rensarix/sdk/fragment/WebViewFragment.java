/*
 * Shows a full-screen web page, built in code as a vertical layout with a return button above a
 * WebView. onStart loads the static s_loadUrl once. Links with the two listed app URL schemes go
 * to an outside activity, and every other link loads in the same WebView with the current page as
 * Referer. The return button finishes the host activity, and onDestroy detaches and destroys the
 * WebView.
 */
package com.rensarix.sdk.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.rensarix.sdk.Util.ResId;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends YYBaseFragment {
	
	/**
	 * Static and public, so all instances share it; it is read only in onStart, so changing it
	 * after the first load does not change a shown page.
	 */
	public static String s_loadUrl = "http://www.baidu.com";
	
	protected WebView m_webView = null;
	protected LinearLayout m_webViewLayout = null;

	@SuppressLint("setJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			ViewGroup.LayoutParams baseViewParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			((LayoutParams) baseViewParams).gravity = Gravity.CENTER_HORIZONTAL;
			
			m_webViewLayout = new LinearLayout(getActivity());
			m_webViewLayout.setLayoutParams(baseViewParams);
			m_webViewLayout.setOrientation(LinearLayout.VERTICAL);
			m_webViewLayout.setBackgroundColor(Color.WHITE);
			
			// 添加关闭按钮
			LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			closeParams.gravity = Gravity.LEFT;
			closeParams.topMargin = 0;
			closeParams.leftMargin = 0;
			
			Button btnReturn = new Button(getActivity());
			btnReturn.setBackgroundResource(ResId.getResId("drawable", "rensarix_btn_return"));
			btnReturn.setLayoutParams(closeParams);
			btnReturn.setOnClickListener(this);
			m_webViewLayout.addView(btnReturn);
			
			// 添加WebView
			m_webView = new WebView(getActivity().getApplicationContext());
			WebSettings webSettings = m_webView.getSettings();
			webSettings.setDomStorageEnabled(true);
			m_webViewLayout.addView(m_webView);
			m_webView.setWebViewClient(new WebViewClient() {
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.e("rensarix", "weburl == " + url);
					// These schemes open through an ACTION_VIEW intent; when no installed app
					// takes it, ActivityNotFoundException is dropped and the page stays as it is.
					if (url.startsWith("weixin://wap/pay?") || url.startsWith("alipays://")) {
						try {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							startActivity(intent);
						} catch (ActivityNotFoundException anf) {
						}
					} else {
						Map<String, String> extraHeaders = new HashMap<String, String>();
						// The first load has no current URL, so no Referer is sent then.
						if(view.getUrl() != null){
							extraHeaders.put("Referer", view.getUrl());
						}
						view.loadUrl(url, extraHeaders);
					}
					// Returning true in both branches tells WebView the URL was handled here, so
					// it does not load it a second time.
					return true;
				}
			});
			
			webSettings = m_webView.getSettings();
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setJavaScriptEnabled(true);
			
			view = m_webViewLayout;
			
		} catch (Exception ex) {
			ex.printStackTrace();
			view = null;
		}
		
		return view;
	}
	
	@Override
	public void onStart() {
		// only the first start loads the pay page; a later one keeps the page the user is on
		if (m_webView.getUrl() == null) {
			m_webView.loadUrl(s_loadUrl);
		}
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		// The WebView is taken out of its parent and stopped before destroy(), and both fields are
		// nulled so nothing reaches the destroyed view.
		m_webViewLayout.removeAllViews();
		m_webView.stopLoading();
		m_webView.removeAllViews();
		m_webView.destroy();
		m_webViewLayout = null;
		m_webView = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only the return button registers this fragment as listener, so any click closes the
		// whole host activity, not just this fragment.
		getActivity().finish();
	}
}
