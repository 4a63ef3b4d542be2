package com.rensarix.sdk.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.rensarix.sdk.RensaRixActivity;
import com.rensarix.sdk.RensaRixManager;
import com.rensarix.sdk.SdkTest;
import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYSQLiteHelper;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class ScreensTest extends SdkTest {
	@Test
	public void loginRejectsBadInputUnknownUserAndWrongPassword() throws Exception {
		get(YYUtil.getRegisterUrl(null, "player3", "secret3", ""));
		// player3 exists before the screen opens, so the two submits below get the unknown-account
		// and wrong-password replies.
		Activity s = loginScreen();
		// Two letters fail the 6-20 character account rule, so the toast is read at once, with no
		// wait for the server.
		type(s, "rensarix_login_edit_user", "ab");
		click(s, "rensarix_login_btn_submit");
		assertEquals("帐号须为6-20位字母、数字或下划线", ShadowToast.getTextOfLatestToast());
		type(s, "rensarix_login_edit_user", "nobody3");
		type(s, "rensarix_login_edit_password", "secret3");
		click(s, "rensarix_login_btn_submit");
		waitForToast("帐号不存在");
		type(s, "rensarix_login_edit_user", "player3");
		type(s, "rensarix_login_edit_password", "wrong33");
		click(s, "rensarix_login_btn_submit");
		waitForToast("密码错误");
		// None of the three attempts may count as a login.
		assertEquals(0, logins());
	}

	@Test
	public void quickRegisterMakesSavesAndLogsInARandomAccount() throws Exception {
		Activity s = loginScreen();
		click(s, "rensarix_login_text_fast_register");
		waitFor(() -> logins() > 0);
		YYUserData saved = YYUtil.getInstance().getUserDataList(s).get(0);
		// Name and password follow the formats YYUtilTest accepts: y plus seven digits, and six
		// digits.
		assertTrue(saved.userName.matches("y[0-9]{7}"));
		assertTrue(saved.GetSrcPassword().matches("[0-9]{6}"));
	}

	@Test
	public void registerByPhoneWithCodeThenLogsIn() throws Exception {
		Activity s = loginScreen();
		click(s, "rensarix_login_btn_register");
		type(s, "rensarix_register_edit_user", "13800000001");
		click(s, "rensarix_register_get_code_btn");
		// The key shows the send_code request with type register reached the server.
		waitFor(() -> server.m_codes.containsKey("13800000001:register"));
		assertFalse(v(s, "rensarix_register_get_code_btn").isEnabled());
		// While the code is pending the button is disabled and counts down, ending in "seconds
		// until resend".
		assertTrue(text(s, "rensarix_register_get_code_btn").endsWith("秒后重发"));
		type(s, "rensarix_register_edit_password", "secret1");
		// The code the server made goes into rensarix_register_edit_phone.
		type(s, "rensarix_register_edit_phone", server.m_codes.get("13800000001:register"));
		click(s, "rensarix_register_btn_register");
		waitFor(() -> logins() > 0);
		assertTrue(s.isFinishing()); // a phone account needs no binding
	}

	@Test
	public void registerByNameRefusesATakenNameAndReturns() throws Exception {
		get(YYUtil.getRegisterUrl(null, "player5", "secret5", ""));
		Activity s = loginScreen();
		click(s, "rensarix_login_btn_register");
		click(s, "rensarix_user_register_btn");
		// Registering by name hides the phone row.
		assertEquals(View.GONE, v(s, "rensarix_register_phone").getVisibility());
		type(s, "rensarix_register_edit_user", "player5");
		type(s, "rensarix_register_edit_password", "secret5");
		click(s, "rensarix_register_btn_register");
		// The server answers ret 1 for an existing name, which must show as "account already
		// exists".
		waitForToast("帐号已存在");
		click(s, "rensarix_register_btn_return");
		// Return must bring back the login screen, found by its submit button.
		assertNotNull(v(s, "rensarix_login_btn_submit"));
	}

	@Test
	public void loginScreenRemembersTheLastAccount() throws Exception {
		// Storage is mounted so the last check proves the database directory is not put on
		// external storage even when it could be.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login("player6", "secret6");
		press(2);
		// With the current user cleared, the fields shown must come from the saved-account store.
		YYUserData.s_curUserName = "";
		Activity s = pressLogin();
		assertEquals("player6", text(s, "rensarix_login_edit_user"));
		assertEquals("secret6", text(s, "rensarix_login_edit_password"));
		assertNull(LoginViewFragment.s_loginFragment.m_autoLoginTimer); // logout turned auto-login off
		assertFalse(new File(Environment.getExternalStorageDirectory(), YYSQLiteHelper.DATABASE_DIR).exists());
	}

	@Test
	public void dropDownPicksAndDeletesSavedAccounts() throws Exception {
		startHost(true);
		YYUtil.getInstance().saveUserData(host, "player7", "secret7");
		// The sleep makes player8 the newer save, so it fills the fields and sits at index 0 of
		// the drop-down.
		Thread.sleep(5);
		YYUtil.getInstance().saveUserData(host, "player8", "secret8");
		YYUserData.s_curUserName = "";
		Activity s = pressLogin();
		assertEquals("player8", text(s, "rensarix_login_edit_user"));
		click(s, "rensarix_login_layout_arrow");
		ListView list = (ListView) LoginViewFragment.s_loginFragment.m_popWindow.getContentView();
		// Row 1 is the older entry, player7.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("player7", text(s, "rensarix_login_edit_user"));
		assertEquals("secret7", text(s, "rensarix_login_edit_password"));
		click(s, "rensarix_login_layout_arrow");
		list = (ListView) LoginViewFragment.s_loginFragment.m_popWindow.getContentView();
		// Deleting row 1 removes player7 from the store and the list; the fields fall back to
		// player8.
		list.getAdapter().getView(1, null, list).findViewById(
				ResId.getResId("id", "rensarix_login_list_user_delete")).performClick();
		assertNull(YYUtil.getInstance().getUserData(s, "player7"));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("player8", text(s, "rensarix_login_edit_user"));
		assertEquals("secret8", text(s, "rensarix_login_edit_password"));
	}

	@Test
	public void autoLoginCountsDownThenLogsIn() throws Exception {
		login("player9", "secret9");
		Activity s = pressLogin();
		// The dialog reads "auto login in 3 seconds".
		assertEquals("3秒后自动登录", ((android.widget.TextView) d("rensarix_wait_text")).getText().toString());
		// More than one, since login() above already counted a login.
		waitFor(() -> logins() > 1);
		assertEquals("player9", YYUserData.s_curUserName);
	}

	@Test
	public void autoLoginCanBeCancelled() throws Exception {
		login("player12", "secret12");
		pressLogin();
		// Cancel must drop the timer and leave no one logged in.
		d("rensarix_wait_btn_cancel").performClick();
		assertFalse(YYUserData.s_isLogin);
		assertNull(LoginViewFragment.s_loginFragment.m_autoLoginTimer);
	}

	@Test
	public void eyeShowsAndHidesThePasswordAndBackCloses() {
		Activity s = loginScreen();
		EditText password = (EditText) v(s, "rensarix_login_edit_password");
		// Each tap flips between showing the password as text ("hide") and masking it ("show").
		click(s, "rensarix_login_layout_eye");
		assertEquals("隐藏", text(s, "rensarix_login_text_eye"));
		assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		click(s, "rensarix_login_layout_eye");
		assertEquals("显示", text(s, "rensarix_login_text_eye"));
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		s.onBackPressed();
		assertTrue(s.isFinishing());
	}

	@Test
	public void bindPhoneRefusesAPhoneBoundElsewhereThenBinds() throws Exception {
		get(YYUtil.getRegisterUrl(null, "13800000010", "secret10", code("13800000010", "register")));
		// player10 has no phone, so the server's is_bindphone is 0 and the bind prompt, opening
		// with "friendly reminder", appears.
		Activity s = login("player10", "secret10");
		assertTrue(((android.widget.TextView) d("rensarix_bind_tip_text")).getText().toString().startsWith("温馨提示"));
		// After a second the "not now" button shows a countdown in brackets.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(((android.widget.TextView) d("rensarix_cancel_btn")).getText().toString().startsWith("暂不绑定 （"));
		d("rensarix_confirm_btn").performClick();
		idle();
		// 13800000010 is already the phone of its own account, so the server refuses it with ret
		// -4 and no success toast; 13800000011 then binds. The bind screen uses the find_password
		// view ids.
		for (String phone : new String[] { "13800000010", "13800000011" }) {
			type(s, "rensarix_find_password_edit_user", phone);
			click(s, "rensarix_find_password_get_code_btn");
			waitFor(() -> server.m_codes.containsKey(phone + ":bind_phone"));
			type(s, "rensarix_find_password_edit_phone", server.m_codes.get(phone + ":bind_phone"));
			click(s, "rensarix_find_password_btn");
		}
		waitForToast("绑定成功！");
		assertTrue(s.isFinishing());
	}

	@Test
	public void bindPromptNotNowCloses() throws Exception {
		Activity s = login("player11", "secret11");
		d("rensarix_cancel_btn").performClick();
		assertTrue(s.isFinishing());
	}

	/**
	 * Both fields get the phone; the server, given a reset_passwd code, finds the account whose
	 * phone equals the user name and sets its password.
	 */
	@Test
	public void findPasswordResetsThePasswordOfThePhone() throws Exception {
		get(YYUtil.getRegisterUrl(null, "13800000020", "secret20", code("13800000020", "register")));
		Activity s = loginScreen();
		click(s, "rensarix_login_find_password");
		type(s, "rensarix_find_password_edit_user", "13800000020");
		type(s, "rensarix_find_password_edit_phone", "13800000020");
		type(s, "rensarix_find_password_edit_password", "newpass20");
		click(s, "rensarix_find_password_get_code_btn");
		waitFor(() -> server.m_codes.containsKey("13800000020:reset_passwd"));
		type(s, "rensarix_find_password_edit_code", server.m_codes.get("13800000020:reset_passwd"));
		click(s, "rensarix_find_password_btn");
		waitForToast("修改密码成功！");
		// The new password must reach both the login screen and the saved store.
		assertEquals("newpass20", text(s, "rensarix_login_edit_password"));
		assertEquals("newpass20", YYUtil.getInstance().getUserData(s, "13800000020").GetSrcPassword());
	}

	@Test
	public void modifyPasswordRefusesAWrongOldPasswordThenChangesIt() throws Exception {
		get(YYUtil.getRegisterUrl(null, "player21", "secret21", ""));
		Activity s = loginScreen();
		click(s, "rensarix_login_text_modify_password");
		type(s, "rensarix_modify_password_edit_user", "player21");
		type(s, "rensarix_modify_password_edit_old", "wrong21");
		type(s, "rensarix_modify_password_edit_new", "newpass21");
		click(s, "rensarix_modify_password_btn");
		// The server returns ret -2 when old_password differs, shown as "old password wrong".
		waitForToast("原密码错误");
		type(s, "rensarix_modify_password_edit_old", "secret21");
		click(s, "rensarix_modify_password_btn");
		waitForToast("修改密码成功！");
		assertEquals("player21", text(s, "rensarix_login_edit_user"));
		// Only newpass21 is now accepted by the server, so this login proves the change and the
		// filled fields.
		click(s, "rensarix_login_btn_submit");
		waitFor(() -> logins() > 0);
	}

	@Test
	public void backGoesToLoginFromEachScreenAndClosesTheBindScreen() throws Exception {
		Activity s = loginScreen();
		for (String link : new String[] { "rensarix_login_btn_register", "rensarix_login_find_password", "rensarix_login_text_modify_password" }) {
			click(s, link);
			// Each link replaces the login screen, so its submit button is gone.
			assertNull(v(s, "rensarix_login_btn_submit"));
			s.onBackPressed();
			idle();
			assertNotNull(v(s, "rensarix_login_btn_submit"));
		}
		get(YYUtil.getRegisterUrl(null, "player13", "secret13", ""));
		type(s, "rensarix_login_edit_user", "player13");
		type(s, "rensarix_login_edit_password", "secret13");
		click(s, "rensarix_login_btn_submit");
		waitFor(() -> logins() > 0);
		// player13 has no phone, so confirm on the bind prompt opens the bind screen, where back
		// closes the activity instead of returning to login.
		d("rensarix_confirm_btn").performClick();
		idle();
		s.onBackPressed();
		assertTrue(s.isFinishing());
	}

	@Test
	public void payChecksThenOpensThePayPage() throws Exception {
		startHost(true);
		// Pay before any login must toast "please log in first".
		press(1);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		login("player14", "secret14");
		RensaRixManager.pay(host, 0.001, "gems", "o1", "");
		// 0.001 is below one fen (0.01), the smallest amount.
		assertEquals("支付金额不能小于1分钱", ShadowToast.getTextOfLatestToast());
		RensaRixManager.pay(host, 1, "", "o1", "");
		RensaRixManager.pay(host, 1, "gems", "", "");
		// An empty goods name or order id is only logged under tag RensaRixSdk.
		assertTrue(logged("RensaRixSdk", "pay fail: goodsName empty!") && logged("RensaRixSdk", "pay fail: userOrderId empty!"));
		// Skips the login screen started by login(), so the null below proves the rejected pays
		// opened nothing.
		shadowOf(host).getNextStartedActivity(); // the login screen
		assertNull(shadowOf(host).getNextStartedActivity());
		RensaRixManager.pay(host, 12.349, "gems", "o1", "");
		ActivityController<RensaRixActivity> screen = Robolectric.buildActivity(RensaRixActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		Activity s = screen.get();
		WebViewFragment page = (WebViewFragment) s.getFragmentManager().findFragmentByTag("flag");
		WebView web = page.m_webView;
		String payUrl = shadowOf(web).getLastLoadedUrl();
		// 12.349 reaches the page as 12.34: extra digits are cut, not rounded, which would give
		// 12.35.
		assertTrue(payUrl.contains("money=12.34&goods_name=gems&order_id=o1"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?id=1"));
		Intent app = shadowOf(s).getNextStartedActivity();
		assertEquals("weixin://wap/pay?id=1", app.getDataString());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/next");
		assertEquals("http://localhost/next", shadowOf(web).getLastLoadedUrl());
		// An http link loads in the same view with the pay page as Referer.
		assertEquals(payUrl, shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
		// Coming back from the payment app must not reload the pay URL.
		screen.pause().stop().restart().start().resume(); // back from the payment app
		assertEquals("http://localhost/next", shadowOf(web).getLastLoadedUrl());
		// The first child of the page layout closes the screen.
		page.m_webViewLayout.getChildAt(0).performClick();
		assertTrue(s.isFinishing());
	}
}
