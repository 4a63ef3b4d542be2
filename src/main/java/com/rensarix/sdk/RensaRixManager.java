/*
 * Static entry point of the SDK that keeps the app config, debug flags, callbacks and the last
 * activity in static fields. On Android M and later, init asks for READ_PHONE_STATE with request
 * code 0 and returns without marking the SDK ready if that permission is missing.
 * onRequestPermissionsResult replays init with the saved values once the permission is granted.
 * After init, login and pay write their parameters into YYUtil fields and start RensaRixActivity,
 * while logout clears YYUserData. The WeChat sharing helpers register WxSharing once, with the
 * stored activity, before they share.
 */
package com.rensarix.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.pribetra.plugin.exception.CrashHandler;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.ysdk.WxSharing;

import java.io.File;
import java.io.FileOutputStream;

public class RensaRixManager {
	/**
	 * All state is static, and the class declares no instance fields, so the instance from
	 * getInstance carries no state of its own.
	 */
	static protected RensaRixManager s_instance = new RensaRixManager();
	public static RensaRixManager getInstance(){
		return s_instance;
	}
	static protected boolean s_isDebug = false;
	static protected boolean s_isSdkDebug = false;
	/**
	 * This stays false while the permission request is pending, so login and pay refuse to run and
	 * a repeated init call runs again in full.
	 */
	static protected boolean s_isInit = false;
	static protected String  s_appId = "";
	static protected String  s_appKey = "";
	static protected String  s_appTag = "";
	static public String wx_sharing_appid = "";
	static public String wx_sharing_img = "";
	static public String wx_sharing_title = "";
	static public String wx_sharing_title_img = "";
	static public String wx_sharing_web_url = "";
	static public String SDK_VERSION = "3.0.0";
	
	static public boolean isDebug(){
		return s_isDebug;
	}
	static public boolean isSdkDebug(){
		return s_isSdkDebug;
	}
	
	static public String getAppId(){
		return s_appId;
	}
	
	static public String getAppKey(){
		return s_appKey;
	}
	
	static public String getAppTag(){
		// An empty tag falls back to the app id: init with appid "a1" and apptag "" makes
		// getAppTag return "a1".
		if("".equals(s_appTag)){
			return s_appId;
		}
		return s_appTag;
	}
	
	static public boolean isInit(){
		return s_isInit;
	}
	
	static public String getVersion(){
		return SDK_VERSION;
	}

