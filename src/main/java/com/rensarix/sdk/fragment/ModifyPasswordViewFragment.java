/*
 * Password-change screen. onCreateView inflates the layout and wires two buttons and three inputs,
 * and onClick routes to going back or to the request. The request checks the name with both the
 * old and the new password, sends a signed modify_password URL with an empty code, and opens a
 * wait dialog. httpCallback handles the reply to request type 4; on success it saves the account
 * with the new password and swaps in the login screen.
 */
package com.rensarix.sdk.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.RensaRixManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordViewFragment extends YYBaseFragment {

	protected EditText m_editUser			= null;	// 用户名
	protected EditText m_editOldPassword	= null;	// 原密码
	protected EditText m_editNewPassword	= null;	// 新密码

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(ResId.getResId("layout", "rensarix_modify_password_view"), container, false);

			regClickListener(view, ResId.getResId("id", "rensarix_modify_password_btn"));
			regClickListener(view, ResId.getResId("id", "rensarix_modify_password_btn_return"));

			m_editUser			= (EditText) view.findViewById(ResId.getResId("id", "rensarix_modify_password_edit_user"));
			m_editOldPassword	= (EditText) view.findViewById(ResId.getResId("id", "rensarix_modify_password_edit_old"));
			m_editNewPassword	= (EditText) view.findViewById(ResId.getResId("id", "rensarix_modify_password_edit_new"));
		} catch (Exception e) {
			// If inflating throws, the stack trace is printed and the view returned is null.
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		try {
			int nId = v.getId();

			if (nId == ResId.getResId("id", "rensarix_modify_password_btn_return")) {
				onReturn();
			} else if (nId == ResId.getResId("id", "rensarix_modify_password_btn")) {
				onReqModifyPassword();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onReturn() {
		// Back always goes to a new login screen and returns true, so RensaRixActivity does not
		// finish on back.
		this.replaceFragment(ResId.getResId("id", "rensarix_activity"), new LoginViewFragment());
		return true;
	}

	public void onReqModifyPassword() {
		String username    = m_editUser.getText().toString();
		String oldPassword = m_editOldPassword.getText().toString();
		String newPassword = m_editNewPassword.getText().toString();

		if (!YYUtil.checkNameAndPassword(getActivity(), username, oldPassword)) {
			return;
		}

		// Each check shows its own toast and stops the request. The name is checked again here
		// alongside the new password, so a new password "abc" is refused with the 6-20 message
		// before any request goes out.
		if (!YYUtil.checkNameAndPassword(getActivity(), username, newPassword)) {
			return;
		}

		// The code is empty, so the URL carries "code=" while the signature gains nothing from it.
		String url = YYUtil.getModifyUrl(getActivity(), username, oldPassword, newPassword, "");
		if (RensaRixManager.isSdkDebug()) {
			// the url carries the passwords, so it is not logged
			Log.i("RensaRixSdk", "modify password request");
		}

		httpRequest(4, url);
		// The request is queued before the dialog opens, and the reply comes back through
		// httpCallback.
		createWaitDialog("修改中...", null);
	}

	@Override
	public void httpCallback(int nRequestType, int nResultCode, String strResultData) {
		// Logged when either the SDK debug flag or the game debug flag is on.
		if (RensaRixManager.isSdkDebug() || RensaRixManager.isDebug()) {
			Log.i("RensaRixSdk", String.format("requestType:%s, resultCode:%d, resultStr:%s", "" + nRequestType, nResultCode, strResultData));
		}

		// Replies of any other request type are ignored.
		if (nRequestType == 4) {
			// A nonzero result code stops here with the raw result text in the toast, before any
			// JSON parsing.
			if (nResultCode != 0) {
				Toast.makeText(getActivity(), "修改密码失败 " + strResultData, Toast.LENGTH_SHORT).show();
				return;
			}

			try {
				JSONObject json = new JSONObject(strResultData);
				// A missing "ret" makes getInt throw JSONException, which the catch below only
				// prints, so no toast appears.
				int    ret      = json.getInt("ret");

				if (ret == 0) {
					// The name and new password are read from the fields when the reply arrives,
					// not taken from the request.
					String username = m_editUser.getText().toString();
					String password = m_editNewPassword.getText().toString();

					// The three-argument save keeps auto-login off, makes this the newest saved
					// account and sets the session name and password.
					YYUtil.getInstance().saveUserData(getActivity(), username, password);
					Toast.makeText(getActivity(), "修改密码成功！", Toast.LENGTH_SHORT).show();
					this.replaceFragment(ResId.getResId("id", "rensarix_activity"), new LoginViewFragment());
				} else if (-1 == ret) {
					Toast.makeText(getActivity(), "帐号不存在", Toast.LENGTH_SHORT).show();
				} else if (-2 == ret) {
					Toast.makeText(getActivity(), "原密码错误", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "修改密码失败:" + json.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
