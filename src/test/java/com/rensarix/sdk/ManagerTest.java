/*
 * Tests of RensaRixManager, driven through the host from SdkTest: start-up with and without the
 * phone permission, login, logout, role reporting, WeChat sharing and the crash handler.
 * Server-side effects are checked through the AccountServer's recorded reports, and SDK effects
 * through Robolectric logs, toasts and files.
 */
package com.rensarix.sdk;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.pribetra.plugin.exception.CrashHandler;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.ysdk.WxSharing;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ManagerTest extends SdkTest {
	@Test
	public void initialiseSetsUpTheSdkAndReportsTheStart() throws Exception {
		// The server is shared across tests and keeps earlier reports, so they are counted first
		// and the new report is the one at that index.
		int reports = server.m_reports.size();
		startHost(true);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		assertTrue(new File(host.getFilesDir(), "firstStart.txt").exists());
		assertEquals(1, YYUtil.s_isfirstStart);
		assertTrue(logged("ChannelAgent", "initialized:true"));
		// The report goes out on the HTTP thread, so the test polls for it.
		waitFor(() -> server.m_reports.size() > reports);
		assertEquals("1", server.m_reports.get(reports).get("first_start"));
	}

	@Test
	public void loginLogsInAndFiresTheLoginEvent() throws Exception {
		login("player1", "secret1");
		assertFalse(YYUserData.s_curUserId.isEmpty());
		// The login event logs the session user id as JSON, with the session id after it.
		assertTrue(logged("ChannelAgent", "login:{\"userId\":\"" + YYUserData.s_curUserId + "\",\"sessionId\":"));
	}

	@Test
	public void initialiseWaitsForThePhonePermission() {
		startHost(false);
		// Without the grant, start-up asks for READ_PHONE_STATE instead of finishing init.
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
		String[] asked = { Manifest.permission.READ_PHONE_STATE };
		host.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("拒绝授权"));
		press(0);
		assertEquals("初始化失败，请重启游戏", ShadowToast.getTextOfLatestToast());
		// The reset makes the next check depend on Pay's own toast, not on the one Login left
		// behind.
		ShadowToast.reset();
		press(1);
		assertEquals("初始化失败，请重启游戏", ShadowToast.getTextOfLatestToast());
		shadowOf(host.getApplication()).grantPermissions(asked);
		// Granting and replying a second time completes init.
		host.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(RensaRixManager.s_isInit);
		assertTrue(new File(host.getFilesDir(), "firstStart.txt").exists());
	}

	@Test
	public void logoutSavesTheAccountWithAutoLoginOff() throws Exception {
		login("player15", "secret15");
		boolean[] called = { false };
		RensaRixManager.setLogoutCallback(() -> called[0] = true);
		press(2);
		assertEquals("", YYUserData.s_curUserId);
		assertFalse(YYUtil.getInstance().getUserData(host, "player15").isLogin);
		assertTrue(called[0] && logged("ChannelAgent", "logout"));
	}

	@Test
	public void setUserInfoReportsTheRole() throws Exception {
		startHost(true);
		RensaRixManager.setUserInfo("s1", "r1", "hero", "10");
		// Only a report carrying the role name counts, since the device start report also arrives.
		waitFor(() -> server.m_reports.stream().anyMatch(r -> "hero".equals(r.get("role_name"))));
	}

	@Test
	public void wxSharingHandsTheRequestsToTheOpenSdk() throws Exception {
		startHost(true);
		File img = new File(host.getFilesDir(), "share.png");
		try (FileOutputStream out = new FileOutputStream(img)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		RensaRixManager.wx_sharing_appid = "wx0123456789";
		RensaRixManager.wx_sharing_img = RensaRixManager.wx_sharing_title_img = img.getPath();
		RensaRixManager.wx_sharing_title = "title";
		RensaRixManager.wx_sharing_web_url = "http://localhost/share";
		// Scene 0 for the web page and 1 for the image, passed straight on to the OpenSDK.
		RensaRixManager.wxSharingUrl(0);
		RensaRixManager.wxSharingImg(1);
		assertTrue(WxSharing.isRegister);
		// here the OpenSDK finds no WeChat app to send to, and says so
		List<ShadowLog.LogItem> sdk = ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10");
		// One "<init>" log shows the API was created once for both shares, and two "sendReq" logs
		// show that each share reached the SDK.
		assertEquals(1, sdk.stream().filter(l -> l.msg.startsWith("<init>")).count());
		assertEquals(2, sdk.stream().filter(l -> l.msg.startsWith("sendReq")).count());
	}

	@Test
	public void crashHandlerLogsThenHandsOn() throws Exception {
		Throwable[] handedOn = { null };
		// The recording handler is set before startHost, so CrashHandler.init remembers it as the
		// one to hand on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		startHost(true);
		Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
		crashing.start();
		// join makes the crash handling finish before the asserts.
		crashing.join();
		assertEquals("boom", handedOn[0].getMessage());
		assertTrue(logged("CrashHandler", "uncaught exception"));
	}
}
