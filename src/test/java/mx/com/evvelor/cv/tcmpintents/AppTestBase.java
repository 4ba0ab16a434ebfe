package mx.com.evvelor.cv.tcmpintents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.primitives.EMV;
import mx.com.evvelor.blueadquira.primitives.MSRE;
import mx.com.evvelor.cv.dto.LoginRequestDto;
import mx.com.evvelor.cv.dto.PaymentRequestDto;
import mx.com.evvelor.cv.helperobjects.TCMLoginResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import paymentservice.PaymentServiceStandIn;

/**
 * Runs the payment-service stand-in once per JVM, points the app at it, and plays the host, the
 * card holder and the pinpad for the tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String USER = "cajero";
	static final String PASSWORD = "secreto";
	/** Track 2 of a chip card (service code 201). */
	static final String CHIP_TRACK2 = "4152313412345678=25122010000000000000";
	/** Tracks 1 and 2 of a magnetic-stripe card (service code 101). */
	static final String STRIPE_TRACKS = "%B5204730011112222^PEREZ/JUAN^25121010000000000000?;5204730011112222=25121010000000000000?";

	static PaymentServiceStandIn paymentService;
	static int paymentServicePort;

	static synchronized void startPaymentService() throws Exception {
		if (paymentService == null) {
			Properties users = new Properties();
			users.setProperty(USER, PASSWORD);
			paymentService = new PaymentServiceStandIn(users);
			paymentServicePort = paymentService.start(0);
			System.setProperty("tcm.url.host", "http://127.0.0.1");
			System.setProperty("tcm.url.port", String.valueOf(paymentServicePort));
		}
	}

	Application app;

	@Before
	public void setUpHost() throws Exception {
		startPaymentService();
		app = RuntimeEnvironment.getApplication();
		freshProcess();
		ShadowLog.clear();
		Global.btConnected = false;
		Global.insertedCard = false;
		Global.swipedCard = false;
		Global.confirmedEMV = false;
		Global.globalEMV = null;
	}

	/**
	 * Each test runs as in a new process: the shared broadcast manager, the print services'
	 * static receiver flags and dialog receivers, and the payment services' last request start
	 * empty, as Robolectric keeps the app's statics between tests.
	 */
	static void freshProcess() throws Exception {
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		for (Class<?> service : new Class<?>[] {TCMPrintService.class, TCMPrintReceiptService.class,
				TCMPrintReceiptCancelService.class, TCMRePrintReceiptService.class, TCMPrintTicketService.class}) {
			setStatic(service, "areReceiversRegistered", false);
			setStatic(service, "dialogReceiver", null);
		}
		setStatic(TCMPrintService.class, "bbErrorReceived", false);
		setStatic(TCMEMVPaymentService.class, "lastService", null);
		setStatic(TCMSwipePaymentService.class, "lastService", null);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Idles the main looper until the condition holds, letting the facade's background work run. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Connects the pinpad as the picker does: the Bluetooth service started with an address. */
	void connectPinpad() {
		Robolectric.buildService(BlueToothService.class,
				new Intent(app, BlueToothService.class).putExtra("macaddress", "00:11:22:33:44:55"))
				.create().startCommand(0, 1);
	}

	/** What reached the pinpad so far: every frame, as text. */
	static String pinpad() {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BlueToothService")) {
			if (item.type != Log.INFO) {
				continue;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int i = 0; i + 1 < item.msg.length(); i += 2) {
				bytes.write(Integer.parseInt(item.msg.substring(i, i + 2), 16));
			}
			sb.append(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1)).append('\n');
		}
		return sb.toString();
	}

	/** The pinpad's local broadcasts, sent as its SDK sends them. */
	void pinpadBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		idle();
	}

	void insertCard() {
		EMV emv = new EMV();
		emv.setPan("4152313412345678");
		emv.setTrackII(CHIP_TRACK2);
		emv.setCardholderName("PEREZ/JUAN");
		emv.setTag9F26("A1B2C3D4E5F60718");
		emv.setTag9F27("80");
		emv.setTag5F34("01");
		emv.setTLV("9F2608A1B2C3D4E5F60718");
		emv.setAID("A0000000031010");
		Global.globalEMV.setTerminalID("TERM0001");
		Global.insertedCard = true;
		pinpadBroadcast(new Intent("mx.com.evvelor.blueadquira.EMVACTION")
				.putExtra("mx.com.evvelor.blueadquira.primitives.EMV", emv));
	}

	void swipeCard(String tracks) {
		Global.swipedCard = true;
		pinpadBroadcast(new Intent("mx.com.evvelor.blueadquira.EMSRACTION")
				.putExtra("mx.com.evvelor.blueadquira.primitives.MSRE",
						new MSRE(tracks.getBytes(StandardCharsets.ISO_8859_1), new byte[10], "PEREZ/JUAN")));
	}

	void confirmEMV() {
		Global.confirmedEMV = true;
		pinpadBroadcast(new Intent("mx.com.evvelor.blueadquira.EMVCONFIRMATION"));
	}

	void pinpadError(String code) {
		pinpadBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
				.putExtra("bbErrorCode", code).putExtra("bbErrorMessage", "Error de pinpad"));
	}

	static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/** Runs the login screen with these credentials until it finishes. */
	Activity loginScreen(String password) throws Exception {
		Activity activity = Robolectric.buildActivity(TCMLoginActivity.class,
				new Intent(app, TCMLoginActivity.class).putExtra("mx.com.evvelor.cv.dto.LoginRequestDto",
						new LoginRequestDto(USER, password))).setup().get();
		await(finishing(activity));
		return activity;
	}

	/** Logs in through the login screen and returns the token the service issued. */
	String login() throws Exception {
		return ((TCMLoginResponse) shadowOf(loginScreen(PASSWORD)).getResultIntent()
				.getSerializableExtra(TCMLoginResponse.class.getName())).getToken();
	}

	/**
	 * Pays through the EMV payment service with a chip card, the pinpad confirming, and returns the
	 * approved payment.
	 */
	TCMPaymentEMVResponse pay(String token, String order, float amount) throws Exception {
		final int before = broadcasts("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION").size();
		connectPinpad();
		Robolectric.buildIntentService(TCMEMVPaymentService.class, new Intent(app, TCMEMVPaymentService.class)
				.putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto", new PaymentRequestDto(token, order, "Servicio", amount)))
				.create().handleIntent();
		insertCard();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return broadcasts("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION").size() > before;
			}
		});
		confirmEMV();
		List<Intent> sent = broadcasts("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION");
		return (TCMPaymentEMVResponse) sent.get(sent.size() - 1)
				.getSerializableExtra(TCMPaymentEMVResponse.class.getName());
	}

	/** The next service or activity the app started of this class, skipping others. */
	Intent next(Class<?> type) {
		boolean service = android.app.Service.class.isAssignableFrom(type);
		Intent intent;
		while ((intent = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** Answers a TCMDialogActivity the app started, as the user would. */
	void answerDialog(Intent dialogIntent, boolean ok, String text) {
		Activity dialog = Robolectric.buildActivity(TCMDialogActivity.class, dialogIntent).setup().get();
		if (text != null) {
			((EditText) dialog.findViewById(R.id.DialogInputText)).setText(text);
		}
		dialog.findViewById(ok ? R.id.DialogButtonOk : R.id.DialogButtonCancel).performClick();
		idle();
	}

	/** Broadcasts the app sent (not local ones) with this action. */
	List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}
}
