/*
 * Handles an Activity-side invocation error by logging it and finishing the Activity with the
 * error as its result; subclasses supply the other callbacks.
 */
package mx.com.evvelor.cv.helperservices;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import mx.com.evvelor.cv.helperobjects.TCMResponse;

public abstract class AbstractResponseListener implements ResponseListener {
	private Activity activity;
	
	@Override
	public void invocationError(Activity activity, TCMResponse error) {
		this.activity = activity;
		Log.d("AbstractResponseListener", "Ocurri\ufffd un error al invocar un servicio\n"
				+ error.toString());
		Intent returnIntent = new Intent(); 
		returnIntent.putExtra(TCMResponse.class.getName(), error);
		// RESULT_OK is returned even on error, so callers detect failure from the extra keyed by
		// TCMResponse's class name.
		this.activity.setResult(Activity.RESULT_OK, returnIntent);
		this.activity.finish();
	}
}
