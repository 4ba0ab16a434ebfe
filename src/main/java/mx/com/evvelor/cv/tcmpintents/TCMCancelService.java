/*
 * Runs a cancel request. The cancel and search requests are both built from the same
 * CancelRequestDto extra. The cancel goes through TCMRemoteFacade: on success it broadcasts
 * CANCEL_ACTION with the parsed TCMCancelResponse and then runs the search through
 * TCMRemoteFacadePrint; on failure it broadcasts the raw TCMResponse and stops there. Either
 * search callback parses the result and starts TCMPrintReceiptCancelService with the receipt
 * fields as string extras.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.primitives.BADisplay;
import mx.com.evvelor.cv.dto.CancelRequestDto;
import mx.com.evvelor.cv.helperobjects.TCMCancelRequest;
import mx.com.evvelor.cv.helperobjects.TCMCancelResponse;
import mx.com.evvelor.cv.helperobjects.TCMRequest;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperobjects.TCMSearchTransactionRequest;
import mx.com.evvelor.cv.helperobjects.TCMSearchTransactionResponse;
import mx.com.evvelor.cv.helperservices.AbstractResponseListener;
import mx.com.evvelor.cv.helperservices.TCMContentResponse;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacade;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacadePrint;

public class TCMCancelService extends IntentService {

	/**
	 * The responses are shared by every invocation; each callback sets one and reads it at once. The
	 * requests and the search facade belong to each onHandleIntent, so a second cancel sent before
	 * the first is answered keeps its own.
	 */
	private static TCMCancelResponse cancelResponse;
	private static TCMSearchTransactionResponse searchTransactionResponse;
	
	
	public TCMCancelService() {
		// The name is passed to IntentService for its worker thread.
		super("TCMCancelService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		final TCMSearchTransactionRequest searchTransactionRequest = new TCMSearchTransactionRequest((CancelRequestDto)workIntent.getSerializableExtra(CancelRequestDto.class.getName()));
		final TCMCancelRequest cancelRequest = new TCMCancelRequest((CancelRequestDto)workIntent.getSerializableExtra(CancelRequestDto.class.getName()));
		// Each request has its own search, made before cancelFacade because its success callback
		// runs it.
		final TCMRemoteFacadePrint searchFacade = new TCMRemoteFacadePrint(new AbstractResponseListener() {
			
			@Override
			public void invocationSuccessful(TCMResponse response) {	
				Log.d("RVC","ENTRE en SUCCESSFULL");
				// The search body is parsed the same way on success and on error, so a receipt
				// print is attempted either way.
				searchTransactionResponse = TCMContentResponse.jsonToSearchTransactionResponse(response.getResponse());
				printReceipt(searchTransactionResponse, cancelRequest);
			}
			
			@Override
			public void invocationError(IntentService service, TCMResponse response) {	
				Log.d("RVC","ENTRE en FAIL");
				searchTransactionResponse = TCMContentResponse.jsonToSearchTransactionResponse(response.getResponse());
				printReceipt(searchTransactionResponse, cancelRequest);
			}
		}, this);
			final TCMRemoteFacade cancelFacade = new TCMRemoteFacade(new AbstractResponseListener() {
			
			@Override
			public void invocationError(IntentService service, TCMResponse response) {
				// Both cancel callbacks broadcast the same action but under different extra keys,
				// so receivers must check for either key.
				Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.CANCEL_ACTION");
				// A -100 error carries a body that is not JSON: a timeout, a lost link or a bad reply.
				if (response.getStatus().getCode() != -100)
					cancelResponse = TCMContentResponse.jsonToCancelResponse(response.getResponse());
				// The error broadcast carries the whole TCMResponse keyed by that class's name,
				// even when its body was not parsed.
				returnIntent.putExtra(TCMResponse.class.getName(), response);
				Log.d("TCMCancelService", new StringBuilder("ERROR ").append(response.toString()) .toString());
				sendBroadcast(returnIntent);
			}
			
			@Override
			public void invocationSuccessful(TCMResponse response) {
				Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.CANCEL_ACTION");
				cancelResponse = TCMContentResponse.jsonToCancelResponse(response.getResponse());
				// The key written out here is TCMCancelResponse's fully qualified class name.
				returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMCancelResponse", cancelResponse);
				Log.d("TCMCancelService", new StringBuilder("OK ").append(response.toString()) .toString());
				sendBroadcast(returnIntent);
				Log.d("RVC","ESTOY POR EJECUTAR PRINT");
				// The search runs only after a successful cancel, and only after the result has
				// been broadcast.
				searchFacade.execute(new TCMRequest[]{searchTransactionRequest});
			}
		}, this);
		
		
		// Starts the chain; all further work happens in the facade callbacks.
		cancelFacade.execute(new TCMRequest[]{cancelRequest});
	}
	
	/**
	 * Every field goes through String.valueOf, so a null field from the search is sent as the text
	 * "null".
	 */
	private void printReceipt(TCMSearchTransactionResponse searchTransactionResponse, TCMCancelRequest cancelRequest) {	
		// Hours, minutes and seconds are unpadded, so 9:05:07 prints as "9:5:7", with two spaces
		// between the date and the time.
		SimpleDateFormat dayFormat=new SimpleDateFormat("EEEE d 'de' MMMM 'de' yyyy  H:m:s", new Locale("es", "MX"));
		Intent printIntent = new Intent();
		// An explicit component targets the receipt service in this package directly.
		printIntent.setComponent(new ComponentName(this, TCMPrintReceiptCancelService.class));	
		printIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		printIntent.putExtra("Origin", "CANCEL");
		printIntent.putExtra("transaccionId", String.valueOf(searchTransactionResponse.getTransactions().getTransaccionId()));
		printIntent.putExtra("fecha", dayFormat.format(Calendar.getInstance().getTime()));
		// Amounts below 1.0, and a request without an amount, fall back to the importe found
		// by the search. Otherwise the requested amount is printed.
		if (cancelRequest.getAmount() == null || cancelRequest.getAmount() < 1.0f) {
			printIntent.putExtra("importe", String.valueOf(searchTransactionResponse.getTransactions().getImporte()));
		}else{
			printIntent.putExtra("importe", String.valueOf(cancelRequest.getAmount()));
		}
		printIntent.putExtra("concepto", String.valueOf(searchTransactionResponse.getTransactions().getConcepto()));
		printIntent.putExtra("aprobacion", String.valueOf(searchTransactionResponse.getTransactions().getAprobacion()));
		printIntent.putExtra("nombrePagador", String.valueOf(searchTransactionResponse.getTransactions().getNombrePagador()));
		printIntent.putExtra("orden", String.valueOf(searchTransactionResponse.getTransactions().getOrden()));
		printIntent.putExtra("medioPago", String.valueOf(searchTransactionResponse.getTransactions().getMediodePago()));
		printIntent.putExtra("banco", String.valueOf(searchTransactionResponse.getTransactions().getBanco()));
		printIntent.putExtra("ultimosDigitos", String.valueOf(searchTransactionResponse.getTransactions().getUltimosDigitos()));
		printIntent.putExtra("moneda", String.valueOf(searchTransactionResponse.getTransactions().getMoneda()));
		startService(printIntent);
	}
	
	/**
	 * Shows a two-line prompt on the pinpad display, then opens TCMDialogActivity in a new task
	 * with SI/NO buttons and sequence number 2.
	 */
	private void requestPrintCustomer() {
		BADisplay msrMessage = new BADisplay();
		msrMessage.setLine1("Imprimir");
		msrMessage.setLine2("copia cliente?");
		byte[] displayCommand = msrMessage.createBADisplayCommand();
		BlueToothService.sendSocketMsg(displayCommand);
			
		synchronized(this) {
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
