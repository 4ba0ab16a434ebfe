// Stand-in for the pinpad maker's Bluetooth SDK (a device, not available here).
// In the stand-in this class builds the bytes of a command that shows four text lines on the
// pinpad's screen.
package mx.com.evvelor.blueadquira.primitives;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class BADisplay {

	/** First byte of a display command. */
	static final byte DISPLAY_COMMAND = 'L';

	private String line1;
	private String line2;
	private String line3;
	private String line4;

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public void setLine4(String line4) {
		this.line4 = line4;
	}

	/**
	 * Layout: 'L', then for lines 1 to 4: [line number][length as 2 bytes big-endian][text in
	 * ISO-8859-1]. A line never set is written with length 0.
	 */
	public byte[] createBADisplayCommand() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(DISPLAY_COMMAND);
		writeLine(out, 1, line1);
		writeLine(out, 2, line2);
		writeLine(out, 3, line3);
		writeLine(out, 4, line4);
		return out.toByteArray();
	}

	private static void writeLine(ByteArrayOutputStream out, int number, String text) {
		byte[] bytes = (text == null) ? new byte[0] : text.getBytes(StandardCharsets.ISO_8859_1);
		out.write(number);
		out.write(bytes.length >>> 8);
		out.write(bytes.length);
		out.write(bytes, 0, bytes.length);
	}
}
