package mx.com.evvelor.cv.tcmpintents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import mx.com.evvelor.blueadquira.global.Global;

import mx.com.evvelor.cv.dto.CancelRequestDto;
import mx.com.evvelor.cv.dto.LoginRequestDto;
import mx.com.evvelor.cv.dto.PaymentRequestDto;
import mx.com.evvelor.cv.dto.TicketRequestDto;
import mx.com.evvelor.cv.helperobjects.TCMCancelResponse;
import mx.com.evvelor.cv.helperobjects.TCMLoginResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse;
import mx.com.evvelor.cv.helperobjects.TCMPrintExtra;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperobjects.TCMTicketResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The intent services a caller app starts, each from its intent. */
public class ServicesTest extends AppTestBase {

	void handle(Class<? extends IntentService> service, Intent intent) {
		Robolectric.buildIntentService(service, intent.setClass(app, service)).create().handleIntent();
		idle();
	}

	Callable<Boolean> broadcast(final String action) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return !broadcasts(action).isEmpty();
			}
		};
	}

	Intent last(String action) {
		List<Intent> sent = broadcasts(action);
		return sent.get(sent.size() - 1);
	}

	/** Holds the facades' background work, to be run by the test in its own order. */
	static List<Runnable> holdFacades() {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		return held;
	}

	Intent awaitService(final Class<?> type) throws Exception {
		final Intent[] found = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = next(type);
				return found[0] != null;
			}
		});
		return found[0];
	}

	@Test
	public void loginServiceBroadcastsTheLogin() throws Exception {
		handle(TCMLoginService.class, new Intent().putExtra("mx.com.evvelor.cv.dto.LoginRequestDto", new LoginRequestDto(USER, PASSWORD)));
		await(broadcast("mx.com.evvelor.cv.tcmpintents.LOGIN_ACTION"));

		TCMLoginResponse response = (TCMLoginResponse) last("mx.com.evvelor.cv.tcmpintents.LOGIN_ACTION")
				.getSerializableExtra(TCMLoginResponse.class.getName());
		assertNotNull(response.getToken());
		assertEquals("120", response.getServices()[0][0]);
	}

	@Test
	public void emvPaymentServiceAuthorizesAndPrintsTheMerchantReceipt() throws Exception {
		TCMPaymentEMVResponse paid = pay(login(), "SE-1", 99.9f);
		assertEquals(Integer.valueOf(0), paid.getStatus().getCode());
		assertTrue(pinpad().contains("Command=AuthorizeOnline&AuthorizedAmount=9990.0&AuthorizationCode=" + paid.getAuthCode()));

		Intent receipt = next(TCMPrintReceiptService.class);
		assertEquals("C-O-M-E-R-C-I-O", receipt.getStringExtra("tipoVoucher"));
		assertEquals(paid.getResponse(), receipt.getStringExtra(TCMPaymentEMVResponse.class.getName()));
	}

	@Test
	public void emvPaymentServiceOffersARetryOnlyForRealPinpadErrors() throws Exception {
		connectPinpad();
		handle(TCMEMVPaymentService.class, new Intent().putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto",
				new PaymentRequestDto("T-1", "SE-2", "Servicio", 10f)));
		for (String ignored : new String[] {"00", "99", "41"}) {
			pinpadError(ignored);
		}
		assertNull(next(TCMDialogActivity.class));

		pinpadError("40");
		answerDialog(next(TCMDialogActivity.class), true, null);

		assertEquals(2, pinpad().split("Command=GetTerminalID", -1).length - 1);
	}

	@Test
	public void emvPaymentServiceReportsARefusedPayment() throws Exception {
		connectPinpad();
		handle(TCMEMVPaymentService.class, new Intent().putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto",
				new PaymentRequestDto("no-token", "SE-3", "Servicio", 10f)));
		insertCard();
		await(broadcast("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION"));

		assertEquals(Integer.valueOf(2), ((mx.com.evvelor.cv.helperobjects.TCMResponse) last("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION")
				.getSerializableExtra("mx.com.evvelor.cv.helperobjects.TCMResponse")).getStatus().getCode());
		assertTrue(pinpad().contains("Command=Confirmation&TerminalID=TERM0001"));
	}

	@Test
	public void swipePaymentServiceSendsTheCvvWithItsLeadingZerosAndPrintsTheReceipt() throws Exception {
		connectPinpad();
		handle(TCMSwipePaymentService.class, new Intent().putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto",
				new PaymentRequestDto(login(), "SW-1", "Servicio", 20f)));
		swipeCard(STRIPE_TRACKS);

		answerDialog(next(TCMDialogActivity.class), true, "058");
		await(broadcast("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION"));

		TCMPaymentEMVResponse paid = (TCMPaymentEMVResponse) last("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION")
				.getSerializableExtra(TCMPaymentEMVResponse.class.getName());
		assertEquals("2222", paid.getCc());
		assertEquals("SWIPE", next(TCMPrintReceiptService.class).getStringExtra("Origin"));
	}

	@Test
	public void emvPaymentServiceKeepsOnlyItsLatestRequestAndReleasesItOnCancel() throws Exception {
		connectPinpad();
		for (String order : new String[] {"SE-4", "SE-5"}) {
			handle(TCMEMVPaymentService.class, new Intent().putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto",
					new PaymentRequestDto("T-1", order, "Servicio", 10f)));
		}
		pinpadError("05");
		Intent dialog = next(TCMDialogActivity.class);
		assertNull(next(TCMDialogActivity.class));

		answerDialog(dialog, false, null);
		insertCard();
		assertTrue("no receiver takes the card", Global.insertedCard);
	}

	@Test
	public void swipePaymentServicePaysOnceForItsLatestRequestWithAFourDigitCvv() throws Exception {
		String token = login();
		final List<Runnable> held = holdFacades();
		connectPinpad();
		for (String order : new String[] {"SW-3", "SW-4"}) {
			handle(TCMSwipePaymentService.class, new Intent().putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto",
					new PaymentRequestDto(token, order, "Servicio", 20f)));
		}
		swipeCard(STRIPE_TRACKS);
		answerDialog(next(TCMDialogActivity.class), true, "0000");
		assertEquals(1, held.size());

		held.get(0).run();
		await(broadcast("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION"));
		assertEquals(app.getPackageName(), last("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION").getPackage());
	}

	@Test
	public void swipePaymentServiceHandsAChipCardToTheEmvService() throws Exception {
		connectPinpad();
		handle(TCMSwipePaymentService.class, new Intent().putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto",
				new PaymentRequestDto(login(), "SW-2", "Servicio", 20f)));
		swipeCard(CHIP_TRACK2);
		answerDialog(next(TCMDialogActivity.class), true, "123");
		Intent emv = awaitService(TCMEMVPaymentService.class);
		assertEquals("SW-2", ((PaymentRequestDto) emv.getSerializableExtra("mx.com.evvelor.cv.dto.PaymentRequestDto")).getOrder());
		assertTrue(broadcasts("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION").isEmpty());
	}

	@Test
	public void cancelServiceCancelsAndPrintsTheCancelReceipt() throws Exception {
		String token = login();
		TCMPaymentEMVResponse paid = pay(token, "C-1", 150.5f);
		long id = Long.parseLong(paid.getTransactionId());

		handle(TCMCancelService.class, new Intent().putExtra(CancelRequestDto.class.getName(), new CancelRequestDto(token, id, 0f)));
		await(broadcast("mx.com.evvelor.cv.tcmpintents.CANCEL_ACTION"));
		assertEquals(Integer.valueOf(0), ((TCMCancelResponse) last("mx.com.evvelor.cv.tcmpintents.CANCEL_ACTION")
				.getSerializableExtra(TCMCancelResponse.class.getName())).getStatus().getCode());
		Intent receipt = awaitService(TCMPrintReceiptCancelService.class);
		assertEquals(String.valueOf(id), receipt.getStringExtra("transaccionId"));
		assertEquals("150.50", receipt.getStringExtra("importe"));

		ShadowLog.clear();
		handle(TCMPrintReceiptCancelService.class, receipt);
		assertTrue(pinpad().contains("CANCELACION"));
		assertTrue(pinpad().contains("IMPORTE:         $150.50 MXN"));
		assertNotNull(next(TCMDialogActivity.class));
	}

	@Test
	public void cancelServiceKeepsTwoQuickCancelsApart() throws Exception {
		String token = login();
		long first = Long.parseLong(pay(token, "C-3", 150.5f).getTransactionId());
		long second = Long.parseLong(pay(token, "C-4", 20f).getTransactionId());
		List<Runnable> held = holdFacades();

		handle(TCMCancelService.class, new Intent().putExtra(CancelRequestDto.class.getName(), new CancelRequestDto(token, first, 50f)));
		handle(TCMCancelService.class, new Intent().putExtra(CancelRequestDto.class.getName(), new CancelRequestDto(token, second, null)));
		for (int i = 0; i < held.size(); i++) {
			held.get(i).run();
			idle();
		}

		Intent receipt = next(TCMPrintReceiptCancelService.class);
		assertEquals(String.valueOf(first), receipt.getStringExtra("transaccionId"));
		assertEquals("50.0", receipt.getStringExtra("importe"));
		receipt = next(TCMPrintReceiptCancelService.class);
		assertEquals(String.valueOf(second), receipt.getStringExtra("transaccionId"));
		assertEquals("20.00", receipt.getStringExtra("importe"));
	}

	@Test
	public void cancelReceiptPrintsTheRequestedAmountFromOnePeso() throws Exception {
		String token = login();
		long id = Long.parseLong(pay(token, "C-2", 150.5f).getTransactionId());

		handle(TCMCancelService.class, new Intent().putExtra(CancelRequestDto.class.getName(), new CancelRequestDto(token, id, 50f)));

		assertEquals("50.0", awaitService(TCMPrintReceiptCancelService.class).getStringExtra("importe"));
	}

	@Test
	public void ticketServiceFindsTheTicketAndPrintsIt() throws Exception {
		TCMPaymentEMVResponse paid = pay(login(), "T-1", 75f);

		handle(TCMTicketService.class, new Intent().putExtra("mx.com.evvelor.cv.dto.TicketRequestDto",
				new TicketRequestDto(USER, PASSWORD, paid.getAuthCode(), "T-1")));
		await(broadcast("mx.com.evvelor.cv.tcmpintents.TICKET_ACTION"));

		TCMTicketResponse ticket = (TCMTicketResponse) last("mx.com.evvelor.cv.tcmpintents.TICKET_ACTION")
				.getSerializableExtra(TCMPaymentEMVResponse.class.getName());
		assertEquals(paid.getAuthCode(), ticket.getAutorizacion());
		Intent print = awaitService(TCMPrintTicketService.class);

		ShadowLog.clear();
		handle(TCMPrintTicketService.class, print);
		assertTrue(pinpad().contains("APROBACION: " + paid.getAuthCode()));
		assertTrue(pinpad().contains("REF:" + paid.getTransactionId()));
	}

	@Test
	public void ticketServiceReportsARefusalAndPrintsNothing() throws Exception {
		handle(TCMTicketService.class, new Intent().putExtra("mx.com.evvelor.cv.dto.TicketRequestDto",
				new TicketRequestDto(USER, "otra", "000000", "T-2")));
		await(broadcast("mx.com.evvelor.cv.tcmpintents.TICKET_ACTION"));

		assertEquals(Integer.valueOf(1), ((TCMResponse) last("mx.com.evvelor.cv.tcmpintents.TICKET_ACTION")
				.getSerializableExtra(TCMResponse.class.getName())).getStatus().getCode());
		assertNull(next(TCMPrintTicketService.class));
	}

	Intent receiptIntent(TCMPaymentEMVResponse paid) {
		return new Intent().putExtra(TCMPaymentEMVResponse.class.getName(), paid.getResponse())
				.putExtra("tipoVoucher", "C-O-M-E-R-C-I-O").putExtra("Origin", "EMV");
	}

	@Test
	public void receiptServicePrintsTheMerchantCopyThenTheCustomerCopy() throws Exception {
		TCMPaymentEMVResponse paid = pay(login(), "R-1", 30f);
		ShadowLog.clear();

		handle(TCMPrintReceiptService.class, receiptIntent(paid));
		assertTrue(pinpad().contains("C-O-M-E-R-C-I-O"));
		assertTrue(pinpad().contains("APROBACION: " + paid.getAuthCode()));
		assertTrue(pinpad().contains("ARQC: A1B2C3D4E5F60718"));
		assertFalse(pinpad().contains("C-L-I-E-N-T-E"));

		Intent copy = next(TCMDialogActivity.class);
		assertEquals(2, copy.getIntExtra("DIALOG_SEQ_NO", 0));
		answerDialog(copy, true, null);
		assertTrue(pinpad().contains("C-L-I-E-N-T-E"));
		assertNull(next(TCMDialogActivity.class));
	}

	@Test
	public void receiptServiceOffersARetryForPrinterErrors19And40Only() throws Exception {
		TCMPaymentEMVResponse paid = pay(login(), "R-2", 30f);
		handle(TCMPrintReceiptService.class, receiptIntent(paid));
		next(TCMDialogActivity.class);

		pinpadError("20");
		assertNull(next(TCMDialogActivity.class));
		pinpadError("40");
		Intent retry = next(TCMDialogActivity.class);
		assertEquals(1, retry.getIntExtra("DIALOG_SEQ_NO", 0));
		assertEquals("40 Error de pinpad", retry.getStringExtra("DIALOG_TEXT"));
	}

	@Test
	public void reprintServiceReprintsTheSavedReceipt() throws Exception {
		TCMPaymentEMVResponse paid = pay(login(), "R-3", 30f);
		handle(TCMPrintReceiptService.class, receiptIntent(paid));
		ShadowLog.clear();

		handle(TCMRePrintReceiptService.class, new Intent());

		assertTrue(pinpad().contains("C-O-M-E-R-C-I-O"));
		assertTrue(pinpad().contains("APROBACION: " + paid.getAuthCode()));
		assertTrue(pinpad().contains("v1.5R"));
	}

	@Test
	public void reprintServicePrintsNothingWithoutASavedReceipt() throws Exception {
		connectPinpad();
		app.getSharedPreferences(TCMPrintReceiptService.MY_PREFS_NAME, 0).edit().clear().commit();

		handle(TCMRePrintReceiptService.class, new Intent());

		assertEquals("", pinpad());
		assertNull(next(TCMDialogActivity.class));
	}

	@Test
	public void printServicePrintsTextAndImageAndRetriesOnError19() throws Exception {
		connectPinpad();
		TCMPrintExtra text = new TCMPrintExtra();
		text.setPrintExtras("Linea de prueba");
		TCMPrintExtra image = new TCMPrintExtra();
		image.setImage(true);
		image.setImage_resource(ScreensTest.png());

		handle(TCMPrintService.class, new Intent().putExtra("tcm_print_extras", new Object[] {text, image}));
		String first = pinpad();
		assertTrue(first.contains("Linea de prueba"));
		assertTrue(first.contains("I\u0000\u0010\u0000\u0008"));

		pinpadError("40");
		assertNull(next(TCMDialogActivity.class));
		pinpadError("19");
		answerDialog(next(TCMDialogActivity.class), true, null);

		assertEquals(first + first, pinpad());
	}

	@Test
	public void printServiceWithForceReconnectDropsThePinpadAndOpensThePicker() throws Exception {
		connectPinpad();

		handle(TCMPrintService.class, new Intent().putExtra("FORCE_RECONNECT", true));

		assertEquals(mx.com.evvelor.blueadquira.BlueToothService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNotNull(next(mx.com.evvelor.blueadquira.PickABT.class));
		assertEquals("", pinpad());
	}

	@Test
	public void printServicePrintsNothingAgainForARequestWithoutExtras() throws Exception {
		connectPinpad();
		TCMPrintExtra text = new TCMPrintExtra();
		text.setPrintExtras("Linea de prueba");
		handle(TCMPrintService.class, new Intent().putExtra("tcm_print_extras", text));
		ShadowLog.clear();

		handle(TCMPrintService.class, new Intent());

		assertEquals("", pinpad());
	}

	static int printed(String text) {
		return pinpad().split(text, -1).length - 1;
	}

	/**
	 * Prints a voucher and declines its copy, then prints two more leaving their copy prompts open,
	 * hits printer error 19, retries and takes the customer copy; returns what was printed from the
	 * error on.
	 */
	String declineThenRetryAndCopy(Class<? extends IntentService> service, Intent first, Intent second) {
		connectPinpad();
		handle(service, first);
		answerDialog(next(TCMDialogActivity.class), false, null);
		pinpadError("19");
		assertNull(next(TCMDialogActivity.class));
		handle(service, first);
		handle(service, second);
		next(TCMDialogActivity.class);
		next(TCMDialogActivity.class);
		ShadowLog.clear();

		pinpadError("19");
		answerDialog(next(TCMDialogActivity.class), true, null);
		answerDialog(next(TCMDialogActivity.class), true, null);
		assertEquals(1, printed("C-O-M-E-R-C-I-O"));
		assertEquals(1, printed("C-L-I-E-N-T-E"));
		return pinpad();
	}

	static String receiptJson(String id) {
		return "{\"status\":[{\"code\":\"0\",\"message\":\"OK\"}],\"transactionId\":\"" + id + "\",\"ticket\":{\"emisor\":null}}";
	}

	Intent receiptFor(String id) {
		return new Intent().putExtra(TCMPaymentEMVResponse.class.getName(), receiptJson(id))
				.putExtra("tipoVoucher", "C-O-M-E-R-C-I-O").putExtra("Origin", "EMV");
	}

	@Test
	public void receiptServiceRetriesTheCurrentVoucherAndAsksForTheCopyOnce() throws Exception {
		String printed = declineThenRetryAndCopy(TCMPrintReceiptService.class, receiptFor("111"), receiptFor("222"));
		assertTrue(printed.contains("FOLIO:222"));
	}

	@Test
	public void reprintServiceRetriesTheSavedVoucherAndAsksForTheCopyOnce() throws Exception {
		app.getSharedPreferences(TCMPrintReceiptService.MY_PREFS_NAME, 0).edit().putString("ticket_response", receiptJson("333"))
				.putString("ticket_tipo", "C-O-M-E-R-C-I-O").putString("ticket_origin", "EMV").commit();
		assertTrue(declineThenRetryAndCopy(TCMRePrintReceiptService.class, new Intent(), new Intent()).contains("FOLIO:333"));
	}

	Intent cancelReceipt(String id) {
		return new Intent().putExtra("transaccionId", id).putExtra("importe", "10").putExtra("tipoVoucher", "C-O-M-E-R-C-I-O");
	}

	@Test
	public void cancelReceiptRetriesTheCurrentReceiptAndAsksForTheCopyOnce() throws Exception {
		String printed = declineThenRetryAndCopy(TCMPrintReceiptCancelService.class, cancelReceipt("111"), cancelReceipt("222"));
		assertTrue(printed.contains("REFERENCIA:222"));
		assertFalse(printed.contains("REFERENCIA:111"));
	}

	Intent ticketIntent(String reference) {
		TCMTicketResponse ticket = new TCMTicketResponse();
		ticket.setDireccion("CALLE 1");
		ticket.setReferencia(reference);
		return new Intent().putExtra(TCMPaymentEMVResponse.class.getName(), ticket)
				.putExtra("tipoVoucher", "C-O-M-E-R-C-I-O").putExtra("Origin", "EMV");
	}

	@Test
	public void ticketPrintRetriesTheCurrentTicketAndAsksForTheCopyOnce() throws Exception {
		String printed = declineThenRetryAndCopy(TCMPrintTicketService.class, ticketIntent("111"), ticketIntent("222"));
		assertTrue(printed.contains("REF:222"));
		assertFalse(printed.contains("REF:111"));
	}

	@Test
	public void ticketPrintWithoutAPinpadOpensThePickerInstead() throws Exception {
		handle(TCMPrintTicketService.class, ticketIntent("111"));

		assertNotNull(next(mx.com.evvelor.blueadquira.PickABT.class));
		assertEquals("PINPAD NO CONECTADA. POR FAVOR REINTENTE",
				last("mx.com.evvelor.cv.tcmpintents.RECEIPT_PRINT_ACTION").getStringExtra("BT_STATUS_RESPONSE"));
		assertEquals("", pinpad());
	}

	@Test
	public void pinpadIsPickedConnectedAndStopped() throws Exception {
		handle(TCMBtconnect.class, new Intent());
		assertNotNull(next(mx.com.evvelor.blueadquira.PickABT.class));

		android.bluetooth.BluetoothDevice device = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Pinpad");
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(device));
		TCMPaymentActivity screen = Robolectric.buildActivity(TCMPaymentActivity.class, new Intent(app, TCMPaymentActivity.class)).setup().get();
		TCMAbstractActivity.pickABT(screen);
		android.app.AlertDialog picker = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(picker).clickOnItem(0);
		Intent started = awaitService(mx.com.evvelor.blueadquira.BlueToothService.class);
		assertEquals("00:11:22:33:44:55", started.getStringExtra("macaddress"));

		connectPinpad();
		assertTrue(mx.com.evvelor.blueadquira.global.Global.btConnected);
		handle(TCMKill.class, new Intent());
		assertEquals(mx.com.evvelor.blueadquira.BlueToothService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void printDataSendsOneFrameOfItsCanvas() throws Exception {
		PrintData data = new PrintData();
		data.setLineaImpresion("Hola pinpad");
		data.setImage(Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888));

		new Print(app).Print(data);

		String printed = pinpad();
		assertTrue(printed.startsWith("D"));
		assertTrue(printed.contains("Hola pinpad"));
		assertTrue(printed.contains("I\u0000\u0008\u0000\u0002"));
		assertEquals(1, ShadowLog.getLogsForTag("BlueToothService").size());
	}
}
