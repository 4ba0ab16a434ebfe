/*
 * Drives the chip screen (TCMPaymentEMVActivity) and the swipe screen (TCMPaymentSwipeActivity)
 * end to end. Each test connects the pinpad, opens a screen with a PaymentRequestDto, then plays
 * card insertions, swipes, pinpad errors and CVV dialogs, and checks the screen's result intent or
 * the next screen it started. Frames sent to the pinpad are read back with pinpad(), and requests
 * sent to the service are read from the TCMContentRequest log. Tests that need an approval first
 * log in to get a token the service accepts.
 */
package mx.com.evvelor.cv.tcmpintents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.Callable;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.cv.dto.PaymentRequestDto;
import mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeRequest;
import mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeResponse;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperobjects.TCMStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The chip and swipe payment screens, with the card holder and the pinpad played by the test. */
public class PaymentScreensTest extends AppTestBase {

	/**
	 * Connects the pinpad before the screen is built, because the screen talks to it as soon as it
	 * opens (the chip screen sends GetTerminalID, the swipe screen a swipe prompt). Every screen
	 * opened here carries the amount 150.5.
	 */
	Activity start(Class<? extends Activity> screen, String token, String order) {
		connectPinpad();
		return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto",
				new PaymentRequestDto(token, order, "Servicio", 150.5f))).setup().get();
	}

	/** Inserts the card and, once this command reached the pinpad, has the pinpad answer "00". */
	void insertCardUntil(final String command) throws Exception {
		// The await polls the pinpad frames instead of sleeping a fixed time, because the command
		// only goes out after the service's reply is handled on the main looper.
		insertCard();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return pinpad().contains(command);
			}
		});
		// The answer travels in the same BBACTION broadcast as a real pinpad error, so the screen
		// decides by the code alone.
		pinpadError("00");
	}

	/** Opens this screen for order A, retries it after a pinpad error and closes it. */
	void retryAndClose(Class<? extends Activity> screen, String token) {
		// Error 40 opens an alert whose positive button retries. The screen is then paused,
		// stopped and destroyed, so whatever a retried screen leaves behind is still there when
		// the test opens the next screen.
		connectPinpad();
		ActivityController<? extends Activity> retried = Robolectric.buildActivity(screen, new Intent(app, screen)
				.putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto", new PaymentRequestDto(token, "A", "Servicio", 64.1f))).setup();
		pinpadError("40");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		retried.pause().stop().destroy();
	}

	@Test
	public void emvPaymentAuthorizesOnThePinpadAndReturnsTheApproval() throws Exception {
		final Activity emv = start(TCMPaymentEMVActivity.class, login(), "E-1");
		// The chip screen asks the pinpad for its terminal id the moment it opens.
		assertTrue(pinpad().contains("Command=GetTerminalID"));

		insertCardUntil("Command=AuthorizeOnline");

		assertTrue(emv.isFinishing());
		TCMPaymentEMVResponse response = (TCMPaymentEMVResponse) shadowOf(emv).getResultIntent()
				.getSerializableExtra(TCMPaymentEMVResponse.class.getName());
		assertEquals(Integer.valueOf(0), response.getStatus().getCode());
		// The 150.5 amount comes back formatted with two decimals.
		assertEquals("150.50", response.getAmount());
		// The approval reaches the pinpad with the service's auth code, response code 00, and the
		// TERM0001 id that insertCard put into Global.globalEMV.
		assertTrue(pinpad().contains("&AuthorizationCode=" + response.getAuthCode() + "&ResponseCode=00&TerminalID=TERM0001"));
	}

	@Test
	public void aNewEmvScreenPaysItsOwnOrderAfterARetriedOne() throws Exception {
		String token = login();
		// The closed screen was for order A at 64.1, so a result amount of "150.50" shows the new
		// screen answered with order B's own request.
		retryAndClose(TCMPaymentEMVActivity.class, token);

		Activity emv = start(TCMPaymentEMVActivity.class, token, "B");
		insertCardUntil("Command=AuthorizeOnline");

		Intent result = shadowOf(emv).getResultIntent();
		assertNotNull(result);
		assertEquals("150.50", ((TCMPaymentEMVResponse) result.getSerializableExtra(TCMPaymentEMVResponse.class.getName())).getAmount());
	}

	@Test
	public void aRefusedChipPaymentReturnsCancelledWithItsResponseThroughTheSwipeScreen() throws Exception {
		// The service refuses this token, so the flow stops at Confirmation and never reaches
		// AuthorizeOnline.
		Activity emv = start(TCMPaymentEMVActivity.class, "token-vencido-1", "E-4");
		insertCardUntil("Command=Confirmation");

		assertTrue(emv.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(emv).getResultCode());
		// The result is RESULT_CANCELED, yet it still carries the refusal response with status
		// code 2.
		assertEquals(Integer.valueOf(2), ((TCMResponse) shadowOf(emv).getResultIntent()
				.getSerializableExtra(TCMResponse.class.getName())).getStatus().getCode());
		TCMPaymentSwipeActivity swipe = (TCMPaymentSwipeActivity) start(TCMPaymentSwipeActivity.class, "T-1", "S-5");
		// The chip screen's result is fed to a swipe screen under request code 5, and the swipe
		// screen passes RESULT_CANCELED on.
		swipe.onActivityResult(5, shadowOf(emv).getResultCode(), shadowOf(emv).getResultIntent());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(swipe).getResultCode());
	}

	@Test
	public void emvPaymentHandsOverToSwipeAfterItsTries() throws Exception {
		Activity emv = start(TCMPaymentEMVActivity.class, "T-1", "E-2");
		// Two retries after error 40 use up the chip tries, and the screen then starts the swipe
		// screen with the same order marked as fallback.
		for (int retry = 0; retry < 2; retry++) {
			pinpadError("40");
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}

		Intent swipe = next(TCMPaymentSwipeActivity.class);
		TCMPaymentSwipeRequest request = (TCMPaymentSwipeRequest) swipe.getSerializableExtra("mx.com.evvelor.cv.dto.PaymentRequestDto");
		assertEquals("E-2", request.getOrderid());
		assertEquals(Boolean.TRUE, request.getFallback());
		// Splitting with limit -1 keeps a trailing empty piece, so n matches give n+1 pieces. A
		// count of 2 is the opening request plus one resend: the first retry asks again and the
		// second hands over to swipe.
		assertEquals(2, pinpad().split("Command=GetTerminalID", -1).length - 1);
	}

	@Test
	public void swipePaymentAsksTheCvvAndReturnsTheApproval() throws Exception {
		final Activity swipe = start(TCMPaymentSwipeActivity.class, login(), "S-1");
		// The swipe screen sends its swipe prompt to the pinpad on open.
		assertTrue(pinpad().contains("deslice tarjeta"));

		swipeCard(STRIPE_TRACKS);
		// The test checks that the last request logged by TCMContentRequest holds "cvv":"0123" as
		// a string, so the leading zero is kept.
		enterCvv("0123");
		await(finishing(swipe));

		TCMPaymentSwipeResponse response = (TCMPaymentSwipeResponse) shadowOf(swipe).getResultIntent()
				.getSerializableExtra(TCMPaymentSwipeResponse.class.getName());
		assertEquals(Integer.valueOf(0), response.getStatus().getCode());
		// cc holds the last four digits of the stripe card's number.
		assertEquals("2222", response.getCc());
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("TCMContentRequest");
		assertTrue(sent.get(sent.size() - 1).msg.contains("\"cvv\":\"0123\""));
	}

	@Test
	public void aSwipeScreenTakesOneSwipeAndARetriedOneLeavesTheNextScreenItsSwipe() throws Exception {
		String token = login();
		retryAndClose(TCMPaymentSwipeActivity.class, token);

		Activity swipe = start(TCMPaymentSwipeActivity.class, token, "S-6");
		swipeCard(STRIPE_TRACKS);
		// Only the first swipe is taken; the second leaves Global.swipedCard true, and the screen
		// still completes with RESULT_OK.
		swipeCard(STRIPE_TRACKS);
		assertTrue("the second swipe is left untaken", Global.swipedCard);
		enterCvv("123");
		await(finishing(swipe));
		assertEquals(Activity.RESULT_OK, shadowOf(swipe).getResultCode());
	}

	@Test
	public void swipePaymentReturnsARefusalAtOnce() throws Exception {
		// With the refused token, the swipe screen finishes right after the CVV step, returning
		// status code 2.
		Activity swipe = start(TCMPaymentSwipeActivity.class, "token-vencido-1", "S-4");

		swipeCard(STRIPE_TRACKS);
		enterCvv("123");
		await(finishing(swipe));

		assertEquals(Integer.valueOf(2), ((TCMResponse) shadowOf(swipe).getResultIntent()
				.getSerializableExtra(TCMResponse.class.getName())).getStatus().getCode());
	}

	@Test
	public void chipOrSwipeScreenForwardsACancelAndARefusal() throws Exception {
		Activity emv = start(TCMPaymentEMVActivity.class, "T-1", "E-3");
		// The alert for error 05 has a neutral button that cancels the chip screen.
		// TCMPaymentActivity, given that result under request code 5, ends with RESULT_CANCELED.
		pinpadError("05");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		TCMPaymentActivity cancelled = Robolectric.buildActivity(TCMPaymentActivity.class).setup().get();
		cancelled.onActivityResult(5, shadowOf(emv).getResultCode(), shadowOf(emv).getResultIntent());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

		TCMPaymentActivity refused = Robolectric.buildActivity(TCMPaymentActivity.class).setup().get();
		// Given RESULT_OK and a refusal under request code 6, TCMPaymentActivity forwards the
		// response, so status code 2 survives.
		refused.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra(TCMResponse.class.getName(),
				new TCMResponse(new TCMStatus(2, "token invalido"), "")));
		assertEquals(Integer.valueOf(2), ((TCMResponse) shadowOf(refused).getResultIntent()
				.getSerializableExtra(TCMResponse.class.getName())).getStatus().getCode());
	}

	@Test
	public void swipingAChipCardHandsTheOrderOverToEmv() throws Exception {
		start(TCMPaymentSwipeActivity.class, login(), "S-2");

		// Swiping a chip card's track 2 sends the order to the chip screen, keeping order S-2 and
		// amount 150.5.
		swipeCard(CHIP_TRACK2);
		enterCvv("123");
		await(new Callable<Boolean>() {
			public Boolean call() {
				// peek does not consume the started intent, so next() can still find it
				// afterwards.
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});

		Intent emv = next(TCMPaymentEMVActivity.class);
		PaymentRequestDto request = (PaymentRequestDto) emv.getSerializableExtra("mx.com.evvelor.cv.dto.PaymentRequestDto");
		assertEquals("S-2", request.getOrder());
		assertEquals(150.5f, request.getAmount(), 0.001f);
	}

	@Test
	public void aBadCvvIsAskedAgainAndCancelReturnsCancelled() throws Exception {
		Activity swipe = start(TCMPaymentSwipeActivity.class, "T-1", "S-3");
		swipeCard(STRIPE_TRACKS);

		// A CVV containing a letter fails the format check. The error alert's neutral button
		// reopens the CVV prompt, whose negative button cancels the screen.
		enterCvv("12a");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Formato de CVV incorrecto", shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ingrese CVV:", shadowOf(again).getTitle().toString());
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		assertTrue(swipe.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(swipe).getResultCode());
	}

	/**
	 * Types into the latest alert's custom view, which must be an EditText, then presses OK and
	 * idles so the screen's click handler runs.
	 */
	static void enterCvv(String cvv) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(cvv);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
