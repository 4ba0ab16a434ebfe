/*
 * Test screen that starts an EMV or a swipe payment for a fixed amount of 125.25 and passes the
 * child activity's outcome back to its own caller. The caller supplies a token extra, which both
 * payment requests carry along with a random order id. onActivityResult relays the child's
 * response extras through returnToMain, which copies them into a new Intent and finishes.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import mx.com.evvelor.cv.dto.PaymentRequestDto;
import mx.com.evvelor.cv.helperobjects.Constants;
import mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeRequest;

/**
 * La clase TCMPaymentActivity
 *
 */
public class TCMPaymentActivity extends TCMAbstractActivity {

    /**
     * Read from the launching Intent's token extra in onCreate; it is null if the caller did not
     * supply one.
     */
    private String token;
    /**
     * Inclusive bounds for generarRandomOrderId.
     */
    private int minOrderId = 3500;
    private int maxOrderId = 9999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tcm_payment);
        Intent intent = this.getIntent();
        token  = intent.getStringExtra("token");

        Button btnExitPaymentEmv = (Button) findViewById(R.id.btnExitPaymentEmv);
        btnExitPaymentEmv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                invocarPagoEmv();
            }
        });

        Button btnExitPaymentSwipe = (Button) findViewById(R.id.btnExitPaymentSwipe);
        btnExitPaymentSwipe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                invocarPagoSwipe();
            }
        });
    }

    private void invocarPagoEmv(){

        int randomOrderId = generarRandomOrderId();
        Intent myIntent = new Intent(this, TCMPaymentEMVActivity.class);
        PaymentRequestDto emvRq = new PaymentRequestDto(token, String.valueOf(randomOrderId),
                "conceptoDePago", Float.parseFloat("125.25"));
        myIntent.putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto", emvRq);
        // The request code marks EMV or swipe, but the result is routed by its extras, not by this
        // code.
        startActivityForResult(myIntent, Constants.TCM_PAYMENT_EMV_ACTIVITY);

    }

    private void invocarPagoSwipe(){

        int randomOrderId = generarRandomOrderId();
        Intent myIntent = new Intent(this, TCMPaymentSwipeActivity.class);
        // Unlike the EMV path, this builds a TCMPaymentSwipeRequest but stores it under the same
        // PaymentRequestDto extra key, so the swipe activity has to read that key.
        TCMPaymentSwipeRequest swipeRq = new TCMPaymentSwipeRequest(token, null, null, "773", null,
                String.valueOf(randomOrderId), "conceptoDePago", Float.parseFloat("125.25"),
                null, "152", null, null, null, null, null, false);
        myIntent.putExtra("mx.com.evvelor.cv.dto.PaymentRequestDto", swipeRq);
        startActivityForResult(myIntent, Constants.TCM_PAYMENT_SWIPE_ACTIVITY);

    }

    /**
     * When the child returns no Intent, nothing is relayed and this activity stays open without
     * setting a result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            returnToMain(data, requestCode, resultCode);
        }
    }

    private void returnToMain(Intent data, int requestCode, int resultCode){
        Intent returnIntent = new Intent();

        if(data != null){

            // The EMV response is copied when present; otherwise the swipe key is copied, which
            // stores a null value if the child set neither.
            if(data.hasExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse")) {
                returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse",
                        data.getSerializableExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse"));
            }else {
                returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeResponse",
                        data.getSerializableExtra("mx.com.evvelor.cv.helperobjects.TCMPaymentSwipeResponse"));
            }
            if(data.hasExtra("mx.com.evvelor.cv.helperobjects.TCMResponse")) {
                returnIntent.putExtra("mx.com.evvelor.cv.helperobjects.TCMResponse",
                        data.getSerializableExtra("mx.com.evvelor.cv.helperobjects.TCMResponse"));
            }
            // The child's resultCode is passed through, so the caller sees the same RESULT_OK or
            // RESULT_CANCELED the payment activity reported.
            setResult(resultCode, returnIntent);
        }
        else{
            setResult(RESULT_CANCELED, returnIntent);
        }
        finish();
    }

    private int generarRandomOrderId() {
        // Math.random() returns a value in [0,1); multiplied by 6500 and truncated it gives
        // 0..6499, and adding 3500 gives 3500..9999. For example, 0.5 gives 3250, which becomes
        // order id 6750.
        return minOrderId + (int) (Math.random() * ((maxOrderId - minOrderId) + 1));
    }
}
