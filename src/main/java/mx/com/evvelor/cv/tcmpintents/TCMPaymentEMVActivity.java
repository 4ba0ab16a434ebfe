/*
 * Runs a chip-card payment through a Bluetooth card reader and a remote payment service. onCreate
 * turns the incoming PaymentRequestDto into a TCMPaymentEMVRequest and calls cobraEMV, which sends
 * a GetTerminalID frame to the reader and waits for an EMVACTION broadcast carrying the card's EMV
 * data. That data is copied into the request and sent through TCMRemoteFacade. On success an
 * AuthorizeOnline frame goes to the reader, on failure a Confirmation frame, and each path sets
 * this activity's result. A failed send is retried until MAX_INTENTOS attempts are used, after
 * which TCMPaymentSwipeActivity is started and its result is relayed to the caller.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.EMV;
import mx.com.evvelor.cv.dto.PaymentRequestDto;
import mx.com.evvelor.cv.helperobjects.TCMPaymentEMVRequest;
import mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeRequest;
import mx.com.evvelor.cv.helperobjects.TCMRequest;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperobjects.TCMStatus;
import mx.com.evvelor.cv.helperservices.AbstractResponseListener;
import mx.com.evvelor.cv.helperservices.TCMContentResponse;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacade;

public class TCMPaymentEMVActivity extends TCMAbstractActivity {

	/**
	 * Number of cobraEMV calls made so far, compared with MAX_INTENTOS to choose between the
	 * insert prompt, the reinsert prompt and the swipe fallback.
	 */
	private int				intentos;
	/**
	 * Attempt limit, default 2: the first call prompts insert, the second prompts reinsert and the
	 * third opens the swipe screen.
	 */
	private int				MAX_INTENTOS = 2;
	/**
	 * Order id captured at creation, written back into the request by copiarEmvARequest and passed
	 * to the swipe request.
	 */
	private String			orderId;
	/**
	 * Card data from the latest EMVACTION broadcast; null until one arrives while
	 * Global.insertedCard is set.
	 */
	private EMV				myEMV;
	private Intent			intent;
	/**
	 * Receivers are kept in fields so cobraEMV can replace the previous payment receiver and
	 * onDestroy can unregister all three.
	 */
	private BroadcastReceiver broadcastReceiverPayment;
	private BroadcastReceiver broadcastReceiverAuthorize;
	private BroadcastReceiver broadcastReceiverConfirm;
	private TCMPaymentEMVRequest paymentEMVRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PaymentRequestDto paymentRequest;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tcm_login);

		intent = this.getIntent();

		final TextView	txtProcesando= (TextView) findViewById(R.id.txtProcesando);
		final TextView txtField = (TextView) findViewById(R.id.txtBluetooth);

		// The extra key is the DTO's class name; if the extra is missing, paymentRequest is null
		// and is passed on as is.
		paymentRequest = (PaymentRequestDto) intent.getSerializableExtra("mx.com.evvelor.cv.dto.PaymentRequestDto");
		paymentEMVRequest = new TCMPaymentEMVRequest(paymentRequest);
		
		txtField.setText(paymentEMVRequest.toString());
		Log.d("TCMPaymentEMVActivity", "orderId dentro de TCMPaymentEMVActivity --> " + paymentEMVRequest.getOrderid());
		
		orderId = paymentEMVRequest.getOrderid();
		
		// Reset before the first cobrar so that call counts as attempt 1.
		intentos = 0;
		Log.d("TCMPaymentEMVActivity", "Cantidad m\ufffdxima de intentos: " + this.MAX_INTENTOS);

		final Button btnBluetooth = (Button) findViewById(R.id.btnExitBluetooth);
		btnBluetooth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// Both views are hidden right away, so the text and the exit button set up above are not
		// shown, and the charge starts with no user action.
		txtField.setVisibility(View.GONE);
		btnBluetooth.setVisibility(View.GONE);
		cobrar();
	}

	@Override
	protected void individualIntentLogic(Intent intent) {
		cobrar();
	}

	@Override
	protected void finishAndReturnData(Intent intent, int result) {
		Log.d("finishAndReturnData", "code=" + result);
		// Only a cancel builds a fresh error response (status code 1, "ERROR") with
		// RESULT_CANCELED; any other code ignores the passed intent, keeps whatever result was set
		// earlier and just finishes.
		if (result == ON_CANCEL) {
			intent = new Intent();
			intent.putExtra("mx.com.evvelor.cv.helperobjects.TCMResponse", new TCMResponse(new TCMStatus(1, "ERROR"), ""));
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("TCMPaymentEMVActivity", "onDestroy");
		// The receivers are registered on this context through LocalBroadcastManager, so they are
		// removed here to stop callbacks after the activity is gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverPayment);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverAuthorize);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverConfirm);
	}

	/**
	 * Must run only after the payment receiver has set myEMV; it overwrites the request's card
	 * fields, stores getCVR() as the CVV, restores orderId and sets the ticket flag.
	 */
	private void copiarEmvARequest(){
		
		paymentEMVRequest.setOrderid(orderId);
		paymentEMVRequest.setCvv(myEMV.getCVR());
		paymentEMVRequest.setTAG5F34(myEMV.getTag5F34());
		paymentEMVRequest.setTAG9F26(myEMV.getTag9F26());
		paymentEMVRequest.setTAG9F27(myEMV.getTag9F27());
		paymentEMVRequest.setTAGSEMV(myEMV.getTLV()); //Es el EMV
		paymentEMVRequest.setName(myEMV.getCardholderName());
		paymentEMVRequest.setTrack2(myEMV.getTrackII());
		paymentEMVRequest.setTicket(true);
	}
	
	private void cobrar() {
		newPickAbt(this);
		cobraEMV(paymentEMVRequest.getAmount());
	}

	private void invocarServicePago () {
		
		// Both error overloads do the same: they send a Confirmation frame to the reader and
		// return the service's TCMResponse with RESULT_CANCELED, without calling finish.
		TCMRemoteFacade rf = new TCMRemoteFacade(new AbstractResponseListener() {
			@Override
			public void invocationError(Activity activity, TCMResponse tcmresponse) {
				Log.d("TCMPaymentEMVActivity", "TCM invocation failed");
				confirmaEMV();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMResponse", tcmresponse);
				setResult(RESULT_CANCELED, returnIntent);
			}
			@Override
			public void invocationError(IntentService intentservice, TCMResponse tcmresponse) {
				Log.d("TCMPaymentEMVActivity", "TCM invocation failed");
				confirmaEMV();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMResponse", tcmresponse);
				setResult(RESULT_CANCELED, returnIntent);
			}
			@Override
			public void invocationSuccessful(TCMResponse response) {
				Log.d("invocarServicePago", "EMV: " + (myEMV != null ? "<redacted>" : null));
				Log.d("invocarServicePago", "payment_emv_request orderId: " + paymentEMVRequest.getOrderid());
				Intent myIntent = new Intent();
				
				System.out.println("response: " + response.getResponse());
				
				// The raw JSON body is parsed into a TCMPaymentEMVResponse, and the caller
				// receives it under its class-name key.
				TCMPaymentEMVResponse paymentEmvResponse = TCMContentResponse.jsonToPaymentEMVResponse(response.getResponse());
				myIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse", paymentEmvResponse);
				Log.d("TCMPaymentEMVActivity","paymentEmvResponse.getStatus().getCode() == " + paymentEmvResponse.getStatus().getCode());
				
				Log.d("TCMPaymentEMVActivity", "isOnlineAuth");
				Log.d("TCMPaymentEMVActivity", "autorizaOnlineEMV -> " + paymentEmvResponse.getAuthCode() + " - " + paymentEmvResponse.getCriptograma());
				// The authorization code and cryptogram go to the reader as AuthorizationCode and
				// IssuerScript1; the empty IssuerScript2 is left out of the command, and the
				// response code is fixed to "00".
				autorizaOnlineEMV(paymentEmvResponse.getAuthCode(), paymentEmvResponse.getCriptograma(), "", "00");
				Log.d("EMVC", "Success a confirmar");
				Log.d("TCMPaymentEMVActivity", "Finish Activity");
				// The result is set but finish is not called here.
				setResult(RESULT_OK, myIntent);
			}
		}, TCMPaymentEMVActivity.this);
		rf.execute(new TCMRequest[]{paymentEMVRequest});
	}
	
	private void cobraEMV(final float importe) {
		
		String			emvCommands;
		byte[]			command;
		byte[]			frame;
		String 			textoInsertarTarjeta;
		
		// Incremented first, so with a limit of 2 the first two calls run the reader exchange and
		// the third opens the swipe screen.
		intentos++;
		Log.d("TCMPaymentEMVActivity", "Se invoca al pago por chip - intento #" + intentos);
		textoInsertarTarjeta= "Inserte tarjeta [EMV]";

		
		if (intentos > 1 && intentos <= MAX_INTENTOS) {
			textoInsertarTarjeta = "Reinserte tarjeta [EMV]";
		} else if (intentos > MAX_INTENTOS) {
			Log.d("TCMPaymentEMVActivity", "Se super\ufffd la cantidad de intentos posibles. Invoque m\ufffdtodo por swipe...");
			Intent myIntent = new Intent(this, TCMPaymentSwipeActivity.class);
			
			Log.d("TCMPaymentEMVActivity", "el order id sigue siendo: " + orderId);
			myIntent.putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto", new TCMPaymentSwipeRequest(
					paymentEMVRequest.getToken(), 
					null,
					null,
					paymentEMVRequest.getService(), 
					null,
					orderId, //OrderId
					paymentEMVRequest.getConcept(), //Concepto
					paymentEMVRequest.getAmount(), //Amount
					null,
					paymentEMVRequest.getCvv(), //CVV
					null,
					null,
					null,
					null,
					null,
					true));
			startActivityForResult(myIntent, 5);
		} 
		// This is a separate check rather than an else, so the reader exchange is skipped only
		// when the swipe fallback has just been started.
		if (intentos <= MAX_INTENTOS) {
			// A fresh EMV object in Global replaces any earlier attempt's data; autorizaOnlineEMV
			// later reads the amount stored in it.
			Global.globalEMV = new EMV();
			Global.chooseState = 60;

			try {
				Global.globalEMV.setAmount(importe);
			} catch (NumberFormatException nfe) {
				Toast.makeText(TCMPaymentEMVActivity.this, "Invalid amount format!", Toast.LENGTH_SHORT).show();
			}
			emvCommands = "Command=GetTerminalID";
			Global.emvState = 65;
			command = emvCommands.getBytes();
			try {
				frame = PocketPos.FramePack((byte) 69, command, 0, command.length); // 0x45 = 69 --> EMV Command
				BlueToothService.sendSocketMsg(frame);
				Toast.makeText(TCMPaymentEMVActivity.this, textoInsertarTarjeta, Toast.LENGTH_SHORT).show();

				LocalBroadcastManager	lbmDest;
				lbmDest= LocalBroadcastManager.getInstance(this);
				// The previous attempt's receiver is removed first, so retries do not leave
				// several receivers that each call the payment service on one broadcast.
				lbmDest.unregisterReceiver(broadcastReceiverPayment);
				broadcastReceiverPayment = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// EMVACTION broadcasts are ignored unless Global.insertedCard is true; the
						// flag is cleared before the service call, so later broadcasts are ignored
						// until it is set again.
						if(Global.insertedCard){
							myEMV = (EMV) intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.EMV");
							// Card data is sensitive, only its presence is logged
							Log.d("EMV", "PAN: " + (myEMV.getPan() != null ? "<redacted>" : null));
							Log.d("EMV", "Expira: " + (myEMV.getExpiredDate() != null ? "<redacted>" : null));
							Log.d("EMV", "TrackII: " + (myEMV.getTrackII() != null ? "<redacted>" : null));
							Log.d("EMV", "Cardholder:" + (myEMV.getCardholderName() != null ? "<redacted>" : null));
							Log.d("EMV", "TLV:" + (myEMV.getTLV() != null ? "<redacted>" : null));
							Log.d("EMV", "Signature flag:" + myEMV.getsFlag());
							Global.insertedCard = false;
							copiarEmvARequest();
							invocarServicePago();
						} else {
							Log.d("EMVA", "Inserted card FALSE");
						}
					}
				};
				lbmDest.registerReceiver(broadcastReceiverPayment, new IntentFilter("mx.com.evvelor.blueadquira.EMVACTION"));
			} catch (Exception e) {
				Log.d("TCMPaymentEMVActivity", "An exception ocurred: " + e.getLocalizedMessage());
				// Any failure while framing, sending or registering counts as a failed attempt;
				// the recursive call increments intentos and reaches the swipe branch once past
				// MAX_INTENTOS, which bounds the recursion.
				cobraEMV(importe);
			}
		}
	}
	
	private void autorizaOnlineEMV(String authCode, String IssuerScript1, String IssuerScript2, String responseCode) {
		String       emvCommands;
		byte[]       command;
		byte[]       frame;

		// The amount is scaled by 100, so 12.5 is sent as 1250 in the text form of getAmount's
		// numeric type; the terminal id is read from Global.globalEMV.
		emvCommands = "Command=AuthorizeOnline&AuthorizedAmount=" + (Global.globalEMV.getAmount() * 100) + "&AuthorizationCode=" + authCode + "&ResponseCode=" + responseCode + "&TerminalID=" + Global.globalEMV.getTerminalID();

		// Each optional script is appended only when it is non-null and non-empty.
		if (IssuerScript1 != null && IssuerScript1.length() > 0) {
			emvCommands += "&IssuerScript1=" + IssuerScript1;
		}
		if (IssuerScript2 != null && IssuerScript2.length() > 0) {
			emvCommands += "&IssuerScript2=" + IssuerScript2;
		}
		
		Log.i("emvCommands", emvCommands);

		// The shared state is set before sending: 63 for this command, 65 for GetTerminalID and 64
		// for Confirmation.
		Global.emvState = 63;	
		command = emvCommands.getBytes();
		frame = PocketPos.FramePack((byte) 69, command, 0, command.length); // 0x45 = 69 --> EMV Command
		BlueToothService.sendSocketMsg(frame);

		LocalBroadcastManager		lbmDest;
		lbmDest= LocalBroadcastManager.getInstance(this);
		// Listens on EMVCONFIRMATION, the same action as confirmaEMV's receiver; it only logs the
		// confirmation status and clears Global.confirmedEMV, and sets no result.
		broadcastReceiverAuthorize = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(Global.confirmedEMV) {
					EMV			emv;

					emv = (EMV) intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.EMV");
					Log.d("EMV", "Confirmation status " + (emv != null ? emv.getConfirmationStatus() : emv));
					Global.confirmedEMV = false;
				} else {
					Log.d("EMVC", "Inserted card FALSE");
				}
			}
		};
		lbmDest.registerReceiver(broadcastReceiverAuthorize, new IntentFilter("mx.com.evvelor.blueadquira.EMVCONFIRMATION"));
	}

	private void confirmaEMV() {
		String       emvCommands;
		byte[]       command;
		byte[]       frame;

		// Sent from both invocationError overloads and carries only the terminal id held in
		// Global.globalEMV.
		emvCommands = "Command=Confirmation&TerminalID=" + Global.globalEMV.getTerminalID();
		Log.i("emvCommands", emvCommands);
		Global.emvState = 64;
		command = emvCommands.getBytes();
		frame = PocketPos.FramePack((byte) 69, command, 0, command.length);
		BlueToothService.sendSocketMsg(frame);

		LocalBroadcastManager lbmDest;
		lbmDest= LocalBroadcastManager.getInstance(this);
		// Same handling as the authorize receiver; it has its own field so onDestroy can
		// unregister it.
		broadcastReceiverConfirm = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(Global.confirmedEMV) {
					EMV			emv;

					emv = (EMV) intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.EMV");
					Log.d("EMV", "Confirmation status " + (emv != null ? emv.getConfirmationStatus() : emv));
					Global.confirmedEMV = false;
				} else {
					Log.d("EMVC", "Inserted card FALSE");
				}
			}
		};
		lbmDest.registerReceiver(broadcastReceiverConfirm, new IntentFilter("mx.com.evvelor.blueadquira.EMVCONFIRMATION"));
	}
		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent = new Intent();
		if (data != null) {
			intent.putExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeResponse", data.getSerializableExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeResponse"));
			setResult(resultCode, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}

	public int getMAX_INTENTOS() {
		return MAX_INTENTOS;
	}

	/**
	 * Only cobraEMV calls made after this take the new limit; with 0 the next call goes straight
	 * to the swipe screen, since intentos is then at least 1.
	 */
	public void setMAX_INTENTOS(int mAX_INTENTOS) {
		MAX_INTENTOS = mAX_INTENTOS;
	}
}
