// The start (not a test; the test suite leaves it out): the account server stand-in on a localhost
// port, and the example host under Robolectric. It grants READ_PHONE_STATE as a user would, presses
// Login, prints the texts of the SDK screen that opens and writes its screenshot to target/login-screen.png.
// Run: mvn -q test -Dtest=StartHost

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.game.GameActivity;
import com.rensarix.sdk.RensaRixActivity;
import com.rensarix.sdk.Util.YYUtil;
import com.rensarix.stub.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * A fixed 360x640dp xhdpi screen and native graphics, so the drawn screenshot holds real pixels at
 * a stable size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHost {
	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, read back through getPort.
		AccountServer server = new AccountServer(0);
		try {
			// Set before the host is built so every SDK request goes to this server.
			YYUtil.s_serverUrl = "http://localhost:" + server.getPort();
			GameActivity host = Robolectric.buildActivity(GameActivity.class).setup().get();
			String[] asked = { Manifest.permission.READ_PHONE_STATE };
			shadowOf(host.getApplication()).grantPermissions(asked);
			// Robolectric shows no permission dialog, so the grant is made on the shadow and the
			// result delivered by hand; the host passes it to MainAgent.
			host.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_GRANTED });
			((ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
			Intent next = shadowOf(host).getNextStartedActivity();
			// The click may start other activities first; skip them until the SDK's
			// RensaRixActivity.
			while (!next.getComponent().getClassName().equals(RensaRixActivity.class.getName()))
				next = shadowOf(host).getNextStartedActivity();
			// visible() attaches the window so the views are laid out with a size to draw; idle
			// runs the posted main-looper tasks.
			Activity sdk = Robolectric.buildActivity(RensaRixActivity.class, next).setup().visible().get();
			shadowOf(Looper.getMainLooper()).idle();
			View root = sdk.getWindow().getDecorView();
			System.out.println("SDK screen texts:");
			print(root);
			// The bitmap takes the decor view's laid-out size, so the whole window is captured.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/login-screen.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/login-screen.png");
		} finally {
			// Runs even when a step throws, so the port is released.
			server.stop();
		}
	}

	/**
	 * Walks the view tree depth first, printing each visible TextView; an invisible view hides its
	 * whole subtree, and an empty text prints its hint instead.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": "
					+ (text.getText().length() > 0 ? text.getText() : "(hint) " + text.getHint()));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
