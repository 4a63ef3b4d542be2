/*
 * Base for SDK tests. Before each test it points the SDK at a shared AccountServer opened on port
 * 0 and read back with getPort, and it clears init, the logout callback and the session state. Its
 * helpers start the host GameActivity, press its buttons, build the RensaRixActivity it starts,
 * fill and click views by resource name, and poll for work done on other threads. login registers
 * the account with a direct GET, then signs in through the login screen and waits for the login
 * event.
 */
package com.rensarix.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.game.GameActivity;
import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUserData;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.stub.AccountServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** Starts the example host against the account server stand-in and drives the SDK's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	protected static AccountServer server;
	protected GameActivity host;

	@Before
	public void resetSdk() throws Exception {
		// Created once and held in a static field, so recorded reports and codes carry over from
		// test to test.
		if (server == null) server = new AccountServer(0);
		YYUtil.s_serverUrl = "http://localhost:" + server.getPort();
		// These statics outlive a single test, so each one is reset here.
		RensaRixManager.s_isInit = false;
		RensaRixManager.s_logoutCallback = null;
		YYUserData.s_curUserId = YYUserData.s_curUserName = YYUserData.s_curPassword = "";
		YYUserData.s_isLogin = YYUserData.s_isRegister = false;
	}

	protected GameActivity startHost(boolean grant) {
		// Granting before build lets init finish at once; without the grant, init asks for the
		// permission instead.
		if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		return host = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** Presses the host's Login (0), Pay (1) or Logout (2) button. */
	protected void press(int button) {
		((ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
	}

	/** The SDK screen that the host's last call opened. */
	protected Activity sdkScreen() {
		// Robolectric only records a started intent, so the activity is built from it here.
		return Robolectric.buildActivity(RensaRixActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/** Presses the host's Login and returns the login screen that opens. */
	protected Activity pressLogin() {
		press(0);
		return sdkScreen();
	}

	protected Activity loginScreen() {
		startHost(true);
		return pressLogin();
	}

	protected static View v(Activity a, String id) {
		return a.findViewById(ResId.getResId("id", id));
	}

	protected static View d(String id) {
		// Reads from the most recently shown dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.findViewById(ResId.getResId("id", id));
	}

	protected static void type(Activity a, String id, String text) {
		((TextView) v(a, id)).setText(text);
	}

	protected static String text(Activity a, String id) {
		return ((TextView) v(a, id)).getText().toString();
	}

	protected static void click(Activity a, String id) {
		v(a, id).performClick();
		// Idling the main looper after the click runs any work it posted.
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about 5 seconds, idling the main looper each
		// time so posted callbacks run; the final assert fails if the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	protected static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static long logins() {
		// Counts the login events logged under the ChannelAgent tag.
		return ShadowLog.getLogsForTag("ChannelAgent").stream().filter(l -> l.msg.startsWith("login:")).count();
	}

	/** Asks the account server stand-in for a code and returns the one it sent to that phone. */
	protected static String code(String phone, String type) throws Exception {
		get(YYUtil.getSendCodeUrl(null, phone, phone, type));
		// Codes are keyed by phone and type joined with a colon.
		return server.m_codes.get(phone + ":" + type);
	}

	protected static boolean logged(String tag, String prefix) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(prefix));
	}

	/** A GET to the account server stand-in, as the SDK sends it. */
	protected static void get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reading the whole reply makes the request finish before returning.
			in.readAllBytes();
		}
	}

	protected Activity login(String name, String password) throws Exception {
		get(YYUtil.getRegisterUrl(null, name, password, ""));
		Activity screen = loginScreen();
		type(screen, "rensarix_login_edit_user", name);
		type(screen, "rensarix_login_edit_password", password);
		click(screen, "rensarix_login_btn_submit");
		// Login completes on other threads, so the test waits for the login event.
		waitFor(() -> logins() > 0);
		return screen;
	}
}
