/*
 * Prints a card-payment cancellation voucher on a Bluetooth printer, then offers a customer copy.
 * Each request's extras fill the service's fields, and imprimirTicket turns them into a logo frame
 * and a text frame that go out in one socket message. A customer-copy prompt appears on the
 * terminal display and in TCMDialogActivity. Printer error broadcasts with codes 19 or 40 open a
 * retry dialog. Dialog results come back by local broadcast and either reprint or unregister the
 * receivers. The voucher label, the customer-copy flag and the receivers are static, so they are
 * shared with receivers that run after onHandleIntent returns.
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.BADisplay;
import mx.com.evvelor.blueadquira.primitives.BAPrint;
import mx.com.evvelor.cv.helperobjects.TCMPrintExtra;

public class TCMPrintReceiptCancelService extends IntentService {
	private boolean forceReconnect = false;
	private String origin = "";
	Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.RECEIPT_PRINT_ACTION");
	private String appId;
	private static JsonObject jo;
	private String transaccionId="";
	private String fecha="";
	private String importe="";
	private String concepto="";
	private String aprobacion="";
	private String nombrePagador="";
	private String orden="";
	private String medioPago="";
	private String banco="";
	private String ultimosDigitos="";
	private String moneda="";
	/**
	 * Static so the dialog receiver can reprint with the same label, or switch it to the customer
	 * label, after the request has been handled.
	 */
	private static String tipoVoucher;
	private static boolean areReceiversRegistered = false;
	/**
	 * Reset on every request and set only when the customer copy is printed, so imprimirTicket
	 * asks for a copy at most once per voucher.
	 */
	private static boolean customerPrinted;
	private static LocalBroadcastManager lbmError;
    private static LocalBroadcastManager lbmDialog;
    private static BroadcastReceiver errorReceiver;
    private static BroadcastReceiver dialogReceiver;
	
	public TCMPrintReceiptCancelService() {
		super("TCMPrintReceiptService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		transaccionId=workIntent.getStringExtra("transaccionId");
		fecha=workIntent.getStringExtra("fecha");
		// A pattern of "#" with at least two fraction digits and a '.' separator gives, for
		// example, "150.5" -> "150.50" and "1234.567" -> "1234.57", with no grouping. A missing or
		// non-numeric importe makes parseDouble throw.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat("#", otherSymbols);
		df.setMinimumFractionDigits(2);
		importe = df.format(Double.parseDouble(workIntent.getStringExtra("importe")));
		concepto=workIntent.getStringExtra("concepto");
		aprobacion=workIntent.getStringExtra("aprobacion");
		nombrePagador = workIntent.getStringExtra("nombrePagador");
		orden=workIntent.getStringExtra("orden");
		medioPago=workIntent.getStringExtra("medioPago");
		banco=workIntent.getStringExtra("banco");
		ultimosDigitos=workIntent.getStringExtra("ultimosDigitos");
		moneda=workIntent.getStringExtra("moneda");
		if (workIntent.hasExtra("Origin")) origin=workIntent.getStringExtra("Origin");
		
		// Reset first, so a request without the extra prints an empty header line instead of the
		// previous request's label.
		tipoVoucher="";
		customerPrinted=false;
		if (workIntent.hasExtra("tipoVoucher")) tipoVoucher=workIntent.getStringExtra("tipoVoucher");

		// The flag is static and survives requests. An error receiver left by an earlier request
		// would reprint that request's receipt, so it is released and this one registers its own.
		if (areReceiversRegistered) unregisterReceivers();
		if (!areReceiversRegistered){
			// Listen for errors in the communication with the printer
			initErrorReceiver();
			areReceiversRegistered = true;
		}
		forceReconnect = workIntent.getBooleanExtra("FORCE_RECONNECT", false);
		
		try {
			// IOException can only come from writing the frames into the byte stream; it is logged
			// and the request ends.
			imprimirTicket(tipoVoucher);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void imprimirTicket(String tipoVoucher) throws IOException{	
		
		String printTxt;
		BAPrint myTicket = new BAPrint();
		// The logo is looked up by resource name in this app's package at run time, not through a
		// generated R constant.
		int resId = this.getResources().getIdentifier("bbva_bancomer_ticket","drawable", this.getPackageName());
		Bitmap myImage = BitmapFactory.decodeResource(getResources(), resId);
		
		myTicket.setPrinterLanguage(TCMPrintExtra.LANGUAGE_SPANISH);
		
		myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX);
        myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);

		// Each section of the voucher sets its font size and justification, sets its text with
		// setLineaImpresion and then calls createPrintCommand. The text accumulated in myTicket is
		// read back later with getCommand.
		printTxt = tipoVoucher + "\n\n";      
        printTxt += ("FECHA/HORA "+fecha+"\n\n");
		printTxt += (" \n");
		myTicket.setLineaImpresion(printTxt);
        myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
		myTicket.createPrintCommand();
		myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX); 
		printTxt = "CANCELACION\n";
		printTxt += ultimosDigitos+"\n";
		printTxt += "APROBACION: "+aprobacion+"\n";
		myTicket.setLineaImpresion(printTxt);
		myTicket.createPrintCommand();
		myTicket.setPrintJutification(TCMPrintExtra.Align_LEFT);
		myTicket.setCharPrintSize(TCMPrintExtra.FONT_48PX_HEIGHT);
		printTxt = "IMPORTE:         $"+ importe + " " + moneda + " ";
		myTicket.setLineaImpresion(printTxt);
		myTicket.createPrintCommand();
		myTicket.setCharPrintSize(TCMPrintExtra.FONT_24PX);
		printTxt = "\n\nREFERENCIA:"+transaccionId+"\n";
		printTxt = printTxt + "ORDEN:"+orden+"\n\n";
		myTicket.setLineaImpresion(printTxt);
		myTicket.createPrintCommand();
		myTicket.setPrintJutification(TCMPrintExtra.Align_CENTER);
		printTxt = "'USA SIEMPRE' TU TARJETA BANCOMER\n";
		printTxt+= "TE OFRECE LOS MEJORES BENEFICIOS\n\n\n";
		printTxt+= "FIRMA:___________________________\n";
		printTxt = printTxt + "               " + nombrePagador+"\n\n";
		printTxt+= "PAGARE NEGOCIABLE UNICAMENTE CON\n";
		printTxt+= "INSTITUCIONES DE CREDITO\n\n";
		// Blank lines after the legal text leave space at the end of the paper.
		printTxt+= "\n\n\n\n\n\n\n\n";
		myTicket.setLineaImpresion(printTxt);
		myTicket.createPrintCommand();
        
        // Pack image and text frames and send both in a single message
        byte[] sendimage = PocketPos.FramePack((byte) 68, myTicket.PrintImage(myImage), 0, myTicket.PrintImage(myImage).length);
        byte[] senddata = PocketPos.FramePack((byte) 68, myTicket.getCommand(), 0, myTicket.getCommand().length);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();     
        outputStream.write(sendimage);
        outputStream.write(senddata);
        BlueToothService.sendSocketMsg(outputStream.toByteArray());
        
        // When this call comes from the dialog receiver after the customer copy, customerPrinted
        // is already true, so no further prompt appears.
        if (!customerPrinted) requestPrintCustomer();
	}
	
	/**
	 * A missing key yields the four-letter string "null" rather than a null reference.
	 */
	private String getString(JsonObject joTicket, String key) {
	    JsonElement obj = joTicket.has(key)?joTicket.get(key):null;

	    return obj==null?"null":obj.getAsString();
	}
	
	private void requestPrintCustomer(){
		// Registered before the dialog starts so the result broadcast can be received. Each call
		// replaces the static dialogReceiver and drops the one it held.
		initDialogReceiver();
    	BADisplay msrMessage = new BADisplay();
    	msrMessage.setLine2("Imprimir");
    	msrMessage.setLine3("copia cliente?");
        BlueToothService.sendSocketMsg(msrMessage.createBADisplayCommand());
    	
    	synchronized(this){
        	Intent printCopy = new Intent(this, TCMDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	printCopy.putExtra("DIALOG_TEXT", "\ufffdImprimir copia cliente?");
        	printCopy.putExtra("OK_BUTTON_TEXT", "SI");
        	printCopy.putExtra("CANCEL_BUTTON_TEXT", "NO");
        	// Sequence 2 marks the customer-copy question. The error dialog uses 1, and the
        	// receiver tells the two apart by this number.
        	printCopy.putExtra("DIALOG_SEQ_NO", 2);
        	startActivity(printCopy);
        }
	}
	
    // Set while an error dialog is pending, so further errors are left to that dialog
    protected boolean bbErrorReceived = false;
	
	/**
	 * Result codes sent back by the dialog in TCM_DIALOG_RESULT.
	 */
	private static final int DIALOG_OK = 1;
    private static final int DIALOG_CANCEL = 2;
	private int dialogResponse;
	
    /**
     * Replaces the static errorReceiver and lbmError, so unregisterReceivers only reaches the most
     * recent error receiver.
     */
    protected void initErrorReceiver(){
    	lbmError = LocalBroadcastManager.getInstance(this);
    	errorReceiver = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	        processBroadcastReceiver(intent);
    	    }
    	};
    	lbmError.registerReceiver(errorReceiver, new IntentFilter("mx.com.evvelor.blueadquira.BBACTION"));
    }
	
	/**
	 * Drops the previous dialog receiver before a new one is created. This keeps one answer from
	 * being handled by several receivers.
	 */
	protected void initDialogReceiver(){
		lbmDialog = LocalBroadcastManager.getInstance(this);
		lbmDialog.unregisterReceiver(dialogReceiver);
    	dialogReceiver = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	    	int seqNo = intent.getIntExtra("DIALOG_SEQ_NO", 0);
    	    	Log.d("TCMPrinteReceiptService", "Dialog SEQ_NO:"+seqNo);
    	    	// A broadcast without a result counts as a cancel.
    	    	dialogResponse = intent.getIntExtra("TCM_DIALOG_RESULT", DIALOG_CANCEL);
    	    	// Cleared on any answer, so a later printer error can open a new error dialog.
    	    	bbErrorReceived=false;
    	    	if (dialogResponse == DIALOG_OK){
	    	    	// A retry from the error dialog reprints the same voucher; only sequence 2
	    	    	// prints the customer copy and marks it as printed.
	    	    	if (seqNo == 2) {
	    	    		// Only the customer copy changes the label. The reprint in the next step
	    	    		// uses the current static value, which a retry after an error leaves
	    	    		// unchanged.
	    	    		tipoVoucher = "C-L-I-E-N-T-E";
	    	    		customerPrinted = true;
	    	    	}
	    	    	try {
						imprimirTicket(tipoVoucher);
					} catch (IOException e) {
						e.printStackTrace();
					}
	    	    	//FINALIZAMOS TODO
					unregisterReceivers();
    	    		lbmDialog.unregisterReceiver(this);
    	    	 }
    	    	else {
    	    		// A declined dialog, error retry or customer copy, ends the session and drops
    	    		// both receivers.
    	    		unregisterReceivers();
    	    		if (seqNo != 2) lbmDialog.unregisterReceiver(this);
    	    	}
				lbmDialog.unregisterReceiver(this);
    	    }
		};	
		lbmDialog.registerReceiver(dialogReceiver, 
		      	  new IntentFilter("mx.com.evvelor.cv.tcmpintents.DIALOG_RESULT_ACTION"));
	}
	
	/**
	 * Only codes "19" and "40" reach the user, and only while no error dialog is pending. For
	 * example, code "40" with message "X" shows the text "40 X" with Reintentar and Cancelar
	 * buttons. All other codes are ignored.
	 */
	protected void processBroadcastReceiver(Intent intent) {
    	String bbErrorCode = intent.getStringExtra("bbErrorCode");
    	if (!bbErrorReceived) { //If error was already received, let dialog manage it
	    	if (bbErrorCode.equals("19") || bbErrorCode.equals("40")) { //Errors that we want to notify the user
	    		bbErrorReceived=true;
	    		// The dialog receiver is registered before the activity starts so the Reintentar
	    		// or Cancelar answer is not missed.
	    		initDialogReceiver();
	    		synchronized(this){
		    		Intent errorIntent = new Intent(this, TCMDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		errorIntent.putExtra("DIALOG_TEXT", bbErrorCode+" "+intent.getStringExtra("bbErrorMessage"));
		    		errorIntent.putExtra("OK_BUTTON_TEXT", "Reintentar");
		    		errorIntent.putExtra("CANCEL_BUTTON_TEXT", "Cancelar");
		    		errorIntent.putExtra("DIALOG_SEQ_NO", 1);
		    		startActivity(errorIntent);
	    		}
	    	}
    	}
    }
	
	/**
	 * Releases only the error receiver and clears the static flag. The dialog receiver is removed
	 * separately through lbmDialog.
	 */
	public void unregisterReceivers(){
		lbmError.unregisterReceiver(errorReceiver);
		areReceiversRegistered = false;
	}

}
