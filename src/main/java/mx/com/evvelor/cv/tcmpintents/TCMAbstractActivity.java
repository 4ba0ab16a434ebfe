/*
 * Base activity for subclasses that react to broadcasts from the Bluetooth layer. onCreate
 * registers a local receiver for the BBACTION action and onDestroy unregisters it. Each broadcast
 * goes to processBroadcastReceiver: code "00" finishes through finishAndReturnData with ON_OK, and
 * any other code opens a retry/cancel dialog whose buttons call the subclass hooks
 * individualIntentLogic or finishAndReturnData. pickABT and newPickAbt offer two ways to pick a
 * pinpad, both skipped when Global.btConnected is already true.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Set;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.PickABT;
import mx.com.evvelor.blueadquira.global.Global;

/**
 * Abstract Activity for use by the TCM Librarary member apps. Contains
 * bits of code that are common across activities.
 */
public abstract class TCMAbstractActivity extends Activity {
	/**
	 * ON_OK and ON_CANCEL are the result values handed to finishAndReturnData.
	 */
	public static final boolean IS_DEBUG  = false;
	public static final int ON_OK = 1;
	public static final int ON_CANCEL = 2;
	
	Set<BluetoothDevice> bondedDevices;
	BluetoothAdapter bluetooth;
	BluetoothDevice myRemoteDevice;
	BluetoothDevice[] bondedList;
	
