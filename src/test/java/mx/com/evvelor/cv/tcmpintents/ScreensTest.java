package mx.com.evvelor.cv.tcmpintents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import mx.com.evvelor.cv.helperobjects.Constants;
import mx.com.evvelor.cv.helperobjects.TCMLoginResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentStatusResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeRequest;
import mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeResponse;
import mx.com.evvelor.cv.helperobjects.TCMPrintExtra;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperobjects.TCMStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The screens a caller app starts, each from its intent. */
public class ScreensTest extends AppTestBase {

	@Test
	public void mainShowsTheSplashAndEachResultAsADialog() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(main.findViewById(android.R.id.content));
		Activity login = loginScreen(PASSWORD);

		main.onActivityResult(Constants.TCM_LOGIN_ACTIVITY, Activity.RESULT_OK, shadowOf(login).getResultIntent());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("0 - Login exitoso", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void loginWithAWrongPasswordReturnsTheRefusal() throws Exception {
		Activity login = loginScreen("otra");

		TCMLoginResponse response = (TCMLoginResponse) shadowOf(login).getResultIntent()
				.getSerializableExtra(TCMLoginResponse.class.getName());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(Integer.valueOf(1), response.getStatus().getCode());
		assertNull(response.getToken());
	}

	@Test
	public void paymentScreenStartsASwipeOrderAndForwardsItsResponse() throws Exception {
		TCMPaymentActivity payment = Robolectric.buildActivity(TCMPaymentActivity.class,
				new Intent(app, TCMPaymentActivity.class).putExtra("token", "T-1")).setup().get();

		payment.findViewById(R.id.btnExitPaymentSwipe).performClick();

		Intent started = next(TCMPaymentSwipeActivity.class);
		TCMPaymentSwipeRequest request = (TCMPaymentSwipeRequest) started
				.getSerializableExtra("mx.com.evvelor.cv.dto.PaymentRequestDto");
		assertEquals("T-1", request.getToken());
		int order = Integer.parseInt(request.getOrderid());
		assertTrue(order >= 3500 && order <= 9999);
		assertEquals(125.25f, request.getAmount(), 0.001f);

		TCMPaymentSwipeResponse swipe = new TCMPaymentSwipeResponse();
		swipe.setAuthCode("654321");
		payment.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra(TCMPaymentSwipeResponse.class.getName(), swipe));

		assertTrue(payment.isFinishing());
		assertEquals("654321", ((TCMPaymentSwipeResponse) shadowOf(payment).getResultIntent()
				.getSerializableExtra(TCMPaymentSwipeResponse.class.getName())).getAuthCode());
	}

	@Test
	public void statusScreenReturnsThePaymentStatus() throws Exception {
		String token = login();
		TCMPaymentEMVResponse paid = pay(token, "ST-1", 80f);
		Activity status = Robolectric.buildActivity(TCMStatusActivity.class, new Intent(app, TCMStatusActivity.class)
				.putExtra("tcm_payment_status_request", "{\"token\":\"" + token + "\",\"orderid\":\"ST-1\"}")).setup().get();
		assertTrue(((TextView) status.findViewById(R.id.txtStatus)).getText().toString().contains("ST-1"));

		status.findViewById(R.id.btnExitStatus).performClick();
		await(finishing(status));

		TCMPaymentStatusResponse response = (TCMPaymentStatusResponse) shadowOf(status).getResultIntent()
				.getSerializableExtra(TCMPaymentStatusResponse.class.getName());
		assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
		assertEquals(paid.getAuthCode(), response.getCodigoAutorizacion());
		assertEquals("APROBADA", response.getStatusName());
	}

	@Test
	public void statusScreenReturnsARefusalAsAnError() throws Exception {
		Activity status = Robolectric.buildActivity(TCMStatusActivity.class, new Intent(app, TCMStatusActivity.class)
				.putExtra("tcm_payment_status_request", "{\"token\":\"no-token\",\"orderid\":\"X\"}")).setup().get();

		status.findViewById(R.id.btnExitStatus).performClick();
		await(finishing(status));

		Intent result = shadowOf(status).getResultIntent();
		assertFalse(result.hasExtra(TCMPaymentStatusResponse.class.getName()));
		assertEquals(Integer.valueOf(2), ((TCMResponse) result.getSerializableExtra(TCMResponse.class.getName()))
				.getStatus().getCode());
	}

	@Test
	public void dialogBroadcastsItsResultSequenceAndText() throws Exception {
		final List<Intent> results = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, new IntentFilter("mx.com.evvelor.cv.tcmpintents.DIALOG_RESULT_ACTION"));

		answerDialog(new Intent(app, TCMDialogActivity.class).putExtra("DIALOG_TEXT", "CVV")
				.putExtra("DIALOG_INPUT_FLAG", true).putExtra("DIALOG_SEQ_NO", 7), true, "321");
		answerDialog(new Intent(app, TCMDialogActivity.class).putExtra("DIALOG_TEXT", "Copia?"), false, null);
		Robolectric.buildActivity(TCMDialogActivity.class, new Intent(app, TCMDialogActivity.class)
				.putExtra("DIALOG_SEQ_NO", 2)).setup().get().onBackPressed();
		idle();

