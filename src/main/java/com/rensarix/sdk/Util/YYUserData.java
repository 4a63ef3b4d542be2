/*
 * Static fields carry the running session and the last role set. Each instance mirrors one saved
 * account, and GetSrcPassword decrypts its stored password through YYEncryptDecrypt.
 */
package com.rensarix.sdk.Util;

public class YYUserData
{
	// 当前会话
	public static String s_curUserId = "";
	public static String s_curUserName = "";
	public static String s_curPassword = "";
	public static boolean s_isLogin = false;
	public static boolean s_isRegister = false;
	public static String s_serverId = "";
	public static String s_roleId = "";
	public static String s_roleName = "";
	public static String s_roleLevel = "";
	
	// 保存的帐号
	public int id = 0;
	public String userName = "";
	public String password = "";	// 加密后的密码
	public boolean isLogin = false;
	/**
	 * Save time as millisecond text, written by YYUtil.saveUserData.
	 */
	public String time = "";
	
	public String GetSrcPassword()
	{
		return YYEncryptDecrypt.decrypt(password);
	}
}