	// Broadcast Receiver, LocalBroadcastManager related Vars
	static LocalBroadcastManager lbmDest;
	BroadcastReceiver errorReceiver;
	/**
	 * True while a retry dialog is open, so repeated error broadcasts do not stack more dialogs;
	 * either dialog button clears it.
	 */
	protected boolean bbErrorReceived = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialize the Receiver
		initErrorReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Destroy the receiver
		destroyErrorReceiver();
	}

	protected boolean isBtConnected(){
		return Global.btConnected;
	}

	/**
	 * Static so any activity can call it. It lists the bonded devices in a dialog and starts
	 * BlueToothService with the chosen device's address in the "macaddress" extra. It does nothing
	 * when already connected.
	 */
	public static void pickABT(final Activity rootActivity)
	{
		BluetoothAdapter bluetooth;
		Set<BluetoothDevice> bondedDevices;
		final BluetoothDevice[] bondedList;
		

		if(!Global.btConnected)
		 {
		
			
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		bondedDevices = bluetooth.getBondedDevices();
		// With no bonded devices only a toast is shown, and no dialog opens.
		if (bondedDevices.size() > 0)
		{
		final String[] devlist= new String[bondedDevices.size()];
		bondedList = new BluetoothDevice[bondedDevices.size()];
		// Both arrays are filled in the same order, so the index a dialog click reports maps
		// straight back to the matching device.
		bondedDevices.toArray(bondedList);
		for (int i=0; i<bondedDevices.size(); i++) {
		devlist[i] = bondedList[i].getName() + "\n" + bondedList[i].getAddress();
		}
	
		AlertDialog.Builder builder = new AlertDialog.Builder(rootActivity);
		builder.setTitle("Seleccione pinpad");
		builder.setItems(devlist, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, final int which) {
		        // The 'which' argument contains the index position
		        // of the selected item
		    	Log.d("BTS", "El which es " + which + " macaddress : " + bondedList[which].getAddress());

		    	
		    	AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

		    		@Override
		    		protected Void doInBackground(Void... arg0) {
		    			// The service is started from the AsyncTask's background thread, using the
		    			// application context rather than the dialog's activity.
		    			rootActivity.getApplicationContext().startService(new Intent(rootActivity.getApplicationContext(), BlueToothService.class).putExtra("macaddress", bondedList[which].getAddress()));
						return null;
		    		}
		    	};
		    	
		    	asyncTask.execute();
		    		
				
		    	
		    }
		});
		Log.d("BTS", "Antes de SHOW");
		builder.show();
		}
		else {
		Toast.makeText(rootActivity, "No hay dispositivos pareados", Toast.LENGTH_SHORT).show();
		}
		 }
		
	}

	
	public void afterPickABT() {
		
		
	}
	
	/**
	 * theActivity is used only as the intent's context; the launch goes through this activity's
	 * startActivity.
	 */
	protected void newPickAbt(Activity theActivity){
		if(! isBtConnected()){
			Intent intentc = new Intent(theActivity, PickABT.class);
			startActivity(intentc);
		}
	}

	/**
	 * Listens for the local action "mx.com.evvelor.blueadquira.BBACTION". Local broadcasts only
	 * arrive from inside this process.
	 */
	protected void initErrorReceiver(){
	    // getInstance returns the process-wide manager, so the static field holds the same object
	    // whichever activity sets it.
	    lbmDest = LocalBroadcastManager.getInstance(this);

			errorReceiver = new BroadcastReceiver(){
				@Override			
				public void onReceive(Context context, final Intent intent) {
					processBroadcastReceiver(intent);
				}
			};

			lbmDest.registerReceiver(errorReceiver, new IntentFilter("mx.com.evvelor.blueadquira.BBACTION"));
	}
	
	
	/**
	 * For example, code "05" with message "Sin papel" opens a dialog titled ERROR that reads "05
	 * Sin papel". The success test at the end runs whether or not a dialog is already open.
	 */
	protected void processBroadcastReceiver(final Intent intent) {
		final String bbErrorCode = intent.getStringExtra("bbErrorCode");
		Log.e("PRINT ERROR FLAG", bbErrorCode);
		
		DialogInterface.OnClickListener reintentar = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				
				// Retry re-runs the subclass logic with the original broadcast intent before
				// clearing the flag.
				individualIntentLogic(intent);
			
				dialog.cancel();
				
				bbErrorReceived = false;
			}
		};
										
		    
		DialogInterface.OnClickListener cancelar = new DialogInterface.OnClickListener() {
		  		    	
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				
				finishAndReturnData(intent, ON_CANCEL);
				
				bbErrorReceived = false;
		    }
		  	};
		    // The flag is checked before a dialog is created, then set right after showing it, so
		    // only the first error is shown until a button is pressed.
		    if (!bbErrorReceived) {
		    	if (!bbErrorCode.equals("00")) {
					createRetryDialog(this, "ERROR", bbErrorCode, intent.getStringExtra("bbErrorMessage"), reintentar, cancelar).show();
					bbErrorReceived = true;
		    	}
			}
		    
			if (bbErrorCode.equals("00")) {
				finishAndReturnData(intent, ON_OK);
			}
	}
	
	/**
	 * The individual activity logic that has to happen on receiving broadcasts.
	 * Need to abstract
	 */
	protected void individualIntentLogic(Intent intent) {
		
	}

	/**
	 * The result returned by the activity on finish
	 */
	protected void finishAndReturnData(Intent intent, int result) {
		
	}		
	/**
	 * Must pair with initErrorReceiver, since it unregisters the receiver that method stored.
	 */
	protected void destroyErrorReceiver(){
		lbmDest.unregisterReceiver(errorReceiver);
		Log.d("PRINT DESTROY", "Unregistering receiver");
			
	}
	/**
	 * Builds the dialog without showing it; the caller calls show. The message is code, a space,
	 * then the message, and a null message appends as "null".
	 */
	protected AlertDialog createRetryDialog(Activity theActivity, String title, String errorCode, 
	 		String errorMsg, DialogInterface.OnClickListener theOnClickListener,
	 		DialogInterface.OnClickListener theOnCancelListener) {
		final AlertDialog theDialog = (new AlertDialog.Builder(theActivity))
				.setTitle(title)
				.setMessage(new StringBuilder(String.valueOf(errorCode)).append(" ").append(errorMsg).toString())
				.setPositiveButton("Reintentar", theOnClickListener)
				.setNeutralButton("Cancelar",theOnCancelListener)
				.create();
		return theDialog;
	}
}
