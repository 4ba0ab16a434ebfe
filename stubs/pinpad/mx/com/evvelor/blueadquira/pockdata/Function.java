// Stand-in for the pinpad maker's Bluetooth SDK (a device, not available here).
// In the stand-in this class turns bytes into uppercase hex text.
package mx.com.evvelor.blueadquira.pockdata;

public class Function {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Uppercase hex of the bytes, two characters per byte, no separators.
	 */
	public static String hexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xFF;
			sb.append(HEX[b >> 4]);
			sb.append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}
}
