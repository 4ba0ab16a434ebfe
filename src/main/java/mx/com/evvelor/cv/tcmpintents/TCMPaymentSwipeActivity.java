/*
 * Collects a magnetic-stripe card swipe over Bluetooth, submits it as a payment and returns the
 * outcome to the calling activity. onCreate builds the request from the intent extra, which holds
 * either a PaymentRequestDto that is wrapped or a ready TCMPaymentSwipeRequest. cobrar then shows
 * the amount on the reader and registers a local broadcast receiver. When a swipe broadcast
 * arrives with Global.swipedCard set, the track data is hex-encoded into the request and
 * invocarServicePago sends it through TCMRemoteFacade, asking for a CVV first if the request has
 * none. A status code of 611 hands the order to TCMPaymentEMVActivity, whose result
 * onActivityResult forwards; any other successful response finishes with RESULT_OK.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.Function;
import mx.com.evvelor.blueadquira.primitives.BADisplay;
import mx.com.evvelor.blueadquira.primitives.MSRE;
import mx.com.evvelor.cv.dto.PaymentRequestDto;
import mx.com.evvelor.cv.helperobjects.Constants;
import mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeRequest;
import mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeResponse;
import mx.com.evvelor.cv.helperobjects.TCMRequest;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperobjects.TCMStatus;
import mx.com.evvelor.cv.helperservices.AbstractResponseListener;
import mx.com.evvelor.cv.helperservices.TCMContentResponse;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacade;

public class TCMPaymentSwipeActivity extends TCMAbstractActivity
{
	/**
	 * Card data from the accepted swipe, assigned only inside the broadcast receiver.
	 */
	private MSRE myMSRE;
	private Intent intent;
	private TCMPaymentSwipeRequest paymentSwipeRequest;
	/**
	 * Held in a field so a later cobrar call can unregister the previous receiver before
	 * registering a new one, and onDestroy can release it.
	 */
	private BroadcastReceiver broadcastReceiverPayment; 
	/**
	 * Assigned in invocarServicePago before pedirCvv runs, so the CVV dialog's Ok button can reuse
	 * it.
	 */
	private TCMRemoteFacade rf;
	private String orderId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tcm_login);
		System.out.println("Parent -> " + this.getParent());
		intent = getIntent();
		TextView txtProcesando = (TextView) findViewById(R.id.txtProcesando);
		TextView txtField = (TextView)findViewById(R.id.txtBluetooth);
		
		// The extra under this key may hold either a PaymentRequestDto or a
		// TCMPaymentSwipeRequest, and instanceof chooses how paymentSwipeRequest is built.
		Object com_extra = intent.getSerializableExtra(
				"mx.com.evvelor.cv.dto.PaymentRequestDto");
		
	    if (com_extra instanceof PaymentRequestDto)
		{
	    	PaymentRequestDto requestDto = (PaymentRequestDto) intent.getSerializableExtra("mx.com.evvelor.cv.dto.PaymentRequestDto");
	    	paymentSwipeRequest = new TCMPaymentSwipeRequest(requestDto);
		}
		else
		{
	    	paymentSwipeRequest = (TCMPaymentSwipeRequest)intent.getSerializableExtra("mx.com.evvelor.cv.dto.PaymentRequestDto");
		}
	    
		txtField.setText(paymentSwipeRequest.toString());
		orderId = paymentSwipeRequest.getOrderid();
		Log.d("TCMPaymentSwipeActivity","orderId dentro de TCMPaymentSwipeActivity --> " + orderId);
	    
		Button btnBluetooth = (Button) findViewById(R.id.btnExitBluetooth);
		
		btnBluetooth.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			}
		);
		
		txtField.setVisibility(View.GONE);
		btnBluetooth.setVisibility(View.GONE);
		
		// The payment flow starts as soon as the activity is created, with no user action.
		cobrar();
	}
	
	@Override
	protected void individualIntentLogic(Intent data)
	{
		// Reruns the whole swipe flow, including a new reader prompt and a new receiver.
		cobrar();
	}
	
	@Override
	protected void finishAndReturnData(Intent data, int moduleResponse)
	{
		Log.d("finishAndReturnData", "code=" + moduleResponse);
		// ON_OK keeps the activity open. ON_CANCEL cancels with an ERROR status. Other codes do
		// nothing.
		switch(moduleResponse)
		{
			case ON_OK:
				break;
			case ON_CANCEL:
				Intent intent = new Intent();
				intent.putExtra("mx.com.evvelor.cv.helperobjects.TCMResponse",
						new TCMResponse(new TCMStatus(1, "ERROR"), ""));
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the swipe receiver so no broadcast reaches an activity that is gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverPayment);
	}
	
	
	private void cobrar()
	{
		newPickAbt(this);
		// The amount is passed on so the reader's display can show it.
		leeBandaCrypto(paymentSwipeRequest.getAmount());
	}
	
	private void invocarServicePago()
	{
		//invocar payment
		//se pasa la actividad como parametro para que sea el contexto
		rf = new TCMRemoteFacade(new AbstractResponseListener()
		{
			@Override
			public void invocationError(Activity activity, TCMResponse tcmResponse)
			{
				Log.d("invocationError", "TCM invocation failed");
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMResponse",
						tcmResponse);
				setResult(Activity.RESULT_CANCELED, returnIntent);
				finish();
			}
			
			@Override
			public void invocationError(IntentService intentService, TCMResponse tcmResponse)
			{
				Log.d("invocationError", "TCM invocation failed");
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMResponse",
						tcmResponse);
				setResult(Activity.RESULT_CANCELED, returnIntent);
			}

			@Override
			public void invocationSuccessful(TCMResponse tcmResponse)
			{
				Log.d("invocarServicePago", "payment_swipe_request orderId: " + paymentSwipeRequest.getOrderid());
				Intent returnIntent = new Intent();
				System.out.println("response: " + tcmResponse);
				// The response body is a JSON string; its parsed status code decides between the
				// EMV hand-off and finishing.
				TCMPaymentSwipeResponse paymentSwipeResponse =
						TCMContentResponse.jsonToPaymentSwipeResponse(tcmResponse.getResponse());
				Log.d("TCMPaymentSwipeActivity", "paymentSwipeResponse: " + paymentSwipeResponse.toString());
				
				// 611 sends the same token, service, order, concept and amount to the EMV screen.
				// Its answer arrives in onActivityResult under TCM_PAYMENT_EMV_ACTIVITY.
				if(paymentSwipeResponse.getStatus().getCode() == 611)
				{
					Intent myIntent = new Intent(TCMPaymentSwipeActivity.this, TCMPaymentEMVActivity.class);
					
					PaymentRequestDto emvRequestDto = new PaymentRequestDto();
					emvRequestDto.setToken(paymentSwipeRequest.getToken());
					emvRequestDto.setService(paymentSwipeRequest.getService());
					emvRequestDto.setOrder(paymentSwipeRequest.getOrderid());
					emvRequestDto.setConcept(paymentSwipeRequest.getConcept());
					emvRequestDto.setAmount(paymentSwipeRequest.getAmount());
					
					myIntent.putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto",
							emvRequestDto);
					// The activity stays open here; it finishes later in onActivityResult, once
					// the EMV screen returns.
					startActivityForResult(myIntent, Constants.TCM_PAYMENT_EMV_ACTIVITY);
				}
				else
				{
					returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeResponse",
						paymentSwipeResponse);
					
					Log.d("TCMPaymentSwipeActivity", "Finish Activity");
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			}
		}
		,TCMPaymentSwipeActivity.this);
		
		// Without a CVV the request is not sent here; the dialog's Ok button sends it after
		// validation.
		if(paymentSwipeRequest.getCvv() == null || paymentSwipeRequest.getCvv().equals(""))
		{
			pedirCvv();
		}
		else
		{
			rf.execute(paymentSwipeRequest);
		}
	}
	
	private void leeBandaCrypto(float amount)
	{
		Log.d("TCMPaymentEMVActivity", "Se invoca al pago por banda");
		// Cleared before the receiver is registered, so the receiver acts only after the flag is
		// set to true again.
		Global.swipedCard=false;
		Global.chooseState = 31;
		
		BADisplay msrMessage = new BADisplay();
		msrMessage.setLine1("Por favor");
		msrMessage.setLine2("deslice tarjeta");
		// The float is appended with its default text form, e.g. 150.5f gives "Importe:150.5".
		msrMessage.setLine4("Importe:"+amount);
		
		try 
		{
			Global.emsrDisplay=true;
			Toast.makeText(TCMPaymentSwipeActivity.this, "Inserte la tarjeta",
					Toast.LENGTH_SHORT).show();
			LocalBroadcastManager lbmDest=
					LocalBroadcastManager.getInstance(this);
			// Unregistering first keeps repeated cobrar calls from leaving two receivers that
			// would each submit a payment.
			lbmDest.unregisterReceiver(broadcastReceiverPayment);
			broadcastReceiverPayment = new BroadcastReceiver() 
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// The flag is cleared and the receiver released after use, so neither a
					// repeated broadcast nor a second swipe sends a second payment.
					if(Global.swipedCard)
					{
						LocalBroadcastManager.getInstance(TCMPaymentSwipeActivity.this).unregisterReceiver(this);
						myMSRE = (MSRE)intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.MSRE");
					
						Toast.makeText(TCMPaymentSwipeActivity.this, "Hi, " + myMSRE.getAccountName(), Toast.LENGTH_SHORT).show();			
						
						Log.d("MSRE", "En receiver: " + myMSRE.getTrackDataLength());
						Log.d("MSRE", "KSN length: " + myMSRE.getKsnLength());
						
						Global.swipedCard=false;
						
						// The raw track bytes are sent as a hex string produced by
						// Function.hexString.
						paymentSwipeRequest.setTracks(Function.hexString(myMSRE.getTrackData()));
						
						invocarServicePago();
					}
					else
					{
						Log.d("MSRE", "Swiped card FALSE");
					}
				}
			};
			lbmDest.registerReceiver
			(
				broadcastReceiverPayment, new IntentFilter
				(
					"mx.com.evvelor.blueadquira.EMSRACTION"
				)
			);
			// The prompt goes out only after the receiver is registered, so a swipe cannot arrive
			// before something is listening.
			BlueToothService.sendSocketMsg(msrMessage.createBADisplayCommand());
		} 
		catch (Exception e)
		{
			// Any exception while prompting or registering goes straight to submitting the
			// request, which then carries no track data from this attempt.
			Log.d("TCMPaymentSwipeActivity", "An exception ocurred: " + e.getLocalizedMessage());
			invocarServicePago();
		}
	}
	
	/**
	 * Only the EMV screen is started for a result here, so requestCode is not checked. With data
	 * present, the child's resultCode and its TCMPaymentEMVResponse extra are passed on; a null
	 * data intent becomes RESULT_CANCELED.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		Intent returnIntent = new Intent();
		if(data != null)
		{
			returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse",
				data.getSerializableExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse"));
		
			setResult(resultCode, returnIntent);
		}
		else
		{
			setResult(RESULT_CANCELED, returnIntent);
		}
		finish();
	}
	
	private void pedirCvv()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(TCMPaymentSwipeActivity.this);
		alert.setTitle("Ingrese CVV:");
		final EditText inputCvvField = new EditText(TCMPaymentSwipeActivity.this);
		// The password variation masks the typed CVV.
		inputCvvField.setInputType(InputType.TYPE_CLASS_TEXT |
			InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		InputFilter[] FilterArray = new InputFilter[1];
		// The filter limits input to 4 characters. validarFormatoCvv still checks that they are
		// digits.
		FilterArray[0] = new InputFilter.LengthFilter(4);
		inputCvvField.setFilters(FilterArray);
		alert.setView(inputCvvField);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String value = inputCvvField.getText().toString();
				
				if(validarFormatoCvv(value))
				{
					paymentSwipeRequest.setCvv(value);
					// rf was already assigned by invocarServicePago, which is the only caller of
					// pedirCvv on the first pass.
					rf.execute(paymentSwipeRequest);
				}
				else
				{
					// The error dialog's Ok button reopens pedirCvv, so the prompt repeats until a
					// valid CVV is entered or Cancel is pressed.
					cvvIncorrecto();
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
				// Returns the incoming intent as the result data.
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		alert.show();		
	}
	
	
	private void cvvIncorrecto()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(TCMPaymentSwipeActivity.this);
		alert.setTitle("Error");
		alert.setMessage("Formato de CVV incorrecto");
		alert.setNeutralButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				pedirCvv();
			}
		});
		alert.show();		
	}
	
	/**
	 * Valid only for 3 or 4 digits: "123" and "0123" pass, "12" and "12a" fail. Character.isDigit
	 * also accepts non-ASCII digits.
	 */
	private boolean validarFormatoCvv(String stringCvv)
	{
		Log.d("FormatoCVV", "length: " + stringCvv.length());
		// Every character is checked with no early exit; a single non-digit makes the result
		// false.
		Boolean esValido = true;
		//validación de longitud
		if(stringCvv.length() < 3 || stringCvv.length() > 4)
		{
			esValido = false;
		}
		//validación de que sean dígitos
		else
		{
			for(int i=0;i<stringCvv.length();i++)
		    {
		        if (!Character.isDigit(stringCvv.charAt(i)))
		        {
		        	esValido = false;
		        }
		    }
		}
		return esValido;
	}
}
