/*
 * Runs one payment-status query from a screen: onCreate reads the request text from the launching
 * intent, and the button hands the request to TCMRemoteFacade, whose success callback converts the
 * reply and ends the activity with it as the result.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mx.com.evvelor.cv.helperobjects.TCMPaymentStatusRequest;
import mx.com.evvelor.cv.helperobjects.TCMPaymentStatusResponse;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperservices.AbstractResponseListener;
import mx.com.evvelor.cv.helperservices.TCMContentResponse;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacade;

/**
 * Shows the raw status-request text passed in the intent and builds a TCMPaymentStatusRequest from
 * the same extra. Its button queries the payment status and returns the answer as the result.
 */
public class TCMStatusActivity extends Activity {

    String resultado;
    TCMPaymentStatusRequest payment_status_request;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        intent=getIntent();
        TextView txtField = (TextView) findViewById(R.id.txtStatus);
        txtField.setText(intent.getStringExtra("tcm_payment_status_request" )); //getting extras from intent
        // The text view and the request are both built from the same extra, so the screen shows
        // exactly the text that will be sent.
        payment_status_request = new TCMPaymentStatusRequest(intent.getStringExtra("tcm_payment_status_request"));

        Button btnExitStatus = (Button)findViewById(R.id.btnExitStatus);
        btnExitStatus.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // Each tap starts a separate query with the same request object.
                executePaymentStatusService();
                System.out.println("se presiono el boton");
            }
        });
    }

    /**
     * The caller reads the response from the result intent under the response class's fully
     * qualified name; setResult comes before finish so RESULT_OK reaches the caller.
     */
    private void finish_and_return_data(TCMPaymentStatusResponse response) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(TCMPaymentStatusResponse.class.getName(), response);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    // Errors go back through AbstractResponseListener, as on the other screens.
    private void executePaymentStatusService() {
        TCMRemoteFacade rf = new TCMRemoteFacade(new AbstractResponseListener() {
            @Override
            public void invocationSuccessful(TCMResponse response) {
                // The raw reply is converted to a TCMPaymentStatusResponse before being returned,
                // so the caller never sees the JSON.
                finish_and_return_data(TCMContentResponse.jsonToPaymentStatusResponse(response.getResponse()));
            }

            @Override
            public void invocationError(IntentService service, TCMResponse response) {
            }
        }, this);
        rf.execute(payment_status_request);
    }

}
