/*
 * Prints a payment voucher on the pinpad printer from a TCMTicketResponse extra, then offers a
 * customer copy. onHandleIntent first resets the static voucher state and registers a fresh error
 * receiver. Without a connection, or when a reconnect is forced, it opens the device picker;
 * otherwise it calls imprimirTicket. imprimirTicket builds a logo and a series of text blocks
 * through one BAPrint and sends them as a single socket message. Until the copy is confirmed, it
 * then asks on both the pinpad display and a dialog activity whether to print one. One dialog
 * receiver handles both that question (sequence 2) and the retry dialog raised for errors "19" or
 * "40" (sequence 1). OK reprints, and any other answer releases the error receiver.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.PickABT;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.BADisplay;
import mx.com.evvelor.blueadquira.primitives.BAPrint;
import mx.com.evvelor.cv.helperobjects.TCMPrintExtra;
import mx.com.evvelor.cv.helperobjects.TCMTicketResponse;

public class TCMPrintTicketService extends IntentService {
	
	public TCMPrintTicketService() {
	      super("TCMPrintReceiptService");
	}
	
	private boolean forceReconnect = false;
	/**
	 * Selects the layout. "OTHER" prints the swiped-card voucher; any other value prints the
	 * standard one, and "EMV" adds AID and ARQC lines to it.
	 */
	private String origin = "";

	/**
	 * Status broadcast that connectBT sends to listeners of RECEIPT_PRINT_ACTION when there is no
	 * connection.
	 */
	Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.RECEIPT_PRINT_ACTION");
	private String appId;
	private static JsonObject jo;
	/**
	 * Heading printed at the top of the voucher. It is reset for each request and replaced with
	 * the customer label once the copy is confirmed.
	 */
	private static String tipoVoucher;
	private static boolean areReceiversRegistered = false;
	/**
	 * Cleared for each request and set when the copy is confirmed. So the copy prompt follows the
	 * first print and any retry of it, but not the copy itself.
	 */
	private static boolean customerPrinted;
	public static final String MY_PREFS_NAME = "SavedTicket";
	private TCMTicketResponse ticket;
	
	@Override
    protected void onHandleIntent(Intent workIntent) {
		
		appId = workIntent.getStringExtra("APP_ID");
		
		if(workIntent.hasExtra("Origin")){
			
			origin = workIntent.getStringExtra("Origin");
		}
		
		// These are static, so without this reset they would carry a previous request's heading
		// and copy state into this one.
		tipoVoucher = "";
		customerPrinted = false;
    	jo = null;
    	
    	ticket = (TCMTicketResponse)workIntent.getSerializableExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse");
 		
 		if(workIntent.hasExtra("tipoVoucher")){
    		
    		tipoVoucher = workIntent.getStringExtra("tipoVoucher");
    	}
    	
    	Log.d("TCMPrintReceiptService", "areReceiversRegistered:"+areReceiversRegistered);
    	
		// An error receiver left by an earlier request would reprint that request's ticket, so it
		// is released and this request registers its own.
		if(areReceiversRegistered){
			
			unregisterReceivers();
		}
		
		if(!areReceiversRegistered){
			
			initErrorReceiver();
			
			areReceiversRegistered = true;
		}
		
		forceReconnect = workIntent.getBooleanExtra("FORCE_RECONNECT", false);
		
		// Without a pinpad, or when a reconnect is asked for, the picker opens instead of printing.
		if(!Global.btConnected || forceReconnect){
			
			connectBT();
			return;
		}
		
			try {
				// The first print uses this request's heading. An IOException while joining the
				// frames is only logged.
				imprimirTicket(jo, tipoVoucher);
			} catch (IOException e) {
	
				e.printStackTrace();
			}
    }
	
	private void connectBT(){
		Intent nextIntent = new Intent(this, PickABT.class);
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(nextIntent);
		
		returnIntent.putExtra("BT_STATUS_RESPONSE", "PINPAD NO CONECTADA. POR FAVOR REINTENTE");
		sendBroadcast(returnIntent);
		
		unregisterReceivers();
	}
	
	/**
	 * Each block is set up with setters and then added by createPrintCommand to the command that
	 * getCommand returns at the end. A size, justification or text setter therefore only affects
	 * blocks added after it. For example, FONT_24PX set just before the emisor line applies to
	 * that line alone, because FONT_48PX_WIDTH replaces it before the next block.
	 */
	private void imprimirTicket(final JsonObject jo, String tipoVoucher) throws IOException {
		Integer status=0;
				
				BAPrint myTicket = new BAPrint();
				
				// The logo is looked up by resource name at run time. It is sent ahead of the text
				// in the final message.
				int resId = getResources().getIdentifier("bbva_bancomer_ticket", "drawable",getPackageName());
				Bitmap myImage = BitmapFactory.decodeResource(getResources(), resId);
				
		if(status == 0){
				
				myTicket.setPrinterLanguage(TCMPrintExtra.LANGUAGE_SPANISH);
				myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX); 
				myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);// horizontal centrado
				
				
				String printText = "";
				printText += tipoVoucher+"\n\n";
				
				if(!origin.equals("OTHER") ){
					printText +=  ticket.getComercio();
					
					// Dashes in the address become line breaks, so "CALLE 1-CENTRO" prints as two
					// lines.
					printText +=  "\n"+ticket.getDireccion().replaceAll("-", "\n")+"\n\n";
				
					printText +=  "AFILIACION: "+ ticket.getAfiliacion()+"  "+ ticket.getSerie() +"\n";

					printText += "FECHA "+ ticket.getFechaTransaccion()+"     HORA "+ ticket.getHoraTransaccion()+"\n";
					
				   myTicket.setLineaImpresion(printText);	
				   
				   // Each size change sits just before the createPrintCommand it applies to, and
				   // is restored right after. Later blocks therefore start from FONT_48PX again.
				   myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX); 
				   myTicket.createPrintCommand();
				   myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
				   
				   printText = ticket.getTipoOperacion();
				   
				   String tarjeta;
				   String aid;
				   
				   // The masked card number and AID come from the global EMV data when it exists.
				   // If it is absent, the ticket's card value and "-" are used, and the same
				   // fallback applies if reading the EMV data throws.
				   try{
					 tarjeta = Global.globalEMV != null ? Global.globalEMV.getMaskedPan() : ticket.getTarjeta(); 
					 aid = Global.globalEMV != null ? Global.globalEMV.getAID() : "-";
				   }catch(Exception ex){
					   
					   tarjeta = ticket.getTarjeta();
					   aid = "-";
				   }
				   
				   myTicket.setLineaImpresion(printText+"\n "
						   +tarjeta+" ") ;
				   
				   myTicket.createPrintCommand();
				   
				   myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
				   myTicket.setLineaImpresion(ticket.getEmisor());							
				   myTicket.createPrintCommand();
				   
				   myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_WIDTH);
				   myTicket.setLineaImpresion(ticket.getTipoPago());
				   myTicket.createPrintCommand();
				   
				   	myTicket.setPrintJutification(TCMPrintExtra.Align_LEFT);// izquierda
					myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_HEIGHT);
					
					myTicket.setLineaImpresion("IMPORTE:        $"+ ticket.getMonto()+" "+ticket.getMoneda()+" ");
					
					myTicket.createPrintCommand();
					
					myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
					
					myTicket.setLineaImpresion("APROBACION: "+  ticket.getAutorizacion()+" ");
					
					myTicket.createPrintCommand();
					
					myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
					
					String folio = ticket.getSerie();
					
					// Only origin "EMV" adds the AID line and an ARQC label; other layouts print
					// FOLIO and REF alone.
					if(origin.equals("EMV")){
						
						myTicket.setLineaImpresion("FOLIO:"+folio+"\n"+
								   						"REF:"+ticket.getReferencia()+"\n"+
								   						"AID: "+aid+"\n" +
								   						"ARQC: "+ "\n");
					}else{
						
						myTicket.setLineaImpresion("FOLIO:"+folio+"\n"+
								   						"REF:"+ticket.getReferencia()+"\n");
					}
					
					myTicket.createPrintCommand();
					
					myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);
				
				printText = "'USA SIEMPRE' TU TARJETA BANCOMER\n";
				printText += "TE OFRECE LOS MEJORES BENEFICIOS\n\n\n";
				
				
				
				// A missing holder name, or the literal text "null", prints as "TITULAR".
				String titular_str = ticket.getTitular();
				
				if(titular_str == null || titular_str.equals("null")){
					
					titular_str = "TITULAR";
				}
				
				// Signature and holder lines are printed only when getFirma() is non-null;
				// otherwise that space is left out.
				if(ticket.getFirma() != null){
					
					printText += ticket.getFirma()+"\n";
					
					printText += "    "+titular_str+"\n\n";
				}
				
				printText += "PAGARE NEGOCIABLE UNICAMENTE CON\nINSTITUCIONES DE CREDITO\n\n";
				printText += "\nv1.5\n\n\n\n\n\n\n";
			    
				myTicket.setLineaImpresion(printText);
				}else{
					// printText still holds the heading here, so the date line follows it in the
					// same 24px block.
					printText += "FECHA/HORA "+ ticket.getFechaTransaccion()+"\n\n";
					
					printText += "TARJETA DESLIZADA";
					
				   myTicket.setLineaImpresion(printText);
				   
				   myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX); 
				   myTicket.createPrintCommand();
				   myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
				   
				   // Only the ticket's card value is printed, after three fixed masked groups.
				   printText = "**** **** **** "+ticket.getTarjeta()+"\n";
				   printText += "APROBACION: "+ ticket.getAutorizacion()+" "+"\n";
				   
				   myTicket.setLineaImpresion(printText);
				   myTicket.createPrintCommand();
				   
				   	myTicket.setPrintJutification(TCMPrintExtra.Align_LEFT);// izquierda
					myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_HEIGHT);
					
					myTicket.setLineaImpresion("IMPORTE:         $"+ ticket.getMonto()+" "+"M.N");
					
					myTicket.createPrintCommand();
					
					myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
					
					myTicket.setLineaImpresion("REFERENCIA:"+ticket.getReferencia());
					
					myTicket.createPrintCommand();
					
					myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);
				
				printText = "'USA SIEMPRE' TU TARJETA BANCOMER\n";
				printText += "TE OFRECE LOS MEJORES BENEFICIOS\n\n\n";
				printText += "FIRMA:___________________________\n";
				printText += "               TITULAR\n\n";
				printText += "PAGARE NEGOCIABLE UNICAMENTE CON\nINSTITUCIONES DE CREDITO\n\n";
				printText += "\nv1.5\n\n\n\n\n\n\n";
			    
				myTicket.setLineaImpresion(printText);
				}
				
				// Adds the closing block that either layout left in the print line.
				myTicket.createPrintCommand();
				
				// PrintImage runs twice, once for the bytes and once for their length. The logo
				// frame is written before the text frame, so both go out in one socket message
				// with the logo first.
				byte[] sendimage = PocketPos.FramePack((byte)0x44, myTicket.PrintImage(myImage) , 0,myTicket.PrintImage(myImage).length);
				byte[] senddata = PocketPos.FramePack((byte)0x44, myTicket.getCommand() ,0,myTicket.getCommand().length);

				//Trama de Enviar Datos al BT
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
				outputStream.write( sendimage );
				outputStream.write( senddata );
				
				BlueToothService.sendSocketMsg(outputStream.toByteArray());

				// After the copy itself, customerPrinted is true, so the print ends here without
				// another prompt.
				if(!customerPrinted){
				
					requestPrintCustomer();
				}
	  	
		}
	}
	
	/**
	 * Returns the literal text "null", not a null reference, when the key is absent.
	 */
	private String getString(JsonObject joTicket, String string){
		
		JsonElement obj = null;
		if(joTicket.has(string))
			 obj = joTicket.get(string);
		
		return obj == null ? "null" : obj.getAsString();
		
	}
	
	/**
	 * The dialog receiver is registered before the prompt appears, so the answer is not missed.
	 * The same question is also shown on the pinpad display. Sequence number 2 tells the receiver
	 * that the answer concerns the customer copy.
	 */
	private void requestPrintCustomer(){
		
		initDialogReceiver();
		
		BADisplay msrMessage = new BADisplay();
		msrMessage.setLine2("Imprimir");
		msrMessage.setLine3("copia cliente?");

		BlueToothService.sendSocketMsg(msrMessage.createBADisplayCommand());
		
		synchronized (TCMPrintTicketService.this) {

			Intent printCopy = new Intent(this, TCMDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			printCopy.putExtra("DIALOG_TEXT", "\ufffdImprimir copia cliente?");
			printCopy.putExtra("OK_BUTTON_TEXT", "SI");
			printCopy.putExtra("CANCEL_BUTTON_TEXT", "NO");
			printCopy.putExtra("DIALOG_SEQ_NO", 2);
			startActivity(printCopy);

		}
	}
	
	
	/**
	 * Set while a retry dialog is open, so further error broadcasts do not open more dialogs. Any
	 * dialog answer clears it.
	 */
	protected boolean bbErrorReceived = false;
	private static final int DIALOG_OK = 1;
	private static final int DIALOG_CANCEL = 2;
	private static LocalBroadcastManager lbmError;
	private static LocalBroadcastManager lbmDialog;
	private static BroadcastReceiver errorReceiver;
	private static BroadcastReceiver dialogReceiver;
	
	protected void initErrorReceiver(){
		
		lbmError= LocalBroadcastManager.getInstance(this);
		errorReceiver = new BroadcastReceiver() {
		      @Override
		      public void onReceive(Context context, Intent intent) {
		    	  
		    	  processBroadcastReceiver(intent);
		      }
		};
		
		lbmError.registerReceiver(errorReceiver, new IntentFilter("mx.com.evvelor.blueadquira.BBACTION"));
	}
	
	protected void initDialogReceiver(){
		
		lbmDialog = LocalBroadcastManager.getInstance(this);
		
		// Only one dialog receiver is live, so one answer is handled once.
		lbmDialog.unregisterReceiver(dialogReceiver);
		
		dialogReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// 1 marks the error retry and 2 the copy question. A missing number reads as 0,
				// which is handled like a retry: OK reprints the same heading.
				int seqNo = intent.getIntExtra("DIALOG_SEQ_NO", 0);
				
				Log.d("TCMPrinteReceiptService", "Dialog SEQ_NO:"+seqNo);
				
				// A result without TCM_DIALOG_RESULT counts as cancel.
				dialogResponse = intent.getIntExtra("TCM_DIALOG_RESULT", DIALOG_CANCEL); 
						
				bbErrorReceived = false;
				
				// A retry reprints the same voucher; only the customer copy is labelled as such.
				if(dialogResponse == DIALOG_OK){
					
					if(seqNo == 2){//Es peticion de impresion de cliente
					
						tipoVoucher = "C-L-I-E-N-T-E";
						
						customerPrinted = true;
					}
					
					try {
				    	imprimirTicket(jo, tipoVoucher);
				    } catch (IOException e) {
		
				    	e.printStackTrace();
				    }
					
					// After a reprint the error receiver is released, so errors during the reprint
					// no longer raise a retry dialog.
					unregisterReceivers();
					
					// this is the receiver now running. A new receiver registered by
					// requestPrintCustomer during the reprint stays live to take the copy answer.
					lbmDialog.unregisterReceiver(this);
				}else{
					
					// Declining the copy or the retry ends the print and releases the error receiver.
					unregisterReceivers();
					
					if(seqNo != 2){
					
						lbmDialog.unregisterReceiver(this);
					}
				}
				
				lbmDialog.unregisterReceiver(this);
			}
		};
		
		lbmDialog.registerReceiver(dialogReceiver,
				new IntentFilter("mx.com.evvelor.cv.tcmpintents.DIALOG_RESULT_ACTION"));
	}
	
	protected void processBroadcastReceiver(Intent intent) {
		
		final String bbErrorCode = intent.getStringExtra("bbErrorCode");
		
		if(bbErrorReceived) return;
		
		// Codes "19" and "40" open the retry dialog; all other codes are ignored.
		if(bbErrorCode.equals("19")|| bbErrorCode.equals("40"))
		{
			bbErrorReceived = true;
			
			// Replaces any pending copy-question receiver, so the retry answer is the one handled.
			initDialogReceiver();
			
			synchronized (TCMPrintTicketService.this) {
					
					Intent errorIntent = new Intent(this, TCMDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					errorIntent.putExtra("DIALOG_TEXT", bbErrorCode+" "+intent.getStringExtra("bbErrorMessage"));
					errorIntent.putExtra("OK_BUTTON_TEXT", "Reintentar");
					errorIntent.putExtra("CANCEL_BUTTON_TEXT", "Cancelar");
					
					//Tipo de error sequencial 1
					errorIntent.putExtra("DIALOG_SEQ_NO", 1);
					
					startActivity(errorIntent);
			}
		}
	}
	
	/**
	 * Only the error receiver is removed, because dialog receivers remove themselves.
	 * initErrorReceiver must have run first, so that lbmError is set.
	 */
	public void unregisterReceivers(){
		
		lbmError.unregisterReceiver(errorReceiver);
		
		areReceiversRegistered = false;
	}
	
	 /**
	  * Last answer seen by the dialog receiver. It is written and read only inside that receiver.
	  */
	 private int dialogResponse;
}
