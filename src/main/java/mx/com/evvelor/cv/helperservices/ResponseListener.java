/*
 * Callback contract for service calls: one success path and two error paths, one for an Activity
 * caller and one for an IntentService caller.
 */
package mx.com.evvelor.cv.helperservices;

import android.app.Activity;
import android.app.IntentService;

import mx.com.evvelor.cv.helperobjects.TCMResponse;

public interface ResponseListener {
	
	public void invocationSuccessful(TCMResponse response);
	
	public void invocationError(Activity activity, TCMResponse error);
	
	public void invocationError(IntentService service, TCMResponse error);
}
