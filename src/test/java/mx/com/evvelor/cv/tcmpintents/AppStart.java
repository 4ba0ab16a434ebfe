/*
 * Boots the app under Robolectric against a local PaymentServiceStandIn server and prints the
 * visible text of the launcher screen. start loads users from a properties file, starts the
 * server, and sets the tcm.url.host and tcm.url.port system properties before any activity is
 * built, so the app's requests reach that server. print then walks the window's view tree
 * depth-first.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import paymentservice.PaymentServiceStandIn;

/**
 * Starts the app in its host, here Robolectric: the payment-service stand-in, then the manifest's
 * launcher activity, and prints what its screen shows. Run with: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Port 0 lets the server choose a free port, and start returns the port it bound, which
		// the next two lines publish.
		int port = new PaymentServiceStandIn(PaymentServiceStandIn.loadUsers("stubs/payment-service/users.properties")).start(0);
		System.setProperty("tcm.url.host", "http://127.0.0.1");
		System.setProperty("tcm.url.port", String.valueOf(port));
		System.out.println("Payment service stand-in on http://127.0.0.1:" + port);

		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher intent is passed in, but the activity class is MainActivity; setup runs
		// create, start and resume, so the screen has its views before they are printed.
		Activity screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		System.out.println("Screen of " + launcher.getComponent().getClassName() + ":");
		print(screen.getWindow().getDecorView());
	}

	/**
	 * Text views print their class and text, view groups recurse into every child whatever the
	 * group's own visibility, and other views print only their class. Anything not VISIBLE prints
	 * nothing, so a hidden TextView is skipped outright.
	 */
	static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view.getVisibility() == View.VISIBLE) {
			System.out.println("  " + view.getClass().getSimpleName());
		}
	}
}
