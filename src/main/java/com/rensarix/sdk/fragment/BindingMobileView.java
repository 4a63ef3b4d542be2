/*
 * Binds a phone number to the logged-in account named by YYUserData.s_curUserName. The code button
 * validates the phone, sends request type 6 with purpose "bind_phone" and starts a countdown that
 * keeps the button disabled. The bind button validates phone and code, sends request type 4 and
 * opens a wait dialog. httpCallback acts only on type 4 replies. codeCountdown, cancelTimer and
 * onDestroy share count_timer and keep at most one timer running.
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

public class BindingMobileView extends YYBaseFragment{

    protected EditText m_editUser		= null;	// 手机号码
    protected EditText m_editCode  		= null;	// 验证码
    protected Button code_btn 			= null;	// 发送验证码
    private CountDownTimer count_timer  = null;	// 倒计时器
    /**
     * Countdown length in seconds; codeCountdown multiplies it by 1000, so 60 gives a 60000 ms
     * timer that ticks every 1000 ms.
     */
    private int timer_num               = 60;
    /**
     * Holds the last value passed to onGetPhoneCode: true while the countdown keeps the code
     * button disabled.
     */
    public Boolean in_code              = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null if inflation throws, so null is returned and the widget fields below stay
        // null as well.
        View view = null;
        try {
            view = inflater.inflate(ResId.getResId("layout", "rensarix_binding_mobile_view"), container, false);

            // These three ids must match the ones compared in onClick, which is where the clicks
            // are routed.
            regClickListener(view, ResId.getResId("id", "rensarix_find_password_get_code_btn"));
            regClickListener(view, ResId.getResId("id", "rensarix_find_password_btn"));
            regClickListener(view, ResId.getResId("id", "rensarix_find_password_btn_return"));

            m_editUser		= (EditText) view.findViewById(ResId.getResId("id", "rensarix_find_password_edit_user"));
            m_editCode		= (EditText) view.findViewById(ResId.getResId("id", "rensarix_find_password_edit_phone"));
            code_btn 		= (Button)   view.findViewById(ResId.getResId("id", "rensarix_find_password_get_code_btn"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        try {
            // Ids are resolved by name on each click, and any exception thrown by a handler is
            // printed here rather than passed to the click dispatcher.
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
                onReqBindingMobile();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSendCode() {
        String phone     = m_editUser.getText().toString();
        // A fixed string fills the password slot of the shared check, so only the phone comes from
        // user input here.
        String password  = "1234567";

        if (!YYUtil.checkPhoneNameAndPassword(getActivity(), phone, password)) {
            return;
        }

        String url = YYUtil.getSendCodeUrl(getActivity(), YYUserData.s_curUserName, phone, "bind_phone");
        if (RensaRixManager.isSdkDebug()) {
            Log.i("RensaRixSdk", "register code:" + url);
        }

        // The type 6 reply reaches httpCallback but is only logged in debug, and the countdown
        // starts at once without waiting for it.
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
        // Cancelling first means a repeated send cannot leave two timers writing to the same
        // button.
        cancelTimer();
        // Example: a tick with 42300 ms left shows （42） because the division truncates; after 60 s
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
        // Closes the whole host activity instead of swapping fragments.
        getActivity().finish();
        return true;
    }

    public void onReqBindingMobile() {
        String phone     = m_editUser.getText().toString();
        String code      = m_editCode.getText().toString();

        // The same phone check as onSendCode, followed by the code check; the first one that fails
        // ends the method without sending anything.
        if (!YYUtil.checkPhoneNameAndPassword(getActivity(), phone, "1234567")) {
            return;
        }

        if (!YYUtil.checkCode(getActivity(), code)) {
            return;
        }

        String url        = YYUtil.getBindingMobile(getActivity(), YYUserData.s_curUserName, phone, code);
        if (RensaRixManager.isSdkDebug()) {
            Log.i("RensaRixSdk", "find password :" + url);
        }

        // Type 4 is the only reply that httpCallback acts on, and the wait dialog opens after the
        // request has been sent.
        httpRequest(4, url);
        createWaitDialog("正在绑定中...", null);
    }

    @Override
    public void httpCallback(int nRequestType, int nResultCode, String strResultData) {
        if (RensaRixManager.isSdkDebug() || RensaRixManager.isDebug()) {
            String type_info = "" + nRequestType;
            if (nRequestType == 4) type_info = "update";
            Log.i("RensaRixSdk", String.format("requestType:%s, resultCode:%d, resultStr:%s", type_info, nResultCode, strResultData));
        }

        if (nRequestType == 4) {
            // A non-zero transport result shows the raw reply text and skips JSON parsing.
            if (nResultCode != 0) {
                Toast.makeText(getActivity(), "绑定失败 " + strResultData, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject json = new JSONObject(strResultData);
                // getInt throws if "ret" is missing, which lands in the catch below without
                // showing a toast.
                int    ret      = json.getInt("ret");

                if (ret == 0) {
                    Toast.makeText(getActivity(), "绑定成功！", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                } else if (-4 == ret) {
                    Toast.makeText(getActivity(), "手机号已绑定其它账号，请更换手机号！", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "操作失败:" + json.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the countdown so that no later tick calls getResources after the fragment is gone.
        cancelTimer();
        super.onDestroy();
    }
}
