package mx.com.evvelor.cv.tcmpintents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mx.com.evvelor.cv.helperobjects.TCMPaymentStatusRequest;

/**
 * Shows the raw status-request text passed in the intent and builds a TCMPaymentStatusRequest from
 * the same extra.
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
        // The same "tcm_payment_status_request" extra feeds both the text view and the request
        // object below.
        txtField.setText(intent.getStringExtra("tcm_payment_status_request" )); //getting extras from intent
        payment_status_request = new TCMPaymentStatusRequest(intent.getStringExtra("tcm_payment_status_request"));

        Button btnBluetooth = (Button)findViewById(R.id.btnExitStatus);
        btnBluetooth.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                call_stuff();
                System.out.println("se presiono el boton");
                finish_and_return_data();
            }
        });
    }

    private void finish_and_return_data() {
    }

    private void call_stuff() {
    }

}
