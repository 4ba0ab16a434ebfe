// Stand-in for the pinpad maker's Bluetooth SDK (a device, not available here).
// In the stand-in this activity is the pinpad picker: it lists the bonded Bluetooth devices and
// starts BlueToothService with the chosen device's address.
package mx.com.evvelor.blueadquira;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Collections;
import java.util.Set;

public class PickABT extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = (adapter == null)
				? Collections.<BluetoothDevice>emptySet()
				: adapter.getBondedDevices();

		if (bonded.isEmpty()) {
			Toast.makeText(this, "No hay dispositivos pareados", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		final BluetoothDevice[] devices = bonded.toArray(new BluetoothDevice[bonded.size()]);
		String[] items = new String[devices.length];
		for (int i = 0; i < devices.length; i++) {
			items[i] = devices[i].getName() + "\n" + devices[i].getAddress();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Seleccione pinpad");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startService(new Intent(PickABT.this, BlueToothService.class)
						.putExtra("macaddress", devices[which].getAddress()));
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.show();
	}
}
