// Stand-in for the pinpad maker's Bluetooth SDK (a device, not available here).
// In the stand-in this class only holds the shared state flags the app reads and writes.
package mx.com.evvelor.blueadquira.global;

import mx.com.evvelor.blueadquira.primitives.EMV;

public class Global {

	public static boolean btConnected = false;
	public static boolean insertedCard = false;
	public static boolean swipedCard = false;
	public static boolean confirmedEMV = false;
	public static boolean emsrDisplay = false;

	public static int chooseState = 0;
	public static int emvState = 0;

	public static EMV globalEMV = null;
}
