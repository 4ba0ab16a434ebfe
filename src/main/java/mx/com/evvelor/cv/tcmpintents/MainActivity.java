/*
 * Splash activity that first builds an EMV object to check that the blueadquira library can be
 * loaded, and shows an error alert if it cannot. It then receives the results of login, payment
 * and print activities started with Constants request codes. For login and payment results it
 * reads the serialized response extra and shows its status code, message and body in a dialog.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import mx.com.evvelor.blueadquira.primitives.EMV;
import mx.com.evvelor.cv.helperobjects.Constants;
import mx.com.evvelor.cv.helperobjects.TCMLoginResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeResponse;
import mx.com.evvelor.cv.helperobjects.TCMResponse;

public class MainActivity extends Activity {
	/**
	 * Set only by a successful login result and null until then; no other code in this class reads
	 * it.
	 */
	private String token = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_splash);
		
		// The EMV instance is never used. Creating it only checks that the blueadquira classes can
		// be reached, and an alert is shown if construction throws or the classes are missing.
		try{
			new EMV();
			
		}catch(Exception | LinkageError bee) {
			Log.e("MainActivity", "No se puede acceder a la libreria BluedEvvelor desde TCMPIntents");
			new AlertDialog.Builder(MainActivity.this)
			.setTitle("Error")
			.setMessage("No se puede acceder a la libreria BluedEvvelor desde TCMPIntents")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			}).show();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stays -100 for the print request codes and any code not handled, so the dialog then reads
		// "-100 - " with an empty body.
		int resultcode =  -100;
		String message = "";
		String responseContent = "";
		TCMResponse response = null;
		
		// Any other result code, including a cancelled activity, returns silently without a
		// dialog.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == Constants.TCM_LOGIN_ACTIVITY){
				// The extra is keyed by the response class's fully qualified name, so the sender
				// must use the same key.
				response =  (TCMLoginResponse)data.getSerializableExtra(TCMLoginResponse.class.getName());
				resultcode = response.getStatus().getCode();
				message = response.getStatus().getMessage();
				responseContent = response.getResponse();
				// Only the login branch updates the token, through the subclass cast, so payment
				// results leave the stored token unchanged.
				token = ((TCMLoginResponse)response).getToken();
				
			}else if(requestCode == Constants.TCM_PAYMENT_ACTIVITY){

				// A payment result may carry either response type. The EMV extra is checked first,
				// and the swipe extra is read only when the EMV one is absent.
				if(data.hasExtra(TCMPaymentEMVResponse.class.getName()))
					response = (TCMPaymentEMVResponse)data.getSerializableExtra(TCMPaymentEMVResponse.class.getName());
				else
					response = (TCMPaymentSwipeResponse)data.getSerializableExtra(TCMPaymentSwipeResponse.class.getName());

				resultcode = response.getStatus().getCode();
				message = response.getStatus().getMessage();
				responseContent = response.getResponse();
			}else if(requestCode == Constants.TCM_PRINT_ACTIVITY){
				
			}else if(requestCode == Constants.TCM_PRINT_RECEIPT_ACTIVITY){
				
			}else if(requestCode == Constants.TCM_PAYMENT_EMV_ACTIVITY || requestCode == Constants.TCM_PAYMENT_SWIPE_ACTIVITY){

				// Same EMV-then-swipe selection as the generic payment branch, shared by the
				// EMV-only and swipe-only request codes.
				if(data.hasExtra(TCMPaymentEMVResponse.class.getName()))
					response = (TCMPaymentEMVResponse)data.getSerializableExtra(TCMPaymentEMVResponse.class.getName());
				else
					response = (TCMPaymentSwipeResponse)data.getSerializableExtra(TCMPaymentSwipeResponse.class.getName());
				
				resultcode = response.getStatus().getCode();
				message = response.getStatus().getMessage();
				responseContent = response.getResponse();
				
			}
			// The title joins the code and message, so code 0 with message "OK" gives "0 - OK",
			// and the body becomes the dialog text.
			new AlertDialog.Builder(MainActivity.this)
			.setTitle(new StringBuilder(String.valueOf(resultcode)).append(" - ").append(message).toString())
			.setMessage(responseContent)
			.setNeutralButton("Close", null)
			.show();
		}
	}
}