	static protected RensaRixLoginCallback s_loginCallback = null;
	static protected RensaRixLogoutCallback s_logoutCallback = null;
	static public int ACTIVITY_TYPE_LOGIN = 0;
	static public int ACTIVITY_TYPE_PAY = 1;
	/**
	 * This holds the activity from the latest init call. onRequestPermissionsResult and the
	 * sharing helpers use it, so they need init to have run first.
	 */
	static protected Activity m_activity = null;
	//外部接口
	static public void init(Activity activity, final String appid, String appkey, String apptag, boolean isDebug){
		// After a successful init, later calls return here, so new ids or debug values passed
		// later are ignored.
		if(s_isInit) return;
		CrashHandler.getInstance().init(activity);
		// The config is stored before the permission check so that onRequestPermissionsResult can
		// replay init with the same values.
		s_appId = appid;
		s_appKey = appkey;
		s_appTag = apptag;

		s_isDebug = isDebug;
		s_isSdkDebug = isDebug;

		m_activity = activity;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			int readPhoneState = activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
			Log.i("AudioRecorder", "check permission = " + readPhoneState);
			if (readPhoneState!=PackageManager.PERMISSION_GRANTED) {
				// onRequestPermissionsResult checks for request code 0. Returning here leaves
				// s_isInit false.
				activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
				return;
			}
		}
		// Off the UI thread this is only queued, so init can return before YYUtil is set up. On
		// the UI thread, runOnUiThread runs it at once.
		m_activity.runOnUiThread(new Runnable(){public void run() {
			try{
				String path = m_activity.getFilesDir().getPath();
				File file = new File(path+"/firstStart.txt");
				// The file's existence is the only test: with no file, s_isfirstStart becomes 1
				// and the file is written; when the file exists, s_isfirstStart is left unchanged.
				if (!file.exists()) {
					YYUtil.s_isfirstStart = 1;
					FileOutputStream out = m_activity.openFileOutput("firstStart.txt", Activity.MODE_PRIVATE);
					out.write("true".getBytes());
					out.close();
				}
			}catch (Exception e){}
			YYUtil.getInstance().init(m_activity);
		}});
		s_isInit = true;
		if(isDebug()) Log.i("RensaRixSdk", "init sdk succ!");
	}
	
	static public void login(Activity activity, RensaRixLoginCallback callback){
		if(!s_isInit){
			Toast.makeText(activity, "初始化失败，请重启游戏", Toast.LENGTH_SHORT).show();
			Log.e("RensaRixSdk", "login fail: not init sdk!");
			return;
		}
		s_loginCallback = callback;
		// login and pay start the same RensaRixActivity and differ here only in s_acitvityType,
		// which is 0 for login and 1 for pay.
		YYUtil.s_acitvityType = ACTIVITY_TYPE_LOGIN;
		activity.startActivity(new Intent(activity.getBaseContext(), RensaRixActivity.class));
	}
	
	static public void logout(Activity activity){
		// With no stored user id nothing happens, and the logout callback does not run. Otherwise
		// the name and password are saved before the id is cleared.
		if(!YYUserData.s_curUserId.equals("")){
			YYUtil.getInstance().saveUserData(activity, YYUserData.s_curUserName, YYUserData.s_curPassword);
			YYUserData.s_curUserId = "";
			YYUserData.s_isLogin = false;
			logoutCallback();
		}
	}
	
	static public void setLogoutCallback(RensaRixLogoutCallback callback){
		s_logoutCallback = callback;
	}
	static public void pay(Activity activity, double m, String goodsName, String _userOrderId, String userData){
		if(!s_isInit){
			Toast.makeText(activity, "初始化失败，请重启游戏", Toast.LENGTH_SHORT).show();
			Log.e("RensaRixSdk", "pay fail: not init sdk!");
			return;
		}
		if(YYUserData.s_curUserId.equals("")){
			Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
			return;
		}
		// Zero and negative amounts also fail this check.
		if(m < 0.01){
			Toast.makeText(activity, "支付金额不能小于1分钱", Toast.LENGTH_SHORT).show();
			Log.e("RensaRixSdk", "pay fail: money must be more than 0!");
			return;
		}
		if( goodsName.equals("")){
			Log.e("RensaRixSdk", "pay fail: goodsName empty!");
			return;
		}
		if( _userOrderId.equals("")){
			Log.e("RensaRixSdk", "pay fail: userOrderId empty!");
			return;
		}
		// The amount is cut down to whole cents: 12.349 times 100 is 1234.9, the int cast gives
		// 1234, and the result is 12.34.
		YYUtil.s_payMoney = (int)(m*100.0) / 100.0;
		YYUtil.s_goodsName = goodsName;
		YYUtil.s_userOrderId = _userOrderId;
		YYUtil.s_userData = userData;
		YYUtil.s_acitvityType = ACTIVITY_TYPE_PAY;
		activity.startActivity(new Intent(activity.getBaseContext(), RensaRixActivity.class));
	}
	
	//内部接口
	public static void loginCallback(int code, String msg, RensaRixLoginCallback.Data data){
		// Only the callback stored by the most recent login call runs; when none is stored, the
		// call does nothing.
		if(s_loginCallback != null){
			s_loginCallback.run(code, msg, data);
		}
	}
	public static void logoutCallback(){
		if(s_logoutCallback != null){
			s_logoutCallback.run();
		}
	}
	public static void setUserInfo(String serverId, String roleId, String roleName, String roleLevel){
		YYUserData.s_serverId  = serverId;
		YYUserData.s_roleId = roleId;
		YYUserData.s_roleName = roleName;
		YYUserData.s_roleLevel = roleLevel;
		YYUtil.getInstance().onReport(true);
	}

	static public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 0){
			// An empty grantResults array counts as a denial and shows the toast. On a grant,
			// s_isInit is still false, so the replayed init runs in full.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				init(m_activity, s_appId, s_appKey, s_appTag, s_isDebug);
			}else{
				Toast.makeText(m_activity, "拒绝授权，将无法进入游戏，请在应用设置中打开权限后重启游戏！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static void wxSharingInit(){
		// Registration happens once and uses the wx_sharing_appid value current at the first
		// sharing call.
		if(!WxSharing.isRegister){
			WxSharing.init(m_activity, wx_sharing_appid);
		}
	}

	public static void wxSharingImg(int type){
		wxSharingInit();
		WxSharing.wxSharingImg(m_activity, type, wx_sharing_img);
	}

	public static void wxSharingUrl(int type){
		wxSharingInit();
		// The title image, title and web URL come from the public static fields, which callers set
		// before sharing.
		WxSharing.wxSharingUrl(m_activity, type, wx_sharing_title_img, wx_sharing_title, wx_sharing_web_url);
	}
}
