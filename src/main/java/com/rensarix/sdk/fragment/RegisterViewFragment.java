/*
 * Shows the account sign-up screen in two modes, phone and user name, switched by tab buttons;
 * onClick sends each registered view id to its handler. In phone mode the code button sends
 * request type 6 and then locks itself behind a 60-second CountDownTimer, and sign-up needs a
 * valid phone number, password and code. onRegister sends request type 3 through the base class
 * and opens a wait dialog. httpCallback reads the reply's ret field and, on success, stores the
 * entered name and password and switches to LoginViewFragment. The timer is cancelled on destroy.
 */
package com.rensarix.sdk.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.RensaRixManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterViewFragment extends YYBaseFragment {
	
	protected EditText m_editUser = null;
	protected EditText m_editPassword = null;
	protected EditText m_editCode = null;
	protected Button phone_btn = null;
	protected Button user_btn = null;
	protected Button code_btn = null;
	protected RelativeLayout m_codeView = null;
	
	private CountDownTimer count_timer = null;
	/**
	 * Length of the code countdown in seconds; codeCountdown multiplies it by 1000 for the timer.
	 */
	private int timer_num = 60;
	/**
	 * 0 selects phone sign-up and 1 user-name sign-up; it changes only through setRegisterType,
	 * and the views keep their layout state until a tab is clicked.
	 */
	public int register_type = 0;
	/**
	 * True while the code button is locked for the countdown; set only by onGetPhoneCode.
	 */
	public Boolean in_code = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(ResId.getResId("layout", "rensarix_register_view"), container, false);
			
			// Each of these ids must exist in the inflated layout, because regClickListener sets
			// the listener on the looked-up view directly; any exception is only printed, and the
			// method returns whatever view was inflated, or null if inflation itself threw.
			regClickListener(view, ResId.getResId("id", "rensarix_register_btn_return"));
			regClickListener(view, ResId.getResId("id", "rensarix_register_btn_register"));
			regClickListener(view, ResId.getResId("id", "rensarix_phone_register_btn"));
			regClickListener(view, ResId.getResId("id", "rensarix_user_register_btn"));
			regClickListener(view, ResId.getResId("id", "rensarix_register_get_code_btn"));
			
			// Container of the code field; setRegisterType shows it in phone mode and hides it in
			// user-name mode.
			m_codeView = (RelativeLayout) view.findViewById(ResId.getResId("id", "rensarix_register_phone"));
			
			m_editUser = (EditText) view.findViewById(ResId.getResId("id", "rensarix_register_edit_user"));
			m_editPassword = (EditText) view.findViewById(ResId.getResId("id", "rensarix_register_edit_password"));
			m_editCode = (EditText) view.findViewById(ResId.getResId("id", "rensarix_register_edit_phone"));
			
			phone_btn = (Button) view.findViewById(ResId.getResId("id", "rensarix_phone_register_btn"));
			user_btn = (Button) view.findViewById(ResId.getResId("id", "rensarix_user_register_btn"));
			code_btn = (Button) view.findViewById(ResId.getResId("id", "rensarix_register_get_code_btn"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		try {
			int vid = v.getId();
			// Ids are looked up by name on each click, so these names must match the ones passed
			// to regClickListener in onCreateView.
			if (vid == ResId.getResId("id", "rensarix_register_btn_register")) {
				onRegister();
			} else if (vid == ResId.getResId("id", "rensarix_register_btn_return")) {
				onReturn();
			} else if (vid == ResId.getResId("id", "rensarix_phone_register_btn")) {
				setRegisterType(0);
			} else if (vid == ResId.getResId("id", "rensarix_user_register_btn")) {
				setRegisterType(1);
			} else if (vid == ResId.getResId("id", "rensarix_register_get_code_btn")) {
				onSendCode();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setRegisterType(int type) {
		this.register_type = type;
		// A value other than 0 or 1 is stored but changes no view, and onRegister then applies
		// neither validation branch.
		switch (this.register_type) {
		case 0:
			phone_btn.setBackground(this.getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_tab_s")));
			user_btn.setBackground(this.getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_tab_n")));
			phone_btn.setTextColor(Color.parseColor("#017aff"));
			user_btn.setTextColor(Color.parseColor("#ffa9a9a9"));
			// The user field doubles as the phone number input in phone mode, so its hint is
			// swapped along with the tab styles.
			m_codeView.setVisibility(View.VISIBLE);
			m_editUser.setHint(this.getResources().getString(ResId.getResId("string", "rensarix_login_phone_hint")));
			break;
		case 1:
			phone_btn.setBackground(this.getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_tab_n")));
			user_btn.setBackground(this.getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_tab_s")));
			phone_btn.setTextColor(Color.parseColor("#ffa9a9a9"));
			user_btn.setTextColor(Color.parseColor("#017aff"));
			m_codeView.setVisibility(View.GONE);
			m_editUser.setHint(this.getResources().getString(ResId.getResId("string", "rensarix_login_user_hint")));
			break;
		}
	}
	
	public void onSendCode() {
		String phoneNum = m_editUser.getText().toString();
		// The phone format check applies only in phone mode; in user-name mode the request is sent
		// with whatever text the field holds.
		if (this.register_type == 0 && !YYUtil.checkPhoneName(getActivity(), phoneNum)) {
			return;
		}
		String url = YYUtil.getSendCodeUrl(getActivity(), phoneNum, phoneNum, "register");
		if (RensaRixManager.isSdkDebug()) {
			Log.i("RensaRixSdk", "register code:" + url);
		}
		httpRequest(6, url);
		// The button is locked and the countdown starts as soon as the request is sent, not when a
		// reply arrives; httpCallback ignores request type 6, so the lock lasts the full countdown
		// whatever the server answers.
		onGetPhoneCode(true);
	}
	
	public void onGetPhoneCode(Boolean in) {
		this.in_code = in;
		if (this.in_code) {
			code_btn.setEnabled(false);
			code_btn.setBackground(this.getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_code_n")));
			codeCountdown();
		} else {
			code_btn.setEnabled(true);
			code_btn.setBackground(this.getResources().getDrawable(ResId.getResId("drawable", "rensarix_btn_code_s")));
		}
	}
	
	public void codeCountdown() {
		cancelTimer();
		
		// Cancelling first keeps a repeated call from running two timers on one button; with
		// timer_num 60 the timer lasts 60000 ms and ticks every 1000 ms.
		count_timer = new CountDownTimer(timer_num * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Remaining milliseconds are cut down to whole seconds, e.g. 45500 ms shows （45）
				// before the countdown text.
				code_btn.setText("（" + (millisUntilFinished / 1000) + "）" + getResources().getString(ResId.getResId("string", "rensarix_login_count_code")));
			}
			
			@Override
			public void onFinish() {
				code_btn.setText(getResources().getString(ResId.getResId("string", "rensarix_login_get_code")));
				// Finishing restores the label and re-enables the button through
				// onGetPhoneCode(false).
				onGetPhoneCode(false);
			}
		};
		count_timer.start();
	}
	
	public void cancelTimer() {
		// Does nothing when no timer runs; nulling the field lets codeCountdown and onDestroy call
		// this again.
		if (count_timer != null) {
			count_timer.cancel();
			count_timer = null;
		}
	}
	
	@Override
	public boolean onReturn() {
		// Returns true to report that the back action was handled by swapping in the login screen.
		replaceFragment(ResId.getResId("id", "rensarix_activity"), new LoginViewFragment());
		return true;
	}
	
	public void onRegister() {
		String name = m_editUser.getText().toString();
		String password = m_editPassword.getText().toString();
		String code = m_editCode.getText().toString();
		
		// Phone mode needs a valid phone number and password plus a valid code; user-name mode
		// checks only name and password, but the code field text is still passed to the URL.
		if (this.register_type == 0 && (!YYUtil.checkPhoneNameAndPassword(getActivity(), name, password) || !YYUtil.checkCode(getActivity(), code))) {
			return;
		}
		
		if (this.register_type == 1 && !YYUtil.checkNameAndPassword(getActivity(), name, password)) {
			return;
		}
		
		String url = YYUtil.getRegisterUrl(getActivity(), name, password, code);
		if (RensaRixManager.isSdkDebug()) {
			Log.i("RensaRixSdk", "register:" + name);
		}
		httpRequest(3, url);
		// A null button text gives the wait dialog no cancel button; the base class closes it when
		// the reply arrives.
		createWaitDialog("注册中...", null);
	}
	
	@Override
	public void httpCallback(int requestType, int resultCode, String resultStr) {
		// Logs every reply in either debug mode, showing request type 3 as register and other
		// types as numbers.
		if (RensaRixManager.isSdkDebug() || RensaRixManager.isDebug()) {
			String temp = requestType + "";
			if (requestType == 3) {
				temp = "register";
			}
			Log.i("RensaRixSdk", String.format("requestType:%s, resultCode:%d, resultStr:%s", temp, resultCode, resultStr));
		}
		
		if (requestType == 3) {
			// A nonzero resultCode shows the raw result text and stops; only a zero resultCode
			// leads to parsing the reply as JSON.
			if (resultCode != 0) {
				Toast.makeText(getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT).show();
				return;
			}
			
			try {
				JSONObject jObj = new JSONObject(resultStr);
				int code = jObj.getInt("ret");
				if (code == 0) {
					// The fields are read again here, so the saved credentials are whatever the
					// fields hold when the reply arrives.
					String username = m_editUser.getText().toString();
					String password = m_editPassword.getText().toString();
					
					YYUserData.s_curUserName = username;
					YYUserData.s_curPassword = password;
					YYUtil.getInstance().saveUserData(getActivity(), username, password);
					
					Toast.makeText(getActivity(), "注册成功!", Toast.LENGTH_SHORT).show();
					
					// Sets the shared registration flag in YYUserData before handing control to a
					// new LoginViewFragment.
					YYUserData.s_isRegister = true;
					replaceFragment(ResId.getResId("id", "rensarix_activity"), new LoginViewFragment());
					
				} else if (1 == code) {
					// ret 1 means the account already exists; any other nonzero ret shows the
					// reply's msg field, and a reply lacking ret or msg only prints the
					// JSONException.
					Toast.makeText(getActivity(), "帐号已存在", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "注册失败:" + jObj.getString("msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The timer is cancelled before the base class clears the dialog and request, so no tick
		// touches the button after destroy.
		cancelTimer();
		super.onDestroy();
	}
}
