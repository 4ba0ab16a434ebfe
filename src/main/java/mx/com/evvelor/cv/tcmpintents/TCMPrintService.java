/*
 * Sends one or more text or image jobs, passed as an intent extra, to the printer over the
 * Bluetooth pinpad link. onHandleIntent registers a local error receiver if none is registered. It
 * then opens the device picker when there is no connection, or when a reconnect is forced, in
 * which case BlueToothService is stopped first. Otherwise it turns the extra into a TCMPrintExtra
 * array and prints each job. The jobs are kept in a static array so that a retry from the error
 * dialog can send them again. When error "19" arrives, a dialog activity is shown; its answer
 * either resends every stored job or releases the error receiver.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.PickABT;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.BAPrint;
import mx.com.evvelor.cv.helperobjects.TCMPrintExtra;

public class TCMPrintService extends IntentService {

	/**
	 * Read from each intent. When a connection exists and this is true, nothing is printed: the
	 * link is dropped and the picker opens.
	 */
	private static boolean forceReconnect;
	/**
	 * Jobs of the latest request. They are static because the dialog receiver's retry runs after
	 * onHandleIntent has returned and still needs them.
	 */
	private static TCMPrintExtra[] printExtras;
	private static LocalBroadcastManager lbmError;
	private static BroadcastReceiver errorReceiver;
	
	public TCMPrintService() {
	      super("TCMPrintService");
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {

		forceReconnect = workIntent.getBooleanExtra("FORCE_RECONNECT", false);
		
		// The error receiver is registered once across requests. connectBT and a cancelled dialog
		// clear the flag, so the next request registers it again.
		if(!areReceiversRegistered){
			
			initErrorReceiver();
			
			areReceiversRegistered = true;
		}

		if(!Global.btConnected){
			connectBT();
		}else{
			
			if(!forceReconnect){

				// The extra may be an array of serialized jobs or a single TCMPrintExtra. The
				// array is copied into a typed array, and that copy throws ArrayStoreException if
				// an element is not a TCMPrintExtra.
				if(workIntent.getSerializableExtra("tcm_print_extras") instanceof Object[]){
					Log.d("TCMPrintService", "tcm_print_extras is array");
					Object[] params = (Object[])workIntent.getSerializableExtra("tcm_print_extras");
					printExtras = Arrays.asList(params).toArray(new TCMPrintExtra[params.length]);
				}else if(workIntent.getSerializableExtra("tcm_print_extras") instanceof TCMPrintExtra){
					Log.d("TCMPrintService", "tcm_print_extras is not array");
					printExtras = new TCMPrintExtra[]{(TCMPrintExtra)workIntent.getSerializableExtra("tcm_print_extras")};
				}else{
					Log.w("TCMPrintService", "tcm_print_extras invalid type: "+workIntent.getSerializableExtra("tcm_print_extras"));
					// Nothing to print, and no earlier request's jobs printed again.
					printExtras = new TCMPrintExtra[0];
				}
					
				// Jobs go out in array order, each as its own framed socket message.
				for (TCMPrintExtra print : printExtras) {
					
					print(print);
				}
			}else{
				
				stopService(new Intent(this, BlueToothService.class).putExtra("stopservice", "GO"));
				
				connectBT();
			}
		}
	}
	
	/**
	 * Picks the image or the text path by isImage(). Both paths are static synchronized on the
	 * class, so a request's sends and a dialog retry's sends never run at the same time.
	 */
	private void print(TCMPrintExtra printExtras){
		
		if(printExtras.isImage()){
			
			printImage(printExtras);
		}else{
			
			printText(printExtras);
		}		
	}
	
	/**
	 * A service has no task of its own, so the picker must be started with FLAG_ACTIVITY_NEW_TASK.
	 * Listeners of RECEIPT_PRINT_ACTION get the not-connected status, and the error receiver is
	 * released.
	 */
	private void connectBT(){
		Intent nextIntent = new Intent(this, PickABT.class);
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(nextIntent);
		
		Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.RECEIPT_PRINT_ACTION");
		returnIntent.putExtra("BT_STATUS_RESPONSE", "PINPAD NO CONECTADA. POR FAVOR REINTENTE");
		sendBroadcast(returnIntent);
		
		unregisterReceivers();
	}
	
	/**
	 * Set while an error dialog is open, so repeated error broadcasts do not stack more dialogs.
	 * Any answer to the dialog clears it.
	 */
	private static boolean bbErrorReceived = false;
	private static boolean areReceiversRegistered = false;
	/**
	 * Values expected in TCM_DIALOG_RESULT. A result without that extra counts as cancel.
	 */
	private static final int DIALOG_OK = 1;
	private static final int DIALOG_CANCEL = 2;
	
	private void initErrorReceiver(){
		
		lbmError= LocalBroadcastManager.getInstance(this);
		errorReceiver = new BroadcastReceiver() {
		      @Override
		      public void onReceive(Context context, Intent intent) {
		    	  
		    	  processBroadcastReceiver(intent);
		      }
		};
		
		lbmError.registerReceiver(errorReceiver, new IntentFilter("mx.com.evvelor.blueadquira.BBACTION"));
	}
	
	/**
	 * Only code "19" opens the retry dialog. Other codes, and any error that arrives while a
	 * dialog is already open, are ignored.
	 */
	private void processBroadcastReceiver(Intent intent){
		
		final String bbErrorCode = intent.getStringExtra("bbErrorCode");
		
		if(bbErrorReceived) return;
		
		if(bbErrorCode.equals("19"))
		{
			bbErrorReceived = true;
			
			// The dialog receiver is registered before the dialog starts, so the answer cannot
			// arrive with no one listening.
			initDialogReceiver();
			
			synchronized (TCMPrintService.this) {
				
				Intent errorIntent = new Intent(TCMPrintService.this, TCMDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				errorIntent.putExtra("DIALOG_TEXT", bbErrorCode+" "+intent.getStringExtra("bbErrorMessage"));
				errorIntent.putExtra("OK_BUTTON_TEXT", "Reintentar");
				errorIntent.putExtra("CANCEL_BUTTON_TEXT", "Cancelar");
				startActivity(errorIntent);
				
			}
		}
	}
	
	private static LocalBroadcastManager lbmDialog;
	private static BroadcastReceiver dialogReceiver;
	
	private void initDialogReceiver(){
				
		lbmDialog = LocalBroadcastManager.getInstance(this);
		
		dialogReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// OK resends every job stored in printExtras; any other answer releases the error
				// receiver. In both cases this receiver removes itself after handling one answer.
				int dialogResponse = intent.getIntExtra("TCM_DIALOG_RESULT", DIALOG_CANCEL); 
				
				bbErrorReceived = false;
				
				if(dialogResponse == DIALOG_OK){
			    	  
			    	for (TCMPrintExtra print : printExtras) {
							
							print(print);
					}
			    	
				}else{
					
					unregisterReceivers();
				}
				
				lbmDialog.unregisterReceiver(dialogReceiver);
			}
		};
		
		lbmDialog.registerReceiver(dialogReceiver,
				new IntentFilter("mx.com.evvelor.cv.tcmpintents.DIALOG_RESULT_ACTION"));
	}
	
	/**
	 * Only the error receiver is removed here, because the dialog receiver removes itself.
	 * initErrorReceiver must have run first, so that lbmError is set.
	 */
	private void unregisterReceivers(){
			
			lbmError.unregisterReceiver(errorReceiver);
			
			areReceiversRegistered = false;
	}
	
	/**
	 * Builds one text command from the job's text, language, size and justification. That command
	 * is wrapped in a PocketPos frame with type byte 0x44, using 0 and getOffset() as its range,
	 * and written to the socket.
	 */
	private static synchronized void printText(TCMPrintExtra printExtras){
			  
			  BAPrint myTicket = new BAPrint();

			  myTicket.setLineaImpresion(printExtras.getPrintExtras());
				
				myTicket.setPrinterLanguage(printExtras.getPrinterLanguage());
				
				myTicket.setCharPrintSize(printExtras.getCharPrintSize());
				
				myTicket.setPrintJutification(printExtras.getPrintJutification());
				
				
				myTicket.createPrintCommand();
			
		//Trama de Enviar Datos al BT
			byte[] senddata = PocketPos.FramePack((byte)0x44, myTicket.getCommand() ,0,myTicket.getOffset());
			
			BlueToothService.sendSocketMsg(senddata);
		
	}
	
	/**
	 * Decodes the job's image bytes into a Bitmap, converts it to printer bytes with
	 * BAPrint.PrintImage and sends the whole result as one frame.
	 */
	private static synchronized void printImage(TCMPrintExtra printExtras){
		
		ByteArrayInputStream is = new ByteArrayInputStream(printExtras.getImage_resource());
        byte[] image = new BAPrint().PrintImage(BitmapFactory.decodeStream(is));
        BlueToothService.sendSocketMsg(PocketPos.FramePack((byte)0x44, image, 0, image.length));
	}
}
