/*
 * Takes a card payment by magnetic swipe on a Bluetooth pinpad and sends it to the TCM remote
 * service. Each request registers two local receivers: one waits for the swipe broadcast and
 * stores the track data, and the other waits for the CVV2 dialog result and, on valid input, calls
 * the remote facade. The outcome is broadcast as EMV_PAYMENT_ACTION. A 611 status instead hands
 * the order to the EMV payment service, and other successful results start receipt printing. The
 * request, the response and the last service instance are static, so successive requests share
 * them.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.DecimalFormat;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.PickABT;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.Function;
import mx.com.evvelor.blueadquira.primitives.BADisplay;
import mx.com.evvelor.blueadquira.primitives.MSRE;
import mx.com.evvelor.cv.dto.PaymentRequestDto;
import mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeRequest;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperservices.AbstractResponseListener;
import mx.com.evvelor.cv.helperservices.TCMContentResponse;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacade;

public class TCMSwipePaymentService extends IntentService {
	
	/**
	 * Set by each onHandleIntent and read by the receivers and the listener after it returns;
	 * because it is static, a new request replaces it for every instance.
	 */
	private static TCMPaymentSwipeRequest paymentSwipeRequest = null;
	private static TCMPaymentEMVResponse paymentSwipeResponse = null;
	/** The service of the last request, whose receivers the next request releases. */
	private static TCMSwipePaymentService lastService;
	
	/**
	 * Broadcast only on the not-connected path; the listener builds its own intents with the same
	 * action.
	 */
	Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION");	
	BroadcastReceiver paymentBroadcastReceiver = null;
	
	static LocalBroadcastManager lbmError;
	static LocalBroadcastManager lbmDialog;
	
	BroadcastReceiver errorReceiver;
	BroadcastReceiver dialogReceiver;
	BroadcastReceiver cvv2Receiver;
	
	private static int cvv2;
	private static boolean forceReconnect;
	private String appId;
	
	public TCMSwipePaymentService() {
		super("TCMSwipePaymentService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		// Accepts either a PaymentRequestDto, which is wrapped here, or an extra already of the
		// request type, which is cast directly.
		if (workIntent.getSerializableExtra("mx.com.evvelor.cv.dto.PaymentRequestDto") instanceof PaymentRequestDto) {
			PaymentRequestDto requestDto = (PaymentRequestDto) workIntent.getSerializableExtra("mx.com.evvelor.cv.dto.PaymentRequestDto");
			paymentSwipeRequest = new TCMPaymentSwipeRequest(requestDto);
		}
		else paymentSwipeRequest = (TCMPaymentSwipeRequest) workIntent.getSerializableExtra("mx.com.evvelor.cv.dto.PaymentRequestDto");

		// A request that got no swipe leaves its receivers registered; they go before this one's.
		if (lastService != null) lastService.killReceivers();
		lastService = this;
		// Both receivers are registered before the pinpad prompt and stay registered after this
		// method returns, until killReceivers runs.
		initSwipeActionReceiver();
		initCvv2Receiver();

		Log.d("TCMSwipePaymentService", "ORDERID: " + paymentSwipeRequest.getOrderid());
		forceReconnect = workIntent.getBooleanExtra("FORCE_RECONNECT", false);
		appId = workIntent.getStringExtra("APP_ID");
		
		// When the pinpad is not connected, no prompt is shown and the caller gets an error
		// broadcast instead.
		if (!Global.btConnected) connectBT();
		else leeBandaCrypto(paymentSwipeRequest.getAmount());
	}

	/**
	 * Opens the device picker in a new task, since a service has no task of its own, then reports
	 * failure at once, so the caller must send the request again after pairing.
	 */
	private void connectBT() {
		Intent nextIntent = new Intent(this, PickABT.class);
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(nextIntent);

		//Notificar error sin conexion al pinpad
		returnIntent.putExtra("BT_STATUS_RESPONSE", "PINPAD NO CONECTADA. POR FAVOR REINTENTE");
		returnIntent.setPackage(getPackageName());
		sendBroadcast(returnIntent);
		killReceivers();
		stopSelf();
	}
	
	/**
	 * Resets the shared swipe state and shows the amount on the pinpad; the swipe itself arrives
	 * later through paymentBroadcastReceiver.
	 */
	private void leeBandaCrypto(float importe) {

		Global.globalEMV = null;
		// Cleared so the receiver ignores EMSRACTION broadcasts until swipedCard is set true again
		// after a swipe.
		Global.swipedCard = false;
		Global.chooseState = 31;

		BADisplay msrMessage = new BADisplay();
		msrMessage.setLine1("Por favor");
		msrMessage.setLine2("deslice tarjeta");
		msrMessage.setLine3("Importe:");
		// Two decimals with thousands grouping: 1234.5 becomes 1,234.50 where the default locale
		// groups with commas.
		DecimalFormat myNumberFormat = new DecimalFormat("###,##0.00");
		msrMessage.setLine4(myNumberFormat.format(importe));
		Global.emsrDisplay = true;

		// Send the message to the pinpad display
		BlueToothService.sendSocketMsg(msrMessage.createBADisplayCommand());
	}
	
	private void initSwipeActionReceiver() {

		paymentBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent msreIntent) {

				// Only a broadcast with swipedCard set is taken, and the flag is cleared at once
				// so the same swipe is not handled twice.
				if (Global.swipedCard) {
					MSRE myMSRE = (MSRE) msreIntent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.MSRE");
					Global.swipedCard = false;
					// The track bytes travel in the request as a hex string.
					paymentSwipeRequest.setTracks(Function.hexString(myMSRE.getTrackData()));
					requestCvv2();
				}

			}
		};

		LocalBroadcastManager.getInstance( TCMSwipePaymentService.this ).registerReceiver(paymentBroadcastReceiver, new IntentFilter("mx.com.evvelor.blueadquira.EMSRACTION"));

	}
	
	/**
	 * Prompts on both the pinpad and a TCMDialogActivity with an input field and sequence number
	 * 1; the answer comes back to cvv2Receiver. Called again after each invalid entry.
	 */
	private void requestCvv2() {
		// -1 marks that no answer has been read yet for this prompt.
		cvv2 = -1;
		
		BADisplay msrMessage = new BADisplay();		
		
		msrMessage.setLine1("Por favor");
		msrMessage.setLine2("ingrese el CVV2");
		msrMessage.setLine3("en el dispositivo");
		BlueToothService.sendSocketMsg(msrMessage.createBADisplayCommand());
		
		synchronized (this) {
			Intent cvvIntent = new Intent(this, TCMDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			cvvIntent.putExtra("DIALOG_TEXT", "Ingrese el código de seguridad (CVV2).");
			cvvIntent.putExtra("DIALOG_INPUT_FLAG", true);
			cvvIntent.putExtra("OK_BUTTON_TEXT", "OK");
			cvvIntent.putExtra("CANCEL_BUTTON_TEXT", "Cancelar");
			cvvIntent.putExtra("DIALOG_SEQ_NO", 1);
			startActivity(cvvIntent);		
		}
	}
	
	protected boolean bbErrorReceived = false;
	
	private static final int DIALOG_OK = 1;
	private static final int DIALOG_CANCEL = 2;
	private int dialogResponse;

	protected void initCvv2Receiver() {
		
		cvv2Receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				Log.d("TCMSwipePaymentService", "En on receive de Dialog");
				// A missing result counts as cancel.
				dialogResponse = intent.getIntExtra("TCM_DIALOG_RESULT", DIALOG_CANCEL);    		
	    		bbErrorReceived = false;
				if(dialogResponse == DIALOG_OK) {

					try {
						// Non-numeric text leaves cvv2 at 0; whether the entry is accepted is
						// decided by the pattern check below, not by this value.
						cvv2 = Integer.parseInt(intent.getStringExtra("TCM_DIALOG_TEXT"));
					}
					catch (NumberFormatException e) {
						cvv2 = 0;
					}
				}

				// Any result other than cancel, including codes besides DIALOG_OK, goes on to the
				// text check.
				if(dialogResponse == DIALOG_CANCEL) {
					killReceivers();
					stopSelf();
				}
				else {

					// Sent as typed: three or four digits, leading zeros kept.
					if (String.valueOf(intent.getStringExtra("TCM_DIALOG_TEXT")).matches("[0-9]{3,4}")) {
						// Receivers are released before the remote call, so a later swipe or
						// dialog result cannot start a second payment. For example, "0123" is sent
						// as 0123, while "12" re-prompts and keeps both receivers registered.
						killReceivers();
						paymentSwipeRequest.setCvv(intent.getStringExtra("TCM_DIALOG_TEXT"));
						invocarTcmSwipe();
					}
					else requestCvv2();
				}
			}
		};
		LocalBroadcastManager.getInstance( TCMSwipePaymentService.this ).registerReceiver(cvv2Receiver, new IntentFilter("mx.com.evvelor.cv.tcmpintents.DIALOG_RESULT_ACTION"));
	}
	
	/**
	 * Unregisters both receivers of this instance; reached from each end of the flow and from the
	 * next request through lastService.
	 */
	private void killReceivers() {
		LocalBroadcastManager.getInstance( TCMSwipePaymentService.this ).unregisterReceiver(cvv2Receiver);
		LocalBroadcastManager.getInstance( TCMSwipePaymentService.this ).unregisterReceiver(paymentBroadcastReceiver);
	}
	
	/**
	 * Sends the request, now holding tracks and CVV, through TCMRemoteFacade; results come back to
	 * the listener, which either broadcasts or hands off.
	 */
	private void invocarTcmSwipe() {
		TCMRemoteFacade rf = new TCMRemoteFacade(
				new AbstractResponseListener() {
			
					@Override
					public void invocationError(IntentService service, TCMResponse response) {
						Log.d("invocationError", "TCM invocation failed");
				
				
						Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION");			
				
						returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMResponse", response);
						returnIntent.setPackage(getPackageName());
				
						// The error message is also kept in the TCMErrorResponse preferences under
						// the key error.
						SharedPreferences.Editor editor = getSharedPreferences("TCMErrorResponse", Context.MODE_PRIVATE).edit();
						editor.putString("error", response.getStatus().getMessage().toString());
						editor.commit();
				
						sendBroadcast(returnIntent);					
						killReceivers();
					}

					@Override
					public void invocationSuccessful(TCMResponse response) {
						Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION");			
			
						paymentSwipeResponse = TCMContentResponse.jsonToPaymentEMVResponse(response.getResponse());
			
						// Status 611 sends the order to TCMEMVPaymentService with the same token,
						// service, order, concept, amount and period. The tracks and CVV are not
						// carried over, and no result is broadcast here.
						if (paymentSwipeResponse.getStatus().getCode() == 611) {
					
							Intent emvIntent = new Intent();
							emvIntent.setComponent( new ComponentName( TCMSwipePaymentService.this, TCMEMVPaymentService.class ));
							emvIntent.addCategory(Intent.CATEGORY_LAUNCHER);								
							PaymentRequestDto emvRequestDto = new PaymentRequestDto();
							emvRequestDto.setToken(paymentSwipeRequest.getToken());
							emvRequestDto.setService(paymentSwipeRequest.getService());
							emvRequestDto.setOrder(paymentSwipeRequest.getOrderid());
							emvRequestDto.setConcept(paymentSwipeRequest.getConcept());
							emvRequestDto.setAmount(paymentSwipeRequest.getAmount());
							emvRequestDto.setPeriod(paymentSwipeRequest.getPeriod());
							emvIntent.putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto", emvRequestDto);
					
							startService(emvIntent);
							killReceivers();
				
						}
						else {    		  
							returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse", paymentSwipeResponse);			
							returnIntent.setPackage(getPackageName());
							sendBroadcast(returnIntent);
							// Merchant copy; printReceipt also releases the receivers.
							printReceipt("C-O-M-E-R-C-I-O");
						}
					}
			}, this);
		rf.execute(paymentSwipeRequest);
	}
	
	private void printReceipt(String tipoVoucher) {
		
		Intent printIntent = new Intent();
		printIntent.setComponent( new ComponentName( TCMSwipePaymentService.this, TCMPrintReceiptService.class ));				
		printIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The print service gets the raw response from the parsed object, plus the voucher type,
		// origin SWIPE and the caller's APP_ID.
		printIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse", paymentSwipeResponse.getResponse());
		printIntent.putExtra("tipoVoucher", tipoVoucher);
		printIntent.putExtra("Origin", "SWIPE");
		printIntent.putExtra("APP_ID", appId);
		Log.d("TCMSwipePaymentService", 
				 "Antes de imprimir. CODE: " + paymentSwipeResponse.getStatus().getCode());
		startService(printIntent);
		
		killReceivers();		
	}
	
	
	/**
	 * Asks on the pinpad and in a TCMDialogActivity whether to print the customer copy, with SI
	 * and NO buttons and sequence number 2.
	 */
	private void requestPrintCustomer() {
		BADisplay msrMessage = new BADisplay();
		
		msrMessage.setLine1("Imprimir");
		msrMessage.setLine2("copia cliente?");
		
		// Muestra el mensaje en el dispositivo Bluetooth
		BlueToothService.sendSocketMsg(msrMessage.createBADisplayCommand());
		
		synchronized (this) {
			Intent printCopy = new Intent(this, TCMDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			printCopy.putExtra("DIALOG_TEXT", "\ufffdImprimir copia cliente?");
			printCopy.putExtra("DIALOG_INPUT_FLAG", true);
			printCopy.putExtra("OK_BUTTON_TEXT", "SI");
			printCopy.putExtra("CANCEL_BUTTON_TEXT", "NO");
			printCopy.putExtra("DIALOG_SEQ_NO", 2);
			startActivity(printCopy);
		}
	}
}
