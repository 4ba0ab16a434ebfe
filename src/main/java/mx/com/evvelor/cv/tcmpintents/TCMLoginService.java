/*
 * Performs the same login as the activity variant but in the background, announcing the parsed
 * TCMLoginResponse in a broadcast instead of an activity result. Each work Intent registers a
 * ResponseReceiver, builds a TCMLoginRequest from its LoginRequestDto extra and runs it through
 * TCMRemoteFacade. onDestroy unregisters whichever receiver is held in the field at that point.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import mx.com.evvelor.cv.dto.LoginRequestDto;
import mx.com.evvelor.cv.helperobjects.TCMLoginRequest;
import mx.com.evvelor.cv.helperobjects.TCMLoginResponse;
import mx.com.evvelor.cv.helperobjects.TCMRequest;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperservices.AbstractResponseListener;
import mx.com.evvelor.cv.helperservices.TCMContentResponse;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacade;

/**
 * La clase TCMLoginService
 * 
 * Envia la respuesta del login por broadcast.
 */
public class TCMLoginService extends IntentService {
	
	private ResponseReceiver receiver;

	private IntentFilter filter;

	// Intent con el que se lanza la clase
	Intent intent;
	// Request a enviar del servicio de login
	TCMLoginRequest loginRequest;

	public TCMLoginService() {
		super(TCMLoginService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		
		//Registering the ResponseReceiver
		filter = new IntentFilter("REMOTE_FACADE_ACTION");
		// An earlier intent's receiver goes first, so onDestroy's unregister releases the only one.
		if (receiver != null) unregisterReceiver(receiver);
		receiver = new ResponseReceiver();
		registerReceiver(receiver, filter);

		Log.d("TCMLoginService","Receiver registered");
		
		loginRequest = new TCMLoginRequest((LoginRequestDto) workIntent
				.getSerializableExtra("mx.com.evvelor.cv.dto.LoginRequestDto"));
		
		TCMRemoteFacade rf = new TCMRemoteFacade(
				new AbstractResponseListener() {
					// Errors are forwarded to the success path, so listeners also get a
					// LOGIN_ACTION broadcast for failures and must inspect the TCMLoginResponse to
					// tell the cases apart.
					@Override
					public void invocationError(IntentService service,
							final TCMResponse response) {
						invocationSuccessful(response);
					}

					@Override
					public void invocationSuccessful(TCMResponse response) {
						// setPackage limits delivery to this app's own package, so only receivers
						// inside the app that are registered for this action get the login result.
						Intent returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.LOGIN_ACTION");
						returnIntent.setPackage(getPackageName());

						TCMLoginResponse loginResponse = TCMContentResponse
								.jsonToLoginResponse(response.getResponse());
						returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMLoginResponse", loginResponse);
						
						sendBroadcast(returnIntent);
					}

				}, this);
		rf.execute(new TCMRequest[] { loginRequest });
	}

	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Registered for REMOTE_FACADE_ACTION while a login runs, but onReceive does nothing with what
	 * it receives.
	 */
	private class ResponseReceiver extends BroadcastReceiver {
		public ResponseReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

}
