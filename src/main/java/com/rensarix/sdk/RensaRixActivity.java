/*
 * Hosts one SDK screen as a fragment tagged "flag". When YYUtil's activity type is the pay type,
 * it builds the pay URL and shows it in a WebViewFragment; otherwise it shows the login fragment.
 * A back press goes first to that fragment's onReturn, and the activity closes only when the
 * fragment is not a YYBaseFragment or onReturn returns false.
 */
package com.rensarix.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.sdk.fragment.LoginViewFragment;
import com.rensarix.sdk.fragment.WebViewFragment;
import com.rensarix.sdk.fragment.YYBaseFragment;

public class RensaRixActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResId.getResId("layout", "rensarix_activity"));

		Fragment fragment = null;
		if (YYUtil.s_acitvityType == RensaRixManager.ACTIVITY_TYPE_PAY) {
			// The URL is handed over through a static field, so it is set before the fragment is
			// created and committed.
			WebViewFragment.s_loadUrl = YYUtil.getPayUrl(this);
			fragment = new WebViewFragment();
		} else {
			fragment = new LoginViewFragment();
		}
		// replace drops any fragment already in the container, and the tag is how onBackPressed
		// finds this one.
		getFragmentManager().beginTransaction().replace(ResId.getResId("id", "rensarix_activity"), fragment, "flag").commit();
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getFragmentManager().findFragmentByTag("flag");
		if (!(fragment instanceof YYBaseFragment) || !((YYBaseFragment) fragment).onReturn()) {
			finish();
		}
	}
}
