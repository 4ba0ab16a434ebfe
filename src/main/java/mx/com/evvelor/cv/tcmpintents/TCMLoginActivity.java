/*
 * Runs a login request as soon as the screen opens and hands the parsed answer back to its caller
 * as the activity result. onCreate turns the LoginRequestDto extra into a TCMLoginRequest and then
 * calls executeLoginService. That method's listener converts the response JSON into a
 * TCMLoginResponse, stores it in the result Intent and finishes the activity. The caller must
 * therefore start this activity for a result and supply the DTO under its fully qualified
 * class-name key.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mx.com.evvelor.cv.dto.LoginRequestDto;
import mx.com.evvelor.cv.helperobjects.TCMLoginRequest;
import mx.com.evvelor.cv.helperobjects.TCMLoginResponse;
import mx.com.evvelor.cv.helperobjects.TCMRequest;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperservices.AbstractResponseListener;
import mx.com.evvelor.cv.helperservices.TCMContentResponse;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacade;

/**
 * La clase TCMLoginActivity
 * 
 * Devuelve la respuesta del login en el Intent de resultado.
 * 
 */
public class TCMLoginActivity extends TCMAbstractActivity {
	// Request a enviar del servicio de login
	TCMLoginRequest login_request;
	// Intent con el que se lanza la clase
	Intent intent;
	// Cadena de resultado
	String resultado;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tcm_login);

		intent = this.getIntent();
		TextView txtProcesando = (TextView) findViewById(R.id.txtProcesando);
		final TextView txtField = (TextView) findViewById(R.id.txtBluetooth);

		login_request = new TCMLoginRequest((LoginRequestDto) intent
				.getSerializableExtra("mx.com.evvelor.cv.dto.LoginRequestDto"));
		txtField.setText(login_request.toString());

		Button btnBluetooth = (Button) findViewById(R.id.btnExitBluetooth);
		btnBluetooth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeLoginService();
			}
		});

		// The request text and the retry button are hidden, so the login runs once, from the
		// direct call below; the click listener only matters if the button is made visible again.
		txtField.setVisibility(View.GONE);
		btnBluetooth.setVisibility(View.GONE);
		executeLoginService();

	}

	private void executeLoginService() {
		TCMRemoteFacade rf = new TCMRemoteFacade(
				new AbstractResponseListener() {
					// Both error callbacks pass the response into the success path, so an error
					// reply is also parsed and returned with RESULT_OK, and the caller has to tell
					// failure apart from the TCMLoginResponse contents.
					@Override
					public void invocationError(Activity activity,
							final TCMResponse response) {
						invocationSuccessful(response);
					}

					@Override
					public void invocationError(IntentService service,
							final TCMResponse response) {
						invocationSuccessful(response);
					}

					@Override
					public void invocationSuccessful(TCMResponse response) {
						Intent returnIntent = new Intent();
						System.out.println("response: " + response);

						TCMLoginResponse loginResponse = TCMContentResponse
								.jsonToLoginResponse(response.getResponse());
						returnIntent
								.putExtra(
										"mx.com.evvelor.cv.helperobjects.TCMLoginResponse",
										loginResponse);
						Log.d("TCMLoginActivity", loginResponse.toString());

						// setResult must come before finish() so that the caller receives the
						// login response in onActivityResult.
						setResult(RESULT_OK, returnIntent);
						finish();
						
					}
				}, this);
		rf.execute(new TCMRequest[] { login_request });
	}
}
