/*
 * An IntentService that, for each intent it handles, opens the PickABT activity in a new task and
 * then stops itself.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.app.IntentService;
import android.content.Intent;

import mx.com.evvelor.blueadquira.PickABT;

public class TCMBtconnect extends IntentService {

	public TCMBtconnect() {
		super("mx.com.evvelor.cv.tcmpintents.TCMBtconnect");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		connectBT();
	}

	private void connectBT() {
		Intent nextIntent = new Intent(this, PickABT.class);
		// The flag is needed because a service has no task of its own to start an activity into.
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(nextIntent);
		stopSelf();		
	}

}
