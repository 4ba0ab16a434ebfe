/*
 * Stops BlueToothService whenever an intent is delivered here; the intent's contents are not read.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.IntentService;
import android.content.Intent;

import mx.com.evvelor.blueadquira.BlueToothService;

public class TCMKill extends IntentService {

	public TCMKill() {
 		super("mx.com.evvelor.cv.tcmpintents.TCMKill");

	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		stopService(new Intent(this, BlueToothService.class));
		
	}

}
