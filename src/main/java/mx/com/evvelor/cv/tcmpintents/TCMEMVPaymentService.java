/*
 * Runs one chip-card payment against a Bluetooth card reader, driven by local broadcasts from the
 * reader code. Each request registers five receivers and builds a payment request from the
 * PaymentRequestDto extra. It then either opens the reader picker, when no reader is connected, or
 * asks the reader for its terminal ID. When the reader reports an inserted card, the card data is
 * copied into the request and sent to the remote facade. The facade's answer triggers a reader
 * command and a broadcast of the result to the app, and the later confirmation triggers a receipt
 * print. Reader errors open TCMDialogActivity, whose answer retries or cancels; once attempts pass
 * maxIntentos the order goes to TCMSwipePaymentService.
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
import android.widget.Toast;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.PickABT;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.EMV;
import mx.com.evvelor.cv.dto.PaymentRequestDto;
import mx.com.evvelor.cv.helperobjects.TCMPaymentEMVRequest;
import mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeRequest;
import mx.com.evvelor.cv.helperobjects.TCMRequest;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperservices.AbstractResponseListener;
import mx.com.evvelor.cv.helperservices.TCMContentResponse;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacade;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TCMEMVPaymentService extends IntentService {
	
	/**
	 * Attempt limit checked in cobraEMV: with 2, the first and second calls ask the reader, and
	 * the third hands the order to swipe payment.
	 */
	private int maxIntentos = 2;
	/**
	 * Counts cobraEMV calls on this instance, including retries started from the error dialog.
	 */
	private int intentos;
	private EMV myEMV;
	/**
	 * Status code of the latest facade answer; it is static, so it is shared by all instances, and
	 * here it is only logged.
	 */
	private static int  code;
	private String appId;
	
	private BroadcastReceiver broadcastReceiverPayment;
	private BroadcastReceiver broadcastReceiverAuthorize;
	private BroadcastReceiver broadcastReceiverConfirm;
	
	/**
	 * Static, so every receiver reads whatever request and response the latest request produced.
	 */
	private static TCMPaymentEMVResponse paymentResponse;
	private static TCMPaymentEMVRequest paymentRequest;
	/** The service of the last request, whose receivers the next request releases. */
	private static TCMEMVPaymentService lastService;
	
	Intent intent;

	public TCMEMVPaymentService() {
		super("TCMEMVPaymentService");
	}

	/**
	 * Sent as a normal broadcast limited to this package, unlike the local broadcasts used between
	 * the reader, the dialog and this service.
	 */
	Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION");
	private boolean forceReconnect = false;
	
	@Override
    protected void onHandleIntent(Intent workIntent) {
        // We expect a PaymentRequestDto Object
        
		lbmDest = LocalBroadcastManager.getInstance(this);
		// A request that got no card leaves its receivers registered; they go before this one's.
		if (lastService != null) lastService.unregisterReceivers();
		lastService = this;
		// All receivers are registered before the reader is contacted. The authorize and confirm
		// receivers both listen for the same EMVCONFIRMATION action.
		initErrorReceiver();
		initDialogReceiver();
		initPaymentReceiver();
		initAuthorizeOnlineReceiver();
		initConfirmReceiver();
		
       

		paymentRequest = new TCMPaymentEMVRequest((PaymentRequestDto) workIntent	.getSerializableExtra("mx.com.evvelor.cv.dto.PaymentRequestDto"));
	
		Log.d("TCMEMVPaymentService", "ORDERID: " +  paymentRequest.getOrderid());
		
		appId = workIntent.getStringExtra("APP_ID");
		
		// Global.btConnected is the shared reader-link flag; without a link there is nothing to
		// send the chip command to.
		if (! Global.btConnected) {
			
			connectBT();
			
		}
		else {
			
			cobraEMV(paymentRequest.getAmount());
			
		}
		
	}

	/**
	 * Opens the reader picker as a new task, which Android needs when a service starts an
	 * activity. It then tells the app by broadcast that the pinpad is not connected. The request
	 * ends here with its receivers removed, so the caller has to send it again.
	 */
	private void connectBT(){
		Intent nextIntent = new Intent(this, PickABT.class);
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(nextIntent);
		returnIntent.putExtra("BT_STATUS_RESPONSE", "PINPAD NO CONECTADA. POR FAVOR REINTENTE");
		returnIntent.setPackage(getPackageName());
		sendBroadcast(returnIntent);
		unregisterReceivers();
		stopSelf();
	}
	
	LocalBroadcastManager lbmDest;
	BroadcastReceiver errorReceiver;
	BroadcastReceiver dialogReceiver;
	

	/**
	 * Starts one chip attempt for importe. Example with maxIntentos 2: calls 1 and 2 send
	 * GetTerminalID to the reader. Call 3 raises intentos to 3, which is over 2, so the order goes
	 * to the swipe service and this service's receivers are released.
	 */
	private void cobraEMV(float importe) {
		intentos++;
		Log.d("TCMEMVPaymentService", "Se invoca al pago por chip - intento #"+intentos );
		if (intentos > maxIntentos){
			Log.d("TCMEMVPaymentService", "Se super\ufffd la cantidad de intentos posibles. Invoque m\ufffdtodo por swipe...");
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(this, TCMSwipePaymentService.class));
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The swipe request reuses the token, service, order id, concept, amount, currency,
			// CVV and period of the chip request.
			intent.putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto",	new TCMPaymentSwipeRequest(paymentRequest.getToken(), 
					null, 
					null, 
					paymentRequest.getService(),  
					null, 
					paymentRequest.getOrderid(),  
					paymentRequest.getConcept(),  
					paymentRequest.getAmount().floatValue(),  
					paymentRequest.getCurrency(),  
					paymentRequest.getCvv(),  
					paymentRequest.getPeriod(),  
					null, 
					null,  
					null,  
					null, 
					true));
			startService(intent);
			unregisterReceivers();	
		}
		else{
			// Each attempt starts from a fresh shared EMV object holding the amount; the later
			// AuthorizeOnline and Confirmation commands read the amount and terminal ID from it.
			Global.globalEMV = new EMV();
			Global.chooseState = 60;
			try{
			Global.globalEMV.setAmount(importe);
			}catch (NumberFormatException nfe)
			{
				Toast.makeText(this, "Invalid amount format!", Toast.LENGTH_SHORT).show();
			}
			String emvCommands = "Command=GetTerminalID";
			Global.emvState = 65;
				
			byte[] emv = emvCommands.getBytes();	
			try{
				// Framing or send errors are only logged, and the attempt count has already been
				// raised by then.
				byte[] frame = PocketPos.FramePack((byte) 0x45, emv, 0, emv.length);
				BlueToothService.sendSocketMsg(frame);	
			}catch(Exception e){
				Log.d("TCMEMVPaymentService", "An exception ocurred: " + e.getLocalizedMessage());
			}	
		}
	}


