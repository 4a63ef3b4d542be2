/*
 * Resets an account password from a username, phone number, new password and verification code.
 * The code button checks name, password and phone, sends request type 6 with purpose
 * "reset_passwd" and starts a countdown that disables the button. The submit button checks phone,
 * code, name and password, then sends request type 4 and shows a wait dialog. When a type 4 reply
 * has ret 0, the returned user name and the typed password are stored in YYUserData and saved, and
 * the screen switches to LoginViewFragment. codeCountdown, cancelTimer and onDestroy keep
 * count_timer to a single running instance.
 */
package com.rensarix.sdk.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.RensaRixManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordViewFragment extends YYBaseFragment {

	protected EditText m_editUser		= null;	// 用户名字单
	protected EditText m_editPhone		= null;	// 手机号码
	protected EditText m_editPassword	= null;	// 用户密码
	protected EditText m_editCode  		= null;	// 验证码
	protected Button code_btn 			= null;	// 发送验证码
	private CountDownTimer count_timer  = null;	// 倒计时器
	/**
	 * Countdown length in seconds; 60 gives a 60000 ms timer that ticks every second.
	 */
	private int timer_num               = 60;
	public Boolean in_code              = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			// If inflation throws, a null view is returned and every field stays null, so later
			// handlers fail inside onClick's catch.
			view = inflater.inflate(ResId.getResId("layout", "rensarix_find_password_view"), container, false);

			regClickListener(view, ResId.getResId("id", "rensarix_find_password_get_code_btn"));
			regClickListener(view, ResId.getResId("id", "rensarix_find_password_btn"));
			regClickListener(view, ResId.getResId("id", "rensarix_find_password_btn_return"));

			m_editUser		= (EditText) view.findViewById(ResId.getResId("id", "rensarix_find_password_edit_user"));
			m_editPhone		= (EditText) view.findViewById(ResId.getResId("id", "rensarix_find_password_edit_phone"));
			m_editPassword	= (EditText) view.findViewById(ResId.getResId("id", "rensarix_find_password_edit_password"));
			m_editCode		= (EditText) view.findViewById(ResId.getResId("id", "rensarix_find_password_edit_code"));

			code_btn 		= (Button)   view.findViewById(ResId.getResId("id", "rensarix_find_password_get_code_btn"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		try {
			// Ids are resolved by name on each click, and exceptions thrown by the handlers are
			// printed here rather than rethrown.
			int nId =  v.getId();

			if (nId == ResId.getResId("id", "rensarix_find_password_btn_return"))
			{
				onReturn();
			}
			else if (nId == ResId.getResId("id", "rensarix_find_password_get_code_btn"))
			{
				onSendCode();
			}
			else if (nId == ResId.getResId("id", "rensarix_find_password_btn"))
			{
				onReqFindPassWord();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onSendCode() {
		String username  = m_editUser.getText().toString();
		String phone     = m_editPhone.getText().toString();
		String password  = m_editPassword.getText().toString();

		// Name and password are checked before the phone, and the first failing check returns
		// without sending a request.
		if (!YYUtil.checkNameAndPassword(getActivity(), username, password)) {
			return;
		}

		if (!YYUtil.checkPhoneName(getActivity(), phone)) {
			return;
		}

		String url = YYUtil.getSendCodeUrl(getActivity(), username, phone, "reset_passwd");
		if (RensaRixManager.isSdkDebug()) {
			Log.i("RensaRixSdk", "register code:" + url);
		}

		// The type 6 reply is only logged in debug, and the countdown starts right away whatever
		// the outcome.
		httpRequest(6, url);
		onGetPhoneCode(true);
	}

	public void onGetPhoneCode(Boolean in_code) {
		this.in_code = in_code;
		if (this.in_code) {
			code_btn.setEnabled(false);
			code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_code_n")));
			codeCountdown();
		} else {
			code_btn.setEnabled(true);
			code_btn.setBackground(getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_code_s")));
		}
	}


	public void codeCountdown() {
		// Cancelling first means repeated sends never leave two timers updating the button.
		cancelTimer();
		// Example: a tick with 42300 ms left shows （42） because integer division truncates;
		// onFinish restores the label and re-enables the button.
		count_timer = new CountDownTimer(timer_num * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				code_btn.setText("（" + (millisUntilFinished / 1000) + "）" + getResources().getString(ResId.getResId("string", "rensarix_login_count_code")));
			}

			@Override
			public void onFinish() {
				code_btn.setText(getResources().getString(ResId.getResId("string", "rensarix_login_get_code")));
				onGetPhoneCode(false);
			}
		}.start();
	}

	public void cancelTimer() {
		if (count_timer != null) {
			count_timer.cancel();
			count_timer = null;
		}
	}

	@Override
	public boolean onReturn() {
		// Replaces the content of container rensarix_activity with a new login screen, the same
		// swap that follows a successful reset.
		this.replaceFragment(ResId.getResId("id", "rensarix_activity"), new LoginViewFragment());
		return true;
	}

	public void onReqFindPassWord() {
		String username  = m_editUser.getText().toString();
		String phone     = m_editPhone.getText().toString();
		String password  = m_editPassword.getText().toString();
		String code      = m_editCode.getText().toString();

		// Checks run in the order phone, code, then name and password, unlike the order in
		// onSendCode.
		if (!YYUtil.checkPhoneName(getActivity(), phone)) {
			return;
		}

		if (!YYUtil.checkCode(getActivity(), code)) {
			return;
		}

		if (!YYUtil.checkNameAndPassword(getActivity(), username, password)) {
			return;
		}

		// The typed password fills both password arguments of the modify URL, and the username is
		// not passed.
		String url        = YYUtil.getModifyUrl(getActivity(), phone, password, password, code);
		if (RensaRixManager.isSdkDebug()) {
			// the url carries the new password, so it is not logged
			Log.i("RensaRixSdk", "find password request");
		}

		httpRequest(4, url);
		createWaitDialog("修改中...", null);
	}

	@Override
	public void httpCallback(int nRequestType, int nResultCode, String strResultData) {
		if (RensaRixManager.isSdkDebug() || RensaRixManager.isDebug()) {
			String type_info = "" + nRequestType;
			if (nRequestType == 4) type_info = "update";
			Log.i("RensaRixSdk", String.format("requestType:%s, resultCode:%d, resultStr:%s", type_info, nResultCode, strResultData));
		}

		if (nRequestType == 4) {
			// A non-zero transport result shows the raw reply text and does not parse JSON.
			if (nResultCode != 0) {
				Toast.makeText(getActivity(), "修改密码失败 " + strResultData, Toast.LENGTH_SHORT).show();
				return;
			}

			try {
				JSONObject json = new JSONObject(strResultData);
				int    ret      = json.getInt("ret");

				if (ret == 0) {
					JSONObject data = json.getJSONObject("data");
					// Without user_name in data, only an error is logged: no toast is shown,
					// nothing is saved and the screen stays.
					if (!data.has("user_name")) {
						Log.e("RensaRixSdk", "findpasswodrd callback data user_name empty!");
						return;
					}

					// The server's user name is stored rather than the typed one, and the password
					// is read from the field when the reply arrives, so edits made while waiting
					// are the ones saved.
					String username = data.getString("user_name");
					String password = m_editPassword.getText().toString();
					// Static fields that any code reading YYUserData sees after this point.
					YYUserData.s_curUserName   = username;
					YYUserData.s_curPassword   = password;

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

	@Override
	public void onDestroy() {
		// Stops the countdown so that no tick calls getResources after the fragment is destroyed.
		cancelTimer();
		super.onDestroy();
	}
}