		assertEquals(3, results.size());
		assertEquals(1, results.get(0).getIntExtra("TCM_DIALOG_RESULT", 0));
		assertEquals(7, results.get(0).getIntExtra("DIALOG_SEQ_NO", 0));
		assertEquals("321", results.get(0).getStringExtra("TCM_DIALOG_TEXT"));
		assertEquals(2, results.get(1).getIntExtra("TCM_DIALOG_RESULT", 0));
		assertFalse(results.get(1).hasExtra("TCM_DIALOG_TEXT"));
		assertEquals(2, results.get(2).getIntExtra("TCM_DIALOG_RESULT", 0));
		assertEquals(2, results.get(2).getIntExtra("DIALOG_SEQ_NO", 0));
	}

	@Test
	public void printScreenPrintsTextAndReturnsOkOnThePinpadsSuccess() throws Exception {
		connectPinpad();
		TCMPrintExtra extra = new TCMPrintExtra();
		extra.setPrintExtras("Gracias por su compra");
		TCMPrintActivity print = Robolectric.buildActivity(TCMPrintActivity.class,
				new Intent(app, TCMPrintActivity.class).putExtra("tcm_print_extras", extra)).setup().get();
		assertTrue(pinpad().contains("Gracias por su compra"));

		pinpadError("00");

		assertTrue(print.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(print).getResultCode());
		assertEquals(new TCMStatus(1, "OK").to_json(), shadowOf(print).getResultIntent().getStringExtra("print_response"));
	}

	@Test
	public void printScreenRetriesAnImageOnAPinpadError() throws Exception {
		connectPinpad();
		TCMPrintExtra extra = new TCMPrintExtra();
		extra.setImage(true);
		extra.setImage_resource(png());
		TCMPrintActivity print = Robolectric.buildActivity(TCMPrintActivity.class,
				new Intent(app, TCMPrintActivity.class).putExtra("tcm_print_extras", extra)).setup().get();
		String first = pinpad();
		assertTrue(first.contains("I\u0000\u0010\u0000\u0008"));

		pinpadError("19");
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("19 Error de pinpad", shadowOf(retry).getMessage().toString());
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(first + first, pinpad());
		assertFalse(print.isFinishing());
	}

	/** A 16x8 image. */
	static byte[] png() {
		Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void printReceiptScreenPrintsAnEMVReceipt() throws Exception {
		String token = login();
		TCMPaymentEMVResponse paid = pay(token, "PR-1", 42.5f);
		ShadowLog.clear();
		Activity receipt = Robolectric.buildActivity(TCMPrintReceiptActivity.class,
				new Intent(app, TCMPrintReceiptActivity.class).putExtra(TCMPaymentEMVResponse.class.getName(), paid.getResponse())
						.putExtra("tipoVoucher", "C-O-M-E-R-C-I-O").putExtra("Origin", "EMV")).setup().get();

		String printed = pinpad();
		assertTrue(printed.contains("C-O-M-E-R-C-I-O"));
		assertTrue(printed.contains("APROBACION: " + paid.getAuthCode()));
		assertTrue(receipt.isFinishing());
		assertEquals("", shadowOf(receipt).getResultIntent().getStringExtra("print_receipt_response"));
	}

	@Test
	public void printReceiptScreenPrintsAReceiptWithAMissingAndANullField() throws Exception {
		connectPinpad();
		Activity receipt = Robolectric.buildActivity(TCMPrintReceiptActivity.class, new Intent(app, TCMPrintReceiptActivity.class)
				.putExtra(TCMPaymentEMVResponse.class.getName(), "{\"status\":[{\"code\":\"0\",\"message\":\"OK\"}],"
						+ "\"ticket\":{\"emisor\":null,\"autorizacion\":\"123456\"}}").putExtra("Origin", "EMV")).setup().get();

		assertTrue(pinpad().contains("APROBACION: 123456"));
		assertTrue(receipt.isFinishing());
	}

	@Test
	public void printReceiptScreenFetchesAndPrintsATicketByTransaction() throws Exception {
		String token = login();
		final TCMPaymentEMVResponse paid = pay(token, "PR-2", 12f);
		ShadowLog.clear();
		Activity receipt = printTicketScreen(PASSWORD, token, paid.getTransactionId());

		await(new Callable<Boolean>() {
			public Boolean call() {
				return pinpad().contains("REF: " + paid.getTransactionId());
			}
		});
		assertTrue(pinpad().contains("TOTAL: $12.00 M.N."));
		assertTrue(receipt.isFinishing());
		assertTrue(shadowOf(receipt).getResultIntent().getStringExtra("print_receipt_response")
				.contains("REF: " + paid.getTransactionId()));
	}

	@Test
	public void printReceiptScreenReturnsARefusedTicketRequestOnceAnswered() throws Exception {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		Activity receipt = printTicketScreen("otra", "T-1", "1");
		assertFalse(receipt.isFinishing());

		held.get(0).run();
		await(finishing(receipt));

		Intent result = shadowOf(receipt).getResultIntent();
		assertFalse(result.hasExtra("print_receipt_response"));
		assertEquals(Integer.valueOf(1), ((TCMResponse) result.getSerializableExtra(TCMResponse.class.getName())).getStatus().getCode());
		assertEquals("", pinpad());
	}

	Activity printTicketScreen(String password, String token, String transactionId) {
		TCMPrintExtra extra = new TCMPrintExtra();
		extra.setPrintExtras("ticket");
		return Robolectric.buildActivity(TCMPrintReceiptActivity.class, new Intent(app, TCMPrintReceiptActivity.class)
				.putExtra("tcm_print_ticket_request", "{\"user\":\"" + USER + "\",\"password\":\"" + password
						+ "\",\"token\":\"" + token + "\",\"idTransaccion\":\"" + transactionId + "\"}")
				.putExtra("tcm_print_extras", extra.to_json())).setup().get();
	}
}
