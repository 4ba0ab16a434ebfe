/*
 * A dialog screen that another component opens with an Intent to show a message, an optional text
 * field and two buttons. It answers through a local broadcast. onCreate reads the message, button
 * labels, input flag and sequence number from the Intent extras. It also shows any error text left
 * in the "TCMErrorResponse" preferences, then deletes that text. Pressing OK or Cancel, or the
 * back key, broadcasts one result Intent and closes the screen.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TCMDialogActivity extends Activity {

	Button btnOK;
	Button btnCancel;
	TextView txtMessage;
	TextView txtMessageError;
	EditText txtEdit;
	
	/**
	 * True only when the caller set DIALOG_INPUT_FLAG; it decides whether OK adds the typed text
	 * to the result.
	 */
	boolean hasInput;
	/**
	 * Sent back in every result so the receiver can match it to its request; stays 0 when the
	 * caller sends no DIALOG_SEQ_NO.
	 */
	int seqNo;
	Intent fromIntent;
	
	Intent returnIntent;
	static LocalBroadcastManager lbmResult;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// The layout and view ids are looked up by name in the running app's package, and
		// getIdentifier returns 0 when no resource of that name exists there.
		int resId = getResources().getIdentifier("activity_tcmdialog", "layout",getPackageName());
		setContentView(resId);
		
		fromIntent = getIntent();
				
		btnOK = (Button)findViewById(getResources().getIdentifier("DialogButtonOk", "id",getPackageName()));
		btnCancel = (Button)findViewById(getResources().getIdentifier("DialogButtonCancel", "id",getPackageName()));		
		txtMessage = (TextView)findViewById(getResources().getIdentifier("dialogTextView", "id",getPackageName()));
		txtMessageError = (TextView)findViewById(getResources().getIdentifier("dialogTextViewError", "id",getPackageName()));
		txtEdit = (EditText)findViewById(getResources().getIdentifier("DialogInputText", "id",getPackageName()));

		if (fromIntent.hasExtra("DIALOG_TEXT"))
			txtMessage.setText(fromIntent.getStringExtra("DIALOG_TEXT"));
		
		txtEdit.setText("");
		if (fromIntent.getBooleanExtra("DIALOG_INPUT_FLAG", false)) {
			txtEdit.setVisibility(EditText.VISIBLE);
			hasInput = true;
		}
		else{
			txtEdit.setVisibility(EditText.GONE);
			hasInput = false;
		}
		// The error text is read once and removed at once; commit writes synchronously, so a later
		// dialog does not show the same old error.
		SharedPreferences settings = getSharedPreferences("TCMErrorResponse", 0);
		String error = settings.getString("error", null);
		SharedPreferences.Editor editor = getSharedPreferences("TCMErrorResponse", 0).edit();
		editor.remove("error");
		editor.commit();
		
		Log.d("RVC", "Error Response: " + error);
		if(error!=null){
			try {
				txtMessageError.setText(error);
	        } catch(Exception ex) {}
		}
			
		
		if (fromIntent.hasExtra("OK_BUTTON_TEXT"))
			btnOK.setText(fromIntent.getStringExtra("OK_BUTTON_TEXT"));

		if (fromIntent.hasExtra("CANCEL_BUTTON_TEXT"))
			btnCancel.setText(fromIntent.getStringExtra("CANCEL_BUTTON_TEXT"));
		
		if (fromIntent.hasExtra("DIALOG_SEQ_NO"))
			seqNo = fromIntent.getIntExtra("DIALOG_SEQ_NO", 0);
			
		
		lbmResult = LocalBroadcastManager.getInstance(this);
		// Results go out as local broadcasts on DIALOG_RESULT_ACTION, which is where
		// TCMEMVPaymentService listens for them.
		returnIntent = new Intent("mx.com.evvelor.cv.tcmpintents.DIALOG_RESULT_ACTION");
				
		btnOK.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				
				Log.d("TCMDialogActivity","OK PRESSED WITH TEXT " + txtEdit.getText());
				// Result code 1 means OK and 2 means Cancel; the back key also ends up as 2.
				returnIntent.putExtra("TCM_DIALOG_RESULT", 1);
				returnIntent.putExtra("DIALOG_SEQ_NO", seqNo);
				// The typed text is added only for input dialogs, so a receiver must treat
				// TCM_DIALOG_TEXT as optional.
				if (hasInput)
					returnIntent.putExtra("TCM_DIALOG_TEXT", txtEdit.getText().toString());
				lbmResult.sendBroadcast(returnIntent);
				
				finish();
				
			}
		});
		
		btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				
				Log.d("TCMDialogActivity","Cancel PRESSED");
				returnIntent.putExtra("TCM_DIALOG_RESULT", 2);
				returnIntent.putExtra("DIALOG_SEQ_NO", seqNo);
				lbmResult.sendBroadcast(returnIntent);
				
				finish();
				
			}
		});
		
		
		
	}

	/** The back key answers as Cancel does, so the waiting service always gets a result. */
	@Override
	public void onBackPressed() {
		btnCancel.performClick();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		int resId = getResources().getIdentifier("tcmdialog", "menu",	getPackageName());
		// The menu resource is also found by name, and returning true lets the menu be shown.
		getMenuInflater().inflate(resId, menu);
		return true;
	}

}
