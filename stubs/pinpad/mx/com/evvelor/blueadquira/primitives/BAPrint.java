// Stand-in for the pinpad maker's Bluetooth SDK (a device, not available here).
// In the stand-in this class collects print commands for the pinpad's printer: text lines with
// their settings in a buffer, and image commands built from a bitmap.
package mx.com.evvelor.blueadquira.primitives;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class BAPrint {

	/** First byte of a text command. */
	static final byte TEXT_COMMAND = 'T';
	/** First byte of an image command. */
	static final byte IMAGE_COMMAND = 'I';

	private final ByteArrayOutputStream command = new ByteArrayOutputStream();

	private String lineaImpresion;
	private byte printerLanguage;
	private byte charPrintSize;
	private byte printJutification;

	public void setLineaImpresion(String lineaImpresion) {
		this.lineaImpresion = lineaImpresion;
	}

	public void setPrinterLanguage(byte printerLanguage) {
		this.printerLanguage = printerLanguage;
	}

	public void setCharPrintSize(byte charPrintSize) {
		this.charPrintSize = charPrintSize;
	}

	public void setPrintJutification(byte printJutification) {
		this.printJutification = printJutification;
	}

	/**
	 * Appends one text command for the current text and settings to the buffer:
	 * 'T', [language], [size], [justification], [length as 2 bytes big-endian], [text in
	 * ISO-8859-1]. No text set is written with length 0.
	 */
	public void createPrintCommand() {
		byte[] text = (lineaImpresion == null) ? new byte[0] : lineaImpresion.getBytes(StandardCharsets.ISO_8859_1);
		command.write(TEXT_COMMAND);
		command.write(printerLanguage);
		command.write(charPrintSize);
		command.write(printJutification);
		command.write(text.length >>> 8);
		command.write(text.length);
		command.write(text, 0, text.length);
	}

	/**
	 * Exactly the bytes appended so far by createPrintCommand.
	 */
	public byte[] getCommand() {
		return command.toByteArray();
	}

	/**
	 * Number of bytes appended so far by createPrintCommand.
	 */
	public int getOffset() {
		return command.size();
	}

	/**
	 * The image command for the bitmap. It does not touch the text buffer, so calling it twice
	 * with the same bitmap gives the same bytes.
	 */
	public byte[] PrintImage(Bitmap image) {
		return imageCommand(image);
	}

	/**
	 * Image command layout: 'I', [width as 2 bytes big-endian], [height as 2 bytes big-endian],
	 * then height rows of (width + 7) / 8 bytes each, 1 bit per pixel, leftmost pixel in the
	 * highest bit, bit set when the pixel is dark (luminance below half). A null bitmap gives
	 * width 0 and height 0. Shared with BAPrint2.
	 */
	static byte[] imageCommand(Bitmap image) {
		int width = (image == null) ? 0 : image.getWidth();
		int height = (image == null) ? 0 : image.getHeight();
		int bytesPerRow = (width + 7) / 8;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(IMAGE_COMMAND);
		out.write(width >>> 8);
		out.write(width);
		out.write(height >>> 8);
		out.write(height);

		for (int y = 0; y < height; y++) {
			byte[] row = new byte[bytesPerRow];
			for (int x = 0; x < width; x++) {
				int pixel = image.getPixel(x, y);
				// luminance = 0.299 R + 0.587 G + 0.114 B, dark when below 127.5 (half of 255)
				int weighted = Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114;
				if (weighted < 127500) {
					row[x / 8] |= (byte) (0x80 >>> (x % 8));
				}
			}
			out.write(row, 0, row.length);
		}
		return out.toByteArray();
	}
}
