/*
 * Robolectric tests of the SDK's util layer: the input checks, which return false and show a toast
 * naming the broken rule, the reversible password encryption, and the saved-account store, which
 * keeps at most MAX_COUNT entries with the newest first.
 */
package com.rensarix.sdk.Util;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YYUtilTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void checksPassWhatTheScreensSendAndToastTheRest() {
		assertTrue(YYUtil.checkNameAndPassword(app, "y1234567", "123456"));
		assertTrue(YYUtil.checkNameAndPassword(app, "13800000000", "pass!word"));
		assertTrue(YYUtil.checkPhoneNameAndPassword(app, "13800000000", "1234567"));
		assertTrue(YYUtil.checkCode(app, "123456"));
		// Only the password breaks a rule here: 12345 has five characters, one short of the 6 the
		// toast asks for.
		assertFalse(YYUtil.checkNameAndPassword(app, "y1234567", "12345"));
		assertEquals("密码须为6-20位字母、数字或符号", ShadowToast.getTextOfLatestToast());
		assertFalse(YYUtil.checkNameAndPassword(app, "名字名字名字", "123456"));
		assertEquals("帐号须为6-20位字母、数字或下划线", ShadowToast.getTextOfLatestToast());
		// Ten digits, one short of the eleven a phone number needs.
		assertFalse(YYUtil.checkPhoneNameAndPassword(app, "1380000000", "1234567"));
		assertEquals("请输入正确的11位手机号", ShadowToast.getTextOfLatestToast());
		assertFalse(YYUtil.checkCode(app, ""));
		assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void encryptDecryptGivesBackWhatWentIn() {
		String stored = YYEncryptDecrypt.encrypt("secret密码");
		assertFalse(stored.isEmpty() || stored.contains("secret"));
		// The same text must encrypt to the same stored value each time.
		assertEquals(stored, YYEncryptDecrypt.encrypt("secret密码"));
		assertEquals("secret密码", YYEncryptDecrypt.decrypt(stored));
	}

	@Test
	public void storeUpdatesByNameAndKeepsTheNewestTen() throws Exception {
		// Saves MAX_COUNT + 1 accounts, one more than the store keeps, so player0, the oldest,
		// must be dropped; the sleep spaces the saves apart in time so newest and oldest are
		// clear.
		for (int i = 0; i <= YYSQLiteHelper.MAX_COUNT; i++) {
			YYUtil.getInstance().saveUserData(app, "player" + i, "secret" + i);
			Thread.sleep(2);
		}
		// Saving an existing name with true must replace its row rather than add one, move it to
		// the front, mark it logged in and make it the current user.
		YYUtil.getInstance().saveUserData(app, "player1", "changed", true);
		List<YYUserData> list = YYUtil.getInstance().getUserDataList(app);
		assertEquals(YYSQLiteHelper.MAX_COUNT, list.size());
		assertEquals("player1", list.get(0).userName);
		assertEquals("changed", list.get(0).GetSrcPassword());
		assertTrue(list.get(0).isLogin);
		assertNull(YYUtil.getInstance().getUserData(app, "player0"));
		assertEquals("player1", YYUserData.s_curUserName);
	}
}
