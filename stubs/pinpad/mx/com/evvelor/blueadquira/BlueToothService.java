// Stand-in for the pinpad maker's Bluetooth SDK (a device, not available here).
// In the stand-in this service opens no socket: starting it with a "macaddress" extra marks the
// pinpad as connected, stopping it marks it as disconnected, and every frame sent is logged as hex.
package mx.com.evvelor.blueadquira;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.Function;

public class BlueToothService extends Service {

	private static final String TAG = "BlueToothService";

	/** Address of the pinpad this service was started with. */
	private String macAddress;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getStringExtra("macaddress") != null) {
			macAddress = intent.getStringExtra("macaddress");
			Global.btConnected = true;
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		macAddress = null;
		Global.btConnected = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Where every frame for the pinpad goes. The stand-in logs it at INFO level with tag
	 * "BlueToothService" and the frame's uppercase hex as the message.
	 */
	public static void sendSocketMsg(byte[] frame) {
		Log.i(TAG, Function.hexString(frame));
	}
}
