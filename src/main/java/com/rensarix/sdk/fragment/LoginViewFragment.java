/*
 * Runs an Android login screen. On creation it fills the user and password fields from the shared
 * static session data in YYUserData, or else from the first saved account, then starts either a
 * countdown to automatic login or an immediate login. Login and one-tap registration both send a
 * request through httpRequest tagged with a type (1 login, 2 register), and httpCallback routes
 * each reply by that type to loginCallback or regCallback. A successful registration fills the
 * fields and calls onLogin, so the two flows chain. After a successful login, an account without a
 * bound phone gets a modal dialog whose cancel button counts down before the activity closes, and
 * the success is reported through RensaRixManager.loginCallback.
 */
package com.rensarix.sdk.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.RensaRixLoginCallback;
import com.rensarix.sdk.RensaRixManager;
import com.rensarix.sdk.adapter.YYLoginUserAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewFragment extends YYBaseFragment implements AdapterView.OnItemClickListener
{
    protected EditText m_editUser = null;
    protected EditText m_editPassword = null;
    protected PopupWindow m_popWindow = null;
    protected TextView m_eyeText = null;
    /**
     * Whether the password is shown as plain text; the eye button flips it and swaps the
     * transformation method to match.
     */
    protected boolean m_isPasswordShow = false;
    /**
     * Background timer for the auto-login countdown; it is null whenever no countdown runs, and
     * onClickWaitDialog uses that to tell whether the countdown is active.
     */
    protected Timer m_autoLoginTimer = null;
    /**
     * Counts 700 ms ticks of the auto-login timer; the third tick triggers the login.
     */
    protected int m_autoLoginTimerTimes = 0;
    /**
     * Fast-register attempts since the last click on the fast-register link; it sets the generated
     * username length and the retry cap of 10 in regCallback.
     */
    protected int m_autoRegisterTimes = 0;
    /**
     * Credentials from the latest fast-register request, kept so regCallback can save them and log
     * in with them once the server accepts.
     */
    protected String m_autoRegUser = "";
    protected String m_autoRegPassword = "";
    protected View Bindingview = null;
	protected Dialog	m_BindingDialog	= null;
	
	/**
	 * Length in seconds of the countdown on the binding dialog's cancel button.
	 */
	private   int timer_num = 3;
	private   CountDownTimer count_timer = null;
	protected Button BindingBtnCancel = null;

    /**
     * Static handle to the live instance, set in onCreateView and cleared in onDestroy, so code
     * outside this class can reach the current login screen.
     */
    public static LoginViewFragment s_loginFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        s_loginFragment = this;
        View view = null;
        try {
            view = inflater.inflate(ResId.getResId("layout", "rensarix_login_view"), container, false);

            regClickListener(view, ResId.getResId("id", "rensarix_login_btn_submit"));
            regClickListener(view, ResId.getResId("id", "rensarix_login_btn_register"));
            regClickListener(view, ResId.getResId("id", "rensarix_login_text_fast_register"));
            regClickListener(view, ResId.getResId("id", "rensarix_login_text_modify_password"));
            regClickListener(view, ResId.getResId("id", "rensarix_login_layout_arrow"));
            regClickListener(view, ResId.getResId("id", "rensarix_login_layout_eye"));
            regClickListener(view, ResId.getResId("id", "rensarix_login_find_password"));

            m_editUser = (EditText) view.findViewById(ResId.getResId("id", "rensarix_login_edit_user"));
            m_editPassword = (EditText) view.findViewById(ResId.getResId("id", "rensarix_login_edit_password"));
            m_eyeText = (TextView) view.findViewById(ResId.getResId("id", "rensarix_login_text_eye"));

            // An empty current name means no session data is held in memory, so the first saved
            // account is used, including its login flag, which decides below whether auto-login
            // starts.
            if (YYUserData.s_curUserName.equals("")) {
                List<YYUserData> userdatas = YYUtil.getInstance().getUserDataList(getActivity());
                if (userdatas.size() > 0) {
                    YYUserData data = userdatas.get(0);
                    YYUserData.s_curUserName = data.userName;
                    YYUserData.s_curPassword = data.GetSrcPassword();
                    YYUserData.s_isLogin = data.isLogin;
                }
            }
            m_editUser.setText(YYUserData.s_curUserName);
            m_editPassword.setText(YYUserData.s_curPassword);

            // A set login flag starts the cancellable countdown; otherwise a set registration flag
            // logs in at once with the filled-in credentials.
            if (YYUserData.s_isLogin) {
                onAutoLogin();
            }
            else if (YYUserData.s_isRegister) {
                onLogin();
            }
        }
        catch (Exception e) {
            // Any failure during setup is only printed, so the returned view may be null or only
            // partly wired.
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Stops both timers and dismisses the binding dialog so no tick or countdown touches the
        // fragment after it is destroyed.
        cancelTimer();
        cancelAutoLoginTimer();
		clearBindingDialog();
		s_loginFragment		= null;
		m_BindingDialog		= null;
        super.onDestroy();
    }

    //自动登录
    public void onAutoLogin()
    {
        // Cancels any countdown already running so two timers never tick at once.
        cancelAutoLoginTimer();
        createWaitDialog("3秒后自动登录", "取消");

        m_autoLoginTimerTimes = 0;
        // The first tick comes after 700 ms and the rest every 700 ms, so the login fires on the
        // third tick at about 2.1 s while the text counts 2 and then 1.
        m_autoLoginTimer = new Timer();
        m_autoLoginTimer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run()
            {
                // TimerTask runs on a background thread, so the counter, the dialog text and
                // onLogin are all handled on the main thread.
                YYUtil.runMainThread(new Runnable() {
                    public void run() {
                        m_autoLoginTimerTimes++;
                        if (m_autoLoginTimerTimes >= 3) {
                            cancelAutoLoginTimer();
                            clearWaitDialog();
                            onLogin();
                        } 
						else {
                            if (m_waitDescText != null)
                                m_waitDescText.setText((3 - m_autoLoginTimerTimes) + "秒后自动登录");
                        }
                    }
                });
            }
        }, 700, 700);
    }

    public void cancelAutoLoginTimer()
    {
        if (m_autoLoginTimer != null) {
            m_autoLoginTimer.cancel();
            m_autoLoginTimer = null;
        }
    }

    @Override
    public boolean onClickWaitDialog(View view)
    {
        // A click on the wait dialog during the countdown stops it and clears the login flag, so
        // recreating the screen will not start the countdown again; true reports the click as
        // handled, false leaves it to the caller.
        if (m_autoLoginTimer != null) {
            cancelAutoLoginTimer();
            YYUserData.s_isLogin = false;
            return true;
        }
        return false;
    }

    /**
     * Updates the shared static and the field together so the session data and the screen agree.
     */
    public void setUserName(String username) {
        YYUserData.s_curUserName = username;
        m_editUser.setText(username);
    }
    public void setPassword(String password) {
        YYUserData.s_curPassword = password;
        m_editPassword.setText(password);
    }

    @Override
    public void onClick(View v)
    {
        try {
            // Resource ids are resolved by name at runtime through ResId, so they are compared in
            // an if chain instead of a switch.
            int v_id = v.getId();

            if (v_id == ResId.getResId("id", "rensarix_login_btn_submit")) {
                onLogin();
            }
            else if (v_id == ResId.getResId("id", "rensarix_login_btn_register")) {
                replaceFragment(ResId.getResId("id", "rensarix_activity"), new RegisterViewFragment());
            }
            else if (v_id == ResId.getResId("id", "rensarix_login_text_modify_password")) {
                replaceFragment(ResId.getResId("id", "rensarix_activity"), new ModifyPasswordViewFragment());
            }
            else if (v_id == ResId.getResId("id", "rensarix_login_text_fast_register")) {
                // Resetting the count gives every click the full retry budget and the shortest
                // usernames.
                m_autoRegisterTimes = 0;
                onFastRegister();
            }
            else if (v_id == ResId.getResId("id", "rensarix_login_layout_arrow")) {
                onClickArrow();
            }
            else if (v_id == ResId.getResId("id", "rensarix_login_layout_eye")) {
                m_isPasswordShow = !m_isPasswordShow;
                if (m_isPasswordShow) {
                    m_eyeText.setText("隐藏");
                    m_editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance()); //显示密码
                }
                else {
                    m_eyeText.setText("显示");
                    m_editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                m_editPassword.postInvalidate();
            }
            else if (v_id == ResId.getResId("id", "rensarix_login_find_password")) {
                replaceFragment(ResId.getResId("id", "rensarix_activity"), new FindPasswordViewFragment());
            }
			else if (v_id == ResId.getResId("id", "rensarix_confirm_btn")) {//切换到绑定手机页面
				clearBindingDialog();
				replaceFragment(ResId.getResId("id", "rensarix_activity"), new BindingMobileView());
			}
			else if (v_id == ResId.getResId("id", "rensarix_cancel_btn")) {
				// Declining to bind closes the whole activity instead of only the dialog.
				getActivity().finish();
			}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //登录
    public void onLogin()
    {
        // Reads the fields, not the statics, so whatever is on screen is sent, including
        // credentials placed there by regCallback.
        String username = m_editUser.getText().toString();
        String password = m_editPassword.getText().toString();

        // A false result from the check stops the login before any request is sent.
        if (!YYUtil.checkNameAndPassword(getActivity(), username, password))
            return;

        String url = YYUtil.getLoginUrl(getActivity(), username, password);
        if (RensaRixManager.isSdkDebug())
            Log.i("RensaRixSdk", "login:" + url);
        // Type 1 is matched in httpCallback to route the reply to loginCallback.
        httpRequest(1, url); // 1: 登录请求
        createWaitDialog("登录中...", null);
    }

    public void onFastRegister()
    {
        // Example of username length: attempts 1 to 5 use 7 digits, attempt 6 gives (6-4)/2+7 = 8,
        // attempt 8 gives 9 and attempt 10 gives 10, so retries after clashes draw from a larger
        // range.
        m_autoRegisterTimes++;
        m_autoRegPassword = YYUtil.randNumberStr(6); //随机生产6位密码
        if (m_autoRegisterTimes > 5)
            m_autoRegUser = "y" + YYUtil.randNumberStr((m_autoRegisterTimes - 4) / 2 + 7); //多次重试后加长用户名
        else
            m_autoRegUser = "y" + YYUtil.randNumberStr(7); //随机生产7位用户名
        String url = YYUtil.getRegisterUrl(getActivity(), m_autoRegUser, m_autoRegPassword, "");
        if (RensaRixManager.isSdkDebug())
            Log.i("RensaRixSdk", "auto register:" + url);
        // Type 2 routes the reply to regCallback, which may call this method again when the name
        // is taken.
        httpRequest(2, url); // 2: 自动注册请求
        createWaitDialog("自动注册中...", "");
    }

    public void onClickArrow()
    {
        // With no saved accounts the arrow does nothing and no dropdown appears.
        List<YYUserData> userdatas = YYUtil.getInstance().getUserDataList(getActivity());
        int count = userdatas.size();
        if (count <= 0)
            return;

        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (YYUserData data : userdatas) {
            Map<String, Object> item = new HashMap<String, Object>();
            // The key used for the name must match the from-array given to the adapter below, or
            // rows stay blank.
            item.put("id", data.id);
            item.put("rensarix_login_list_user_name", data.userName);
            items.add(item);
        }

        YYLoginUserAdapter adapter = new YYLoginUserAdapter(getActivity(), items,
                ResId.getResId("layout", "rensarix_login_user_item"), new String[] { "rensarix_login_list_user_name" },
                new int[] { ResId.getResId("id", "rensarix_login_list_user_name") });
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setBackgroundColor(Color.WHITE);

        // Each row is 32 dp converted to pixels; at density 2.0 that is 64 px.
        int height = (int) (32 * getActivity().getResources().getDisplayMetrics().density);
        View viewLayout = getActivity().findViewById(ResId.getResId("id", "rensarix_login_layout_user"));
        m_popWindow = new PopupWindow(getActivity());
        m_popWindow.setContentView(listView);
        m_popWindow.setWidth(viewLayout.getWidth());
        // The height is capped at five rows: with 8 saved accounts at density 2.0 the popup is 5 ×
        // 64 = 320 px tall and the rest scroll.
        m_popWindow.setHeight(height * (count > 5 ? 5 : count));
        // Focusable with outside touches enabled, so a tap outside the list dismisses the popup.
        m_popWindow.setFocusable(true);
        m_popWindow.setTouchable(true);
        m_popWindow.setOutsideTouchable(true);
        m_popWindow.showAsDropDown(viewLayout, 0, 0);
    }

    public void resetUser()
    {
        // Refills the fields from the first saved account, or clears them and the session statics
        // when none is saved.
        List<YYUserData> userdatas = YYUtil.getInstance().getUserDataList(getActivity());
        if (userdatas.size() > 0) {
            YYUserData data = userdatas.get(0);
            setUserName(data.userName);
            setPassword(data.GetSrcPassword());
        }
        else {
            setUserName("");
            setPassword("");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        // A null popup means it was already dismissed, so stray clicks are ignored.
        if (m_popWindow != null) {
            TextView nameView = (TextView) view.findViewById(ResId.getResId("id", "rensarix_login_list_user_name"));
            if (nameView != null) {
                // The account is looked up by the name shown in the row, not by position, and the
                // fields change only when the lookup finds it.
                YYUserData data = YYUtil.getInstance().getUserData(getActivity(), nameView.getText().toString());
                if (data != null) {
                    setUserName(data.userName);
                    setPassword(data.GetSrcPassword());
                }
            }
            m_popWindow.dismiss();
            // Cleared after dismissal so the next arrow click builds a fresh popup.
            m_popWindow = null;
        }
    }

    @Override
    public void httpCallback(int requestType, int resultCode, String resultStr)
    {
        if (RensaRixManager.isSdkDebug() || RensaRixManager.isDebug()) {
            // Known request types are logged by name; any other type is logged as its number.
            String info = "" + requestType;
            if (requestType == 1)
                info = "login";
            else if (requestType == 2)
                info = "auto register";
            Log.i("RensaRixSdk", String.format("requestType:%s, resultCode:%d, resultStr:%s", info, resultCode, resultStr));
        }

        if (requestType == 1) {
            loginCallback(resultCode, resultStr);
        } else if (requestType == 2) {
            regCallback(resultCode, resultStr);
        }
    }

    public void loginCallback(int resultCode, String resultStr)
    {
        // Any non-zero result code counts as failure and the raw result string is shown to the
        // user.
        if (resultCode != 0) {
            Toast.makeText(getActivity(), "登录失败 " + resultStr, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject objRoot = new JSONObject(resultStr);
            // ret 0 means success, -1 unknown account, -2 wrong password; any other value shows
            // the server's msg field.
            int ret = objRoot.getInt("ret");
            if (ret == 0) {
                Toast.makeText(getActivity(), "登录成功 ", Toast.LENGTH_SHORT).show();
				// A reply without data or one of its required fields is logged and dropped after
				// the success toast, so nothing is saved and no login callback is made.
				if(!objRoot.has("data") || objRoot.getJSONObject("data")==null){
					Log.e("RensaRixSdk", "login callback data empty!");
					return ;
				}
                JSONObject jsonObj = objRoot.getJSONObject("data");
				if(!jsonObj.has("user_id") || jsonObj.getString("user_id")==null ||
					!jsonObj.has("session_id") || jsonObj.getString("session_id")==null ||
					!jsonObj.has("is_bindphone") || jsonObj.getString("is_bindphone")==null){
					Log.e("RensaRixSdk", "login callback data arg empty!");
					return ;
				}
                YYUserData.s_curUserId = jsonObj.getString("user_id");
				String username = m_editUser.getText().toString();
				String password = m_editPassword.getText().toString();

				// Saves the credentials as typed in the fields, which after a fast registration
				// are the generated ones.
				YYUtil.getInstance().saveUserData(getActivity(), username, password, true);
                // "0" means no phone is bound yet, which brings up the binding dialog; any other
                // value closes the activity straight away.
                if(jsonObj.getString("is_bindphone").equals("0"))
                {
                    // Dismisses any earlier binding dialog so only one is ever shown.
                    clearBindingDialog();
                    
                    m_BindingDialog		= new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                        	 (Context.LAYOUT_INFLATER_SERVICE);
                    Bindingview			= inflater.inflate(ResId.getResId("layout", "rensarix_whether_binding_view"), null);
					// Both buttons route clicks to this fragment's onClick, which opens the
					// binding screen or closes the activity.
					regClickListener(Bindingview, ResId.getResId("id", "rensarix_confirm_btn"));
					regClickListener(Bindingview, ResId.getResId("id", "rensarix_cancel_btn"));

					
					TextView tipText 		= (TextView) Bindingview.findViewById(ResId.getResId("id", "rensarix_bind_tip_text"));  
					SpannableStringBuilder 	style	= new SpannableStringBuilder(getResources().getString(
										ResId.getResId("string", "rensarix_binding_phone_hint")));
					// Colours characters 0 to 3 of the hint black and characters 5 to 14 red.
					style.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				    style.setSpan(new ForegroundColorSpan(Color.RED), 5, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tipText.setText(style);
					
					BindingBtnCancel	= (Button) Bindingview.findViewById(ResId.getResId("id", "rensarix_cancel_btn"));
					m_BindingDialog.setContentView(Bindingview);
					// Back presses cannot dismiss the dialog; only its buttons or the countdown
					// close it.
					m_BindingDialog.setCancelable(false);
					m_BindingDialog.show();
                                        
					BindingCountdown();
                }
                else
                {
                	getActivity().finish();
                }
                
                // The callback is built after the dialog or finish step; the registration flag is
                // read and then cleared, so only the first login after a registration reports it.
                RensaRixLoginCallback.Data cbData = new RensaRixLoginCallback.Data();
                cbData.userId = YYUserData.s_curUserId;
                cbData.sessionId = jsonObj.getString("session_id");
                cbData.isRegister = YYUserData.s_isRegister;
                YYUserData.s_isRegister = false;
                RensaRixManager.loginCallback(0, "succeed", cbData);
            }
            else if (-1 == ret) {
                Toast.makeText(getActivity(), "帐号不存在", Toast.LENGTH_SHORT).show();
            }
            else if (-2 == ret) {
                Toast.makeText(getActivity(), "密码错误", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getActivity(), "登录失败:" + objRoot.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e)
        {
            // Parse errors are only printed, so the user sees no message for a malformed reply.
            e.printStackTrace();
        }
    }

    public void regCallback(int resultCode, String resultStr)
    {
        if (resultCode != 0) {
            Toast.makeText(getActivity(), "注册失败 " + resultStr, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject objRoot = new JSONObject(resultStr);
            int ret = objRoot.getInt("ret");
            if (ret == 0) {
				// Saves the generated account before logging in so it appears in the saved-account
				// dropdown.
				YYUtil.getInstance().saveUserData(getActivity(), m_autoRegUser, m_autoRegPassword);
				setUserName(m_autoRegUser);
				setPassword(m_autoRegPassword);
				// Marks the session as freshly registered so the login callback reports isRegister
				// as true.
				YYUserData.s_isRegister = true;
				onLogin();
            }
            else if (1 == ret) { //此用户已存在，再自动生成新用户名注册
                // Name clashes are retried with a new name until ten attempts in total have been
                // made; a clash on the tenth shows a failure toast.
                if (m_autoRegisterTimes < 10)
                    onFastRegister();
                else
                    Toast.makeText(getActivity(), "注册失败", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getActivity(), "注册失败:" + objRoot.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Counts down from timer_num seconds in one-second ticks, showing the remaining seconds on the
     * cancel button; at the end it closes the dialog and the activity.
     */
    public void BindingCountdown() {
        // Cancels any earlier countdown so two never update the same button.
        cancelTimer();
		count_timer = new CountDownTimer(timer_num * 1000, 1000) {
		public void onTick(long millisUntilFinished) {
			BindingBtnCancel.setText("暂不绑定 （" + millisUntilFinished / 1000 + "）");
	   	}
	  		public void onFinish() {
	  			BindingBtnCancel.setText("暂不绑定 （0）");
				clearBindingDialog();
				getActivity().finish();
	  		}
		}.start();
	}

	/**
	 * Stops the binding countdown if one runs and drops the reference so it can be restarted.
	 */
	public void cancelTimer(){
		if (count_timer != null) {
			count_timer.cancel();
			count_timer = null;
		}
    }
	
    /**
     * Dismisses the binding dialog if shown and clears the reference, so repeat calls do nothing.
     */
    public void clearBindingDialog(){
		if(m_BindingDialog != null){
			m_BindingDialog.dismiss();
			m_BindingDialog = null;
		}
    }
}
