// Stand-in for the pinpad maker's Bluetooth SDK (a device, not available here).
// In the stand-in this class holds nothing; the app only creates an instance of it.
package mx.com.evvelor.blueadquira.util;

public class FontDefine {

	public FontDefine() {
	}
}
