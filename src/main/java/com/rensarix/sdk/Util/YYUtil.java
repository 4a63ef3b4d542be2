/*
 * Shared SDK helper. init stores the application context, starts a background looper thread for
 * HTTP, fills in the server address and reports the device start. makeUrl builds each signed
 * request URL, and httpGet queues it as a message to that thread's handler with the callback as
 * the message object. The input checks show a toast and return false on bad input. Saved accounts
 * live in an SQLite table through YYSQLiteHelper, read newest first and trimmed to MAX_COUNT on
 * each save.
 */
package com.rensarix.sdk.Util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.rensarix.sdk.RensaRixManager;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class YYUtil
{
	static protected YYUtil s_instance = new YYUtil();
	public static YYUtil getInstance()
	{
		return s_instance;
	}
	
	public static int s_isfirstStart = 0;
	/**
	 * RensaRixActivity compares this with RensaRixManager.ACTIVITY_TYPE_PAY to pick the pay screen
	 * or the login screen.
	 */
	public static int s_acitvityType = 0;
	public static double s_payMoney = 0;
	public static String s_goodsName = "";
	public static String s_userOrderId = "";
	public static String s_userData = "";
	// 服务器地址，为空时取字符串资源 rensarix_server_url
	public static String s_serverUrl = "";
	
	/**
	 * Application context set by init; ResId and getDeviceId read it, so both need init to have
	 * run.
	 */
	static Context s_context = null;
	/**
	 * Null until init, so httpGet before init throws NullPointerException.
	 */
	protected static YYHttpHandler s_httpHandler = null;
	
	public interface HttpCallback
	{
		public void httpCallback(int httpType, int resultCode, String resultStr);
	}
	
	public void init(Activity activity)
	{
		s_context = activity.getApplicationContext();
		HandlerThread httpThread = new HandlerThread("RensaRixHttp");
		// The thread must be started before getLooper, which waits until its looper exists;
		// requests are then queued to that thread instead of the caller's.
		httpThread.start();
		s_httpHandler = new YYHttpHandler(httpThread.getLooper());
		// Only an empty address is replaced; one set before init, as the tests do, is kept.
		if ("".equals(s_serverUrl))
		{
			s_serverUrl = activity.getString(ResId.getResId("string", "rensarix_server_url"));
		}
		// The start report reads s_isfirstStart as it stands at this moment.
		onReport(false);
	}
	
	public static void httpGet(int type, String url, HttpCallback callback)
	{
		// The message's what is the request type and its obj is the callback, which may be null as
		// in onReport; the URL travels in the Bundle.
		Message msg = s_httpHandler.obtainMessage(type, callback);
		Bundle data = new Bundle();
		data.putString("url", url);
		msg.setData(data);
		s_httpHandler.sendMessage(msg);
	}
	
	public static void runMainThread(Runnable runnable)
	{
		// Posts to the main looper from any thread, for UI work such as toasts after a reply.
		new Handler(Looper.getMainLooper()).post(runnable);
	}
	
	//输入检查
	public static boolean checkNameAndPassword(Context ctx, String name, String password)
	{
		// matches needs the whole string to fit: "player1" (7 characters) passes, while "abc" (too
		// short) and "a-b-c-d" (hyphens) fail.
		if (!name.matches("[A-Za-z0-9_]{6,20}"))
		{
			Toast.makeText(ctx, "帐号须为6-20位字母、数字或下划线", Toast.LENGTH_SHORT).show();
			return false;
		}
		return checkPassword(ctx, password);
	}
	
	public static boolean checkPhoneName(Context ctx, String phone)
	{
		// A 1 followed by exactly ten more digits, eleven in all.
		if (!phone.matches("1[0-9]{10}"))
		{
			Toast.makeText(ctx, "请输入正确的11位手机号", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	public static boolean checkPhoneNameAndPassword(Context ctx, String phone, String password)
	{
		return checkPhoneName(ctx, phone) && checkPassword(ctx, password);
	}
	
	public static boolean checkCode(Context ctx, String code)
	{
		// Four to six digits and nothing else.
		if (!code.matches("[0-9]{4,6}"))
		{
			Toast.makeText(ctx, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	protected static boolean checkPassword(Context ctx, String password)
	{
		// \x21-\x7e is printable ASCII without the space, so "secret1" passes and "my pass" fails.
		if (!password.matches("[\\x21-\\x7e]{6,20}"))
		{
			Toast.makeText(ctx, "密码须为6-20位字母、数字或符号", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	//请求地址：参数按名、值成对给出，签名为各值加 app key 的 MD5
	protected static String makeUrl(String action, String... params)
	{
		String appId = RensaRixManager.getAppId();
		String appTag = RensaRixManager.getAppTag();
		// app_id and app_tag always come first in the query and first in the signed text.
		StringBuilder url = new StringBuilder(s_serverUrl + "/" + action + "?app_id=" + encode(appId) + "&app_tag=" + encode(appTag));
		StringBuilder signSrc = new StringBuilder(appId + appTag);
		// The i + 1 < length test skips an unpaired trailing name.
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			url.append("&").append(params[i]).append("=").append(encode(params[i + 1]));
			// Only the raw values, in order, go into the signature. For example, makeUrl("login",
			// "user_name", "u", "password", "p") signs MD5(appId + appTag + "u" + "p" + appKey).
			signSrc.append(params[i + 1]);
		}
		return url + "&sign=" + YYEncryptDecrypt.MD5(signSrc + RensaRixManager.getAppKey());
	}
	
	protected static String encode(String value)
	{
		try
		{
			// A null value makes encode throw NullPointerException; the catch turns that, like any
			// other failure, into an empty parameter.
			return URLEncoder.encode(value, "utf-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	public static String getLoginUrl(Context ctx, String name, String password)
	{
		return makeUrl("login", "user_name", name, "password", password);
	}
	
	public static String getRegisterUrl(Context ctx, String name, String password, String code)
	{
		return makeUrl("register", "user_name", name, "password", password, "code", code);
	}
	
	public static String getSendCodeUrl(Context ctx, String name, String phone, String type)
	{
		return makeUrl("send_code", "user_name", name, "phone", phone, "type", type);
	}
	
	public static String getBindingMobile(Context ctx, String name, String phone, String code)
	{
		return makeUrl("bind_phone", "user_name", name, "phone", phone, "code", code);
	}
	
	public static String getModifyUrl(Context ctx, String name, String oldPassword, String newPassword, String code)
	{
		return makeUrl("modify_password", "user_name", name, "old_password", oldPassword, "new_password", newPassword, "code", code);
	}
	
	public static String getPayUrl(Context ctx)
	{
		// %.2f with Locale.US always uses a dot, so 6 becomes "6.00" and 0.5 becomes "0.50" in any
		// device locale.
		return makeUrl("pay", "user_id", YYUserData.s_curUserId, "money", String.format(Locale.US, "%.2f", s_payMoney),
				"goods_name", s_goodsName, "order_id", s_userOrderId, "user_data", s_userData,
				"server_id", YYUserData.s_serverId, "role_id", YYUserData.s_roleId);
	}
	
	//上报：启动时报设备，isRole 时报 setUserInfo 保存的角色
	public void onReport(boolean isRole)
	{
		String url = isRole
				? makeUrl("report", "user_id", YYUserData.s_curUserId, "server_id", YYUserData.s_serverId, "role_id", YYUserData.s_roleId,
						"role_name", YYUserData.s_roleName, "role_level", YYUserData.s_roleLevel)
				: makeUrl("report", "first_start", "" + s_isfirstStart, "device_id", getDeviceId());
		// Request type 5 is sent with no callback, so nothing here waits on the reply.
		httpGet(5, url, null);
	}
	
	protected static String getDeviceId()
	{
		try
		{
			// Any failure, such as a SecurityException when READ_PHONE_STATE is not granted, or a
			// null id, gives an empty string.
			TelephonyManager tm = (TelephonyManager) s_context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			return deviceId == null ? "" : deviceId;
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	public static String randNumberStr(int n)
	{
		Random random = new Random();
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < n; i++)
		{
			// Each digit is drawn on its own, so leading zeros are kept (n = 4 can give "0371")
			// and n <= 0 gives "".
			str.append(random.nextInt(10));
		}
		return str.toString();
	}
	
	//保存的帐号，新的在前
	public List<YYUserData> getUserDataList(Context ctx)
	{
		return new YYSQLiteHelper(ctx).queryData(null, YYSQLiteHelper.LAST_TIME + " desc");
	}
	
	public YYUserData getUserData(Context ctx, String name)
	{
		// Linear scan returning the first exact, case-sensitive name match, or null.
		for (YYUserData data : getUserDataList(ctx))
		{
			if (data.userName.equals(name))
				return data;
		}
		return null;
	}
	
	public void saveUserData(Context ctx, String name, String password)
	{
		saveUserData(ctx, name, password, false);
	}
	
	public void saveUserData(Context ctx, String name, String password, boolean isLogin)
	{
		// An existing row for the name is reused with its id; a new account starts with id 0.
		YYUserData data = getUserData(ctx, name);
		if (data == null)
		{
			data = new YYUserData();
			data.userName = name;
		}
		// Only the encrypted form goes into the row; the plain password goes only to the session
		// field below.
		data.password = YYEncryptDecrypt.encrypt(password);
		data.isLogin = isLogin;
		data.time = String.valueOf(System.currentTimeMillis());
		YYSQLiteHelper helper = new YYSQLiteHelper(ctx);
		helper.saveData(data);
		List<YYUserData> list = getUserDataList(ctx);
		// After the save, every row past the first MAX_COUNT in the newest-first list is deleted,
		// so the oldest go first. With a limit of 5 and 6 rows, only index 5 is removed.
		for (int i = YYSQLiteHelper.MAX_COUNT; i < list.size(); i++)
		{
			helper.deleteData(list.get(i).id);
		}
		YYUserData.s_curUserName = name;
		YYUserData.s_curPassword = password;
		YYUserData.s_isLogin = isLogin;
	}
}