private void initPaymentReceiver(){
	broadcastReceiverPayment = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Global.insertedCard gates this handler, and EMVACTION broadcasts that arrive without
			// it are only logged. The flag is cleared before the payment call, so a repeat
			// broadcast does not start a second payment unless the flag is set again.
			if(Global.insertedCard) {

				myEMV = (EMV)intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.EMV");
				Log.d("TCMEMVPaymentService", "PAN received");
				
				Global.insertedCard = false;
				// The CVR value goes into the cvv field. Tags 5F34, 9F26 and 9F27, the full TLV
				// data, the cardholder name and track II fill the same static request that the
				// facade sends.
				paymentRequest.setCvv(myEMV.getCVR());
				paymentRequest.setTAG5F34(myEMV.getTag5F34());
				paymentRequest.setTAG9F26(myEMV.getTag9F26());
				paymentRequest.setTAG9F27(myEMV.getTag9F27());
				paymentRequest.setTAGSEMV(myEMV.getTLV());
				paymentRequest.setName(myEMV.getCardholderName());
				paymentRequest.setTrack2(myEMV.getTrackII());
				paymentRequest.setTicket(true);

				pagoEMV(paymentRequest);
				
				Log.d("TCMEMVPaymentService", "En cobraEMV -> OrderID: " + paymentRequest.getOrderid());
   		
			}else{ 
            	 Log.d("TCMEMVPaymentService", "Inserted card FALSE");
			}
		}
	};

	lbmDest.registerReceiver(broadcastReceiverPayment, new IntentFilter("mx.com.evvelor.blueadquira.EMVACTION"));

	Log.d("TCMEMVPaymentService", "Registered EMVACTION receiver");

}

	/**
	 * Sends the request through TCMRemoteFacade, and the outcome comes back through the listener
	 * below. The facade call uses the static paymentRequest; when called from the payment
	 * receiver, the argument is that same object.
	 */
	private void pagoEMV(TCMPaymentEMVRequest paymentEMVRequest)	{
	
		Log.d("TCMEMVPaymentService", "YENDO A FACADE " + paymentRequest.getOrderid() + " Importe: " + paymentRequest.getAmount());
		
		TCMRemoteFacade rf = new TCMRemoteFacade(new AbstractResponseListener() {
			
			@Override
			public void invocationError(IntentService service,	TCMResponse response) {
				
				// Even on error the reader is sent Confirmation. The status message is committed
				// before the broadcast so that a dialog opened in response can show it. A -100 error
				// carries a body that is not JSON: a timeout, a lost link or a bad reply.
				if (response.getStatus().getCode() != -100)
					paymentResponse = TCMContentResponse.jsonToPaymentEMVResponse(response.getResponse());
				
				// code is updated on the error path as well, so it holds the latest status
				// whatever the outcome.
				code = response.getStatus().getCode();
				
				// The error path sends the reader Confirmation, while the success path sends
				// AuthorizeOnline instead.
				confirmaEMV();
			
				Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION");
				returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMResponse", response);			
				returnIntent.setPackage(TCMEMVPaymentService.this.getPackageName());
				Log.d("TCMEMVPaymentService", "ERROR " + response.toString());
				
				// Written to the same preferences file and key that TCMDialogActivity reads and
				// deletes when it opens.
				SharedPreferences settings = getSharedPreferences("TCMErrorResponse", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("error", response.getStatus().getMessage().toString());
				editor.commit();
				
				sendBroadcast(returnIntent);
			}
			
			@Override
			public void invocationSuccessful(TCMResponse response) {
				Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION");
				
				// On success the body is parsed first, because its auth code and criptograma are
				// sent to the reader.
				paymentResponse = TCMContentResponse.jsonToPaymentEMVResponse(response.getResponse());
				
				code = response.getStatus().getCode();

				// Issuer script 1 is the response's criptograma. Script 2 is empty, so it is left
				// off, and the response code is fixed at "00".
				autorizaOnlineEMV(paymentResponse.getAuthCode(), paymentResponse.getCriptograma(), "", "00");
				
				returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse", paymentResponse);
				returnIntent.setPackage(TCMEMVPaymentService.this.getPackageName());
				Log.d("TCMEMVPaymentService", "OK " + response.toString());
				Log.d("RVC", "Cripto: " + paymentResponse.getCriptograma());
				sendBroadcast(returnIntent);

			}
		}, this);
		rf.execute(new TCMRequest[]{paymentRequest});
		
	}

	/**
	 * Builds a key=value command string joined by &, frames it and sends it over Bluetooth. The
	 * amount goes in cents as a float string: an amount of 12.5 gives 12.5*100 = 1250.0, so the
	 * command carries "AuthorizedAmount=1250.0". Null or empty issuer scripts are left out.
	 */
	private void autorizaOnlineEMV(String authCode, String issuerScript1, String issuerScript2, String responseCode) {
		
		String emvCommands = "Command=AuthorizeOnline" +
		"&AuthorizedAmount=" + String.valueOf(Global.globalEMV.getAmount()*100F) +
		"&AuthorizationCode=" + authCode +
		"&ResponseCode=" + responseCode +
		"&TerminalID=" + Global.globalEMV.getTerminalID();
		
		if (issuerScript1 != null && issuerScript1.length() > 0) emvCommands+="&IssuerScript1=" + issuerScript1;
		if (issuerScript2 != null && issuerScript2.length() > 0) emvCommands+="&IssuerScript2=" + issuerScript2;
		
		Global.emvState = 63;
			
		byte[] emv = emvCommands.getBytes();
		byte[] frame = PocketPos.FramePack((byte) 0x45, emv, 0, emv.length);
		BlueToothService.sendSocketMsg(frame);
		
	}
	
private void initAuthorizeOnlineReceiver() {
	broadcastReceiverAuthorize = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while Global.confirmedEMV is set. It clears the flag and starts a receipt
			// of voucher type "C-O-M-E-R-C-I-O" built from paymentResponse.
			if(Global.confirmedEMV) {
				EMV myEMV = (EMV)intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.EMV");
				Log.d("TCMEMVPaymentService", "Confirmation status " + (myEMV != null ? myEMV.getConfirmationStatus() : myEMV));
				Global.confirmedEMV = false;
				printReceipt("C-O-M-E-R-C-I-O");
				Log.d("TCMEMVPaymentService", "CODE " + code + " CODE FROM RESPONSE " + paymentResponse.getStatus().getCode());
			} else {
				Log.d("TCMEMVPaymentService", "Inserted card FALSE");
			}
			// Whatever the flag, this receiver ends the request by releasing all five receivers.
			unregisterReceivers();	
		}
	};
	// Listens for the same action as the confirm receiver, so one EMVCONFIRMATION broadcast
	// reaches both.
	lbmDest.registerReceiver(broadcastReceiverAuthorize, new IntentFilter("mx.com.evvelor.blueadquira.EMVCONFIRMATION"));
}

	/**
	 * Sends the Confirmation command with the terminal ID stored in the shared EMV object; it is
	 * used on the facade error path.
	 */
	private void confirmaEMV() {
		
		String emvCommands = "Command=Confirmation" +
				"&TerminalID=" + Global.globalEMV.getTerminalID();
		
		Log.i("emvCommands", emvCommands);
			
			Global.emvState = 64;
			
			byte[] emv = emvCommands.getBytes();
			byte[] frame = PocketPos.FramePack((byte) 0x45, emv, 0, emv.length);
			BlueToothService.sendSocketMsg(frame);
		}
	
	private void initConfirmReceiver(){
		broadcastReceiverConfirm = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Also gated on Global.confirmedEMV; if the flag has already been cleared, this
			// receiver only logs.
			if(Global.confirmedEMV) {

 				EMV myEMV = (EMV)intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.EMV");
				Log.d("TCMEMVPaymentService", "Xonfirmation status " + (myEMV != null ? myEMV.getConfirmationStatus() : myEMV));
				Global.confirmedEMV = false;
			}else{ 
            	 Log.d("TCMEMVPaymentService", "Inserted card FALSE 2");
			}
			unregisterReceivers();	
		}
	};

	lbmDest.registerReceiver(broadcastReceiverConfirm, new IntentFilter("mx.com.evvelor.blueadquira.EMVCONFIRMATION"));

	
	}

	public int getMaxIntentos() {
		return maxIntentos;
	}

	/**
	 * Changes the limit that cobraEMV checks; a new value takes effect at the next cobraEMV call.
	 */
	public void setMaxIntentos(int maxIntentos) {
		this.maxIntentos = maxIntentos;
	}
	
	/**
	 * Starts TCMPrintReceiptService with the raw response of the last payment, the voucher type
	 * and "EMV" as origin. paymentResponse must be non-null here, since its methods are called.
	 */
	private void printReceipt(String tipoVoucher){
			
			Intent intent = new Intent();
	        
            intent.setComponent(new ComponentName(this, TCMPrintReceiptService.class));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

			intent.putExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse", paymentResponse.getResponse());
			intent.putExtra("tipoVoucher", tipoVoucher);
			intent.putExtra("Origin", "EMV");
			Log.d("TCMEMVPaymentService", "Antes de imprimir!!! CODE: " +  paymentResponse.getStatus().getCode());
			startService(intent);
			
		}

	/**
	 * Set when an error dialog is opened and reset by the dialog's answer, so repeat reader errors
	 * do not open more dialogs.
	 */
	protected boolean bbErrorReceived = false;
	/**
	 * Last reader error code; it is static, and the dialog receiver reads it to decide whether OK
	 * retries.
	 */
	private static  String bbErrorCode;
	private static final int DIALOG_OK = 1;
	private static final int DIALOG_CANCEL = 2;
	private int dialogResponse;
	
	protected void initErrorReceiver(){
		
		errorReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				processBroadcastReceiver(intent);
			}
		};
		
		// Reader error reports arrive as local BBACTION broadcasts.
		lbmDest.registerReceiver(errorReceiver, new IntentFilter("mx.com.evvelor.blueadquira.BBACTION"));
		
		
		
	}
	
	protected void initDialogReceiver(){
		
		dialogReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("TCMEMVPaymentService", "En on receive de Dialog");
				// A result without TCM_DIALOG_RESULT counts as Cancel.
				dialogResponse = intent.getIntExtra("TCM_DIALOG_RESULT", DIALOG_CANCEL);
				bbErrorReceived = false;
				// On OK, every code except "201" starts a new chip attempt: "206" through the
				// second test and all others through the first. With "201", OK only clears the
				// flag.
				if (dialogResponse == DIALOG_OK){
					 if (! bbErrorCode.equals("201") && ! bbErrorCode.equals("206"))
						 cobraEMV(paymentRequest.getAmount());
					 if (bbErrorCode.equals("206"))
						 cobraEMV(paymentRequest.getAmount());
				}
				else{
					// On cancel every receiver is released, so no later card pays this order.
					Intent apierror_intent = new Intent("TCMDialogAction-Canceled");
					apierror_intent.putExtra("BT_STATUS_RESPONSE", "Cancelado");
					LocalBroadcastManager.getInstance(TCMEMVPaymentService.this).sendBroadcast(apierror_intent);
					stopSelf();
					unregisterReceivers();
				}
				
			}
		};
		
		lbmDest.registerReceiver(dialogReceiver,  new IntentFilter("mx.com.evvelor.cv.tcmpintents.DIALOG_RESULT_ACTION"));
		
		
	}

	protected void processBroadcastReceiver(Intent intent) {
	
		bbErrorCode = intent.getStringExtra("bbErrorCode");
		
		Log.e("TCMEMVPaymentService","ERROR FLAG " + bbErrorCode);

			// Codes "00", "99" and "41" open no dialog, and neither does any code while an earlier
			// dialog has not been answered.
			if (!bbErrorReceived && !bbErrorCode.equals("00") && !bbErrorCode.equals("99") && !bbErrorCode.equals("41")){
					
					bbErrorReceived = true;
	
					final Intent errorIntent = new Intent(TCMEMVPaymentService.this,TCMDialogActivity.class);
					errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The dialog text is the code followed by the reader's message. OK reads
					// Reintentar and Cancel reads Cancelar, and no input field is requested.
					errorIntent.putExtra("DIALOG_TEXT", bbErrorCode + " " + intent.getStringExtra("bbErrorMessage"));
					errorIntent.putExtra("OK_BUTTON_TEXT", "Reintentar");
					errorIntent.putExtra("CANCEL_BUTTON_TEXT", "Cancelar");
					
					startActivity(errorIntent);
						
					
	
			}

		}
	
	
	/**
	 * Removes all five receivers from the local broadcast manager. It runs on cancel, on either
	 * confirmation receiver, after the swipe hand-off, in connectBT, and at the start of the next
	 * request.
	 */
	public void unregisterReceivers(){
		lbmDest.unregisterReceiver(errorReceiver);
		lbmDest.unregisterReceiver(dialogReceiver);
		lbmDest.unregisterReceiver(broadcastReceiverConfirm);
		lbmDest.unregisterReceiver(broadcastReceiverPayment);
		lbmDest.unregisterReceiver(broadcastReceiverAuthorize);
	}
	
	public void Notify_API_error(){
		// Sends the "Cancelado" status on the EMV payment action as a broadcast limited to this
		// package.
		Intent notify_api = new Intent("mx.com.evvelor.cv.tcmpintents.EMV_PAYMENT_ACTION");
		notify_api.putExtra("BT_STATUS_RESPONSE", "Cancelado");
		notify_api.setPackage(getPackageName());
		sendBroadcast(notify_api);
	}
}
