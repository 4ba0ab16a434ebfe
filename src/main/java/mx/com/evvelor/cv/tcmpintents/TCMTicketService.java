/*
 * Requests a ticket from the TCM remote service and reports it through a TICKET_ACTION broadcast.
 * onHandleIntent wraps the TicketRequestDto in a TCMTicketRequest and runs TCMRemoteFacadeTicket,
 * whose listener treats any status other than 0 as an error. On success the parsed ticket is sent
 * to TCMPrintTicketService as a merchant voucher and then broadcast; on error the whole
 * TCMResponse is broadcast.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.primitives.BADisplay;
import mx.com.evvelor.cv.dto.TicketRequestDto;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperobjects.TCMTicketRequest;
import mx.com.evvelor.cv.helperobjects.TCMTicketResponse;
import mx.com.evvelor.cv.helperservices.AbstractResponseListener;
import mx.com.evvelor.cv.helperservices.TCMContentResponse;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacadeTicket;

public class TCMTicketService extends IntentService{
	
	/**
	 * Static, so each new request replaces the values seen by any listener still pending.
	 */
	private static TCMTicketRequest ticketRequest = null;
	private static TCMTicketResponse ticketResponse = null;
	
	public TCMTicketService() {
		super("TCMTicketService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		
		ticketRequest = new TCMTicketRequest( 
				(TicketRequestDto) workIntent.getSerializableExtra("mx.com.evvelor.cv.dto.TicketRequestDto") );
				
		TCMRemoteFacadeTicket rf = new TCMRemoteFacadeTicket( new AbstractResponseListener() {
			
			@Override
			public void invocationError(IntentService service, TCMResponse response) {
					// A -100 error carries a body that is not JSON: a timeout, a lost link or a bad reply.
					if (response.getStatus().getCode() != -100)
						ticketResponse = TCMContentResponse.jsonToTicket2Response(response.getResponse());				
					// The error broadcast carries the whole TCMResponse; the parsed ticket, when
					// there is one, is kept only in ticketResponse.
					Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.TICKET_ACTION");			
					returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMResponse", response);
					Log.d("TCMTicketService", "ERROR " + response.toString() );
					sendBroadcast(returnIntent);
			}
			
			@Override
			public void invocationSuccessful(TCMResponse response) {
					Log.d("RVC-MK:", "OK " + response.toString() );
					// A reply that arrives but carries a nonzero status, for example 5, goes down
					// the error path and broadcasts the TCMResponse rather than a ticket.
					if (response.getStatus().getCode() != 0) {
						invocationError(TCMTicketService.this, response);
						return;
					}
					
					Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.TICKET_ACTION");

					ticketResponse = TCMContentResponse.jsonToTicket2Response(response.getResponse());
					// The ticket goes under the TCMPaymentEMVResponse key, so receivers of
					// TICKET_ACTION read it by that name.
					returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse", ticketResponse);				
					// Printing starts before the broadcast is sent.
					printReceipt( ticketResponse);
					sendBroadcast(returnIntent);					
			}
		}, this );
		rf.execute( ticketRequest );
	}
	
	private void printReceipt(TCMTicketResponse ticketResponse) {
		
		Intent printIntent = new Intent();		
		printIntent.setComponent( new ComponentName( this, TCMPrintTicketService.class ));				
		printIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		printIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse", ticketResponse);

		// Always the merchant voucher, marked with origin EMV.
		printIntent.putExtra("tipoVoucher", "C-O-M-E-R-C-I-O");
		printIntent.putExtra("Origin", "EMV");		

		Log.d("TCMTicketService", 
				 "Antes de imprimir!!! CODE: " + ticketResponse.getStatus().getCode());		
		startService(printIntent);		
	}
	
	/**
	 * Asks on the pinpad and in a TCMDialogActivity whether to print a customer copy, with SI and
	 * NO buttons and sequence number 2.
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
