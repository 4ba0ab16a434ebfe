// Stand-in for the pinpad maker's Bluetooth SDK (a device, not available here).
// In the stand-in this class is a print canvas: each call writes its command straight into
// outputStream, which the app then frames and sends.
package mx.com.evvelor.blueadquira.primitives;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class BAPrint2 {

	/** Command markers, each followed by its value. */
	static final byte TEXT = 'W';
	static final byte JUSTIFICATION = 'J';
	static final byte CHAR_SIZE = 'S';
	static final byte UNDERLINE = 'U';
	static final byte INVERSE = 'R';
	static final byte DEFAULT_LINE_SPACING = 'D';
	static final byte LINE_SPACING = 'C';

	public ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	/**
	 * 'W', [length as 2 bytes big-endian], [text in ISO-8859-1]. Null text is written with
	 * length 0.
	 */
	public void setLineaImpresion(String lineaImpresion) {
		byte[] text = (lineaImpresion == null) ? new byte[0] : lineaImpresion.getBytes(StandardCharsets.ISO_8859_1);
		outputStream.write(TEXT);
		outputStream.write(text.length >>> 8);
		outputStream.write(text.length);
		outputStream.write(text, 0, text.length);
	}

	/** 'J', [value]. */
	public void setPrintJutification(byte printJutification) {
		outputStream.write(JUSTIFICATION);
		outputStream.write(printJutification);
	}

	/** 'S', [value]. */
	public void setCharPrintSize(byte charPrintSize) {
		outputStream.write(CHAR_SIZE);
		outputStream.write(charPrintSize);
	}

	/** 'U', [value]. */
	public void setUnderlineMode(byte underlineMode) {
		outputStream.write(UNDERLINE);
		outputStream.write(underlineMode);
	}

	/** 'R', [value]. */
	public void setInverseMode(byte inverseMode) {
		outputStream.write(INVERSE);
		outputStream.write(inverseMode);
	}

	/** 'D', [1 for true, 0 for false]. */
	public void setDefaultLineSpacing(boolean defaultLineSpacing) {
		outputStream.write(DEFAULT_LINE_SPACING);
		outputStream.write(defaultLineSpacing ? 1 : 0);
	}

	/** 'C', [value]. */
	public void setCurrentLineSpacing(byte currentLineSpacing) {
		outputStream.write(LINE_SPACING);
		outputStream.write(currentLineSpacing);
	}

	/**
	 * Writes the same image command bytes as BAPrint.PrintImage.
	 */
	public void PrintImage(Bitmap image) throws IOException {
		outputStream.write(BAPrint.imageCommand(image));
	}
}
