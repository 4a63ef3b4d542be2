/*
 * Base fragment for the SDK screens; it holds at most one pending HTTP callback and one wait
 * dialog, and views registered through regClickListener report clicks to onClick. httpRequest
 * replaces any pending callback; when a reply arrives the wrapper clears the field, closes the
 * wait dialog if m_isAutoCloseWait is set, then calls the overridable httpCallback. Subclasses
 * override onClick, httpCallback, onReturn and onClickWaitDialog, and onDestroy drops both the
 * dialog and any pending callback.
 */
package com.rensarix.sdk.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYHttpHandler;
import com.rensarix.sdk.Util.YYUtil;

public class YYBaseFragment extends Fragment implements View.OnClickListener {

	protected Dialog m_waitDialog = null;
	protected TextView m_waitDescText = null;
	protected boolean m_isAutoCloseWait = true;
	protected YYUtil.HttpCallback m_httpCallback = null;
	
	/**
	 * Returns false to mean the back action was not handled; subclasses return true when they
	 * handle it.
	 */
	public boolean onReturn() {
		return false;
	}
	
	@Override
	public void onDestroy() {
		clearWaitDialog();
		if (m_httpCallback != null) {
			YYHttpHandler.disconnect(m_httpCallback);
			m_httpCallback = null;
		}
		super.onDestroy();
	}

	public FragmentTransaction beginTransaction() {
		FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
		return ft;
	}

	public void replaceFragment(int containerViewId, Fragment fragment) {
		// Every replacement uses the tag "flag", so the tag always names the fragment put in last.
		beginTransaction().replace(containerViewId, fragment, "flag").commit();
	}

	public void httpRequest(final int requestType, String httpUrl) {
		// The previous callback goes to disconnect before a new one is made, so m_httpCallback
		// tracks only the newest request.
		if (m_httpCallback != null) {
			YYHttpHandler.disconnect(m_httpCallback);
		}

		m_httpCallback = new YYUtil.HttpCallback() {
			@Override
			public void httpCallback(int httpType, int resultCode, String resultStr) {
				// Cleared first so an answered request leaves nothing for onDestroy or the cancel
				// button to disconnect; exceptions from the subclass handler are only printed.
				m_httpCallback = null;
				try {
					if (m_isAutoCloseWait)
						clearWaitDialog();
					
					YYBaseFragment.this.httpCallback(httpType, resultCode, resultStr);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		YYUtil.httpGet(requestType, httpUrl, m_httpCallback);
	}

	public void httpCallback(int requestType, int resultCode, String resultStr) {
	}

	public void regClickListener(View view, int nResID) {
		// nResID must exist inside view; otherwise findViewById returns null and
		// setOnClickListener throws.
		final View v = view.findViewById(nResID);
		v.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
	}

	public void createWaitDialog(String hintText, String btnText) {
		clearWaitDialog();

		m_waitDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(ResId.getResId("layout", "rensarix_wait_view"), null);

		m_waitDescText = (TextView) dialogView.findViewById(ResId.getResId("id", "rensarix_wait_text"));
		// Null or empty hint text falls back to the default wait string; a null button text hides
		// the cancel button, and an empty one shows it with the default label.
		if (hintText == null || hintText.equals("")) {
			m_waitDescText.setText(ResId.getResId("string", "rensarix_wait_desc"));
		} else {
			m_waitDescText.setText(hintText);
		}

		Button btncancel = (Button) dialogView.findViewById(ResId.getResId("id", "rensarix_wait_btn_cancel"));
		if (btnText == null) {
			btncancel.setVisibility(View.GONE);
		} else {
			btncancel.setVisibility(View.VISIBLE);
			if (!btnText.equals("")) {
				btncancel.setText(btnText);
			} else {
				btncancel.setText(ResId.getResId("string", "rensarix_wait_btn_text"));
			}
			btncancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					clearWaitDialog();
					// Returning false from onClickWaitDialog, the default, also drops the pending
					// request; a subclass returns true to keep it running.
					if (!onClickWaitDialog(view)) {
						if (m_httpCallback != null) {
							YYHttpHandler.disconnect(m_httpCallback);
							m_httpCallback = null;
						}
					}
				}
			});
		}

		m_waitDialog.setContentView(dialogView);
		// Not cancelable, so the back key does not close it; only clearWaitDialog, the cancel
		// button or a reply with m_isAutoCloseWait set does.
		m_waitDialog.setCancelable(false);
		m_waitDialog.show();
	}

	public boolean onClickWaitDialog(View view) {
		return false;
	}

	public void clearWaitDialog() {
		// Does nothing when no dialog is shown, so callers may call it repeatedly.
		if (m_waitDialog != null) {
			m_waitDescText = null;
			m_waitDialog.dismiss();
			m_waitDialog = null;
		}
	}
}
