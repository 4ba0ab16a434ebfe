// Stand-in for the pinpad maker's Bluetooth SDK (a device, not available here).
// In the stand-in this class builds one frame: type byte, 4-byte big-endian length, data.
package mx.com.evvelor.blueadquira.pockdata;

public class PocketPos {

	/**
	 * Frame layout: [type][length as 4 bytes big-endian][data[offset .. offset+length)].
	 */
	public static byte[] FramePack(byte type, byte[] data, int offset, int length) {
		byte[] frame = new byte[5 + length];
		frame[0] = type;
		frame[1] = (byte) (length >>> 24);
		frame[2] = (byte) (length >>> 16);
		frame[3] = (byte) (length >>> 8);
		frame[4] = (byte) length;
		System.arraycopy(data, offset, frame, 5, length);
		return frame;
	}
}
