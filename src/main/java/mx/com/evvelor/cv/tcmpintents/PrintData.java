/*
 * Builds a print job for Print to send. The constructor creates a BAPrint2 canvas, and each setter
 * forwards a text line, justification, size, underline, inverse, spacing or image to that canvas.
 * The public byte fields hold the mode values callers pass to those setters. Print later reads
 * canvas.outputStream directly, so the canvas must stay reachable from outside.
 */
package mx.com.evvelor.cv.tcmpintents;

import android.graphics.Bitmap;

import java.io.IOException;

import mx.com.evvelor.blueadquira.primitives.BAPrint2;
import mx.com.evvelor.blueadquira.util.FontDefine;

public class PrintData {

	/**
	 * Public because Print reads its output stream directly; each PrintData builds its own canvas.
	 */
	public BAPrint2 canvas;
	private FontDefine font = new FontDefine();
	
	/**
	 * These are mutable instance fields, not constants. Each _UNDERLINE font value is its base
	 * value with the high bit set: 1+128=129 wraps to -127, 0 gives -128, 48 gives -80.
	 */
	public byte FONT_24PX = 1;
	public byte FONT_32PX = 0;
	public byte FONT_24PX_UNDERLINE = -127;
	public byte FONT_32PX_UNDERLINE = -128;
	public byte FONT_48PX_HEIGHT = 18;
	public byte FONT_48PX_HEIGHT_UNDERLINE = -110;
	public byte FONT_48PX_WIDTH = 33;
	public byte FONT_48PX_WIDTH_UNDERLINE = -95;
	public byte FONT_64PX_HEIGHT = 16;
	public byte FONT_64PX_HEIGHT_UNDERLINE = -112;
	public byte FONT_64PX_WIDTH = 32;
	public byte FONT_64PX_WIDTH_UNDERLINE = -96;
	public byte FONT_64PX = 48;
	public byte FONT_64PX_UNDERLINE = -80;
	public byte FONT_48PX = 49;
	public byte FONT_48PX_UNDERLINE = -79;
	/**
	 * Values repeat across groups: -79 is both Align_LEFT and FONT_48PX_UNDERLINE, and 49 is both
	 * Align_CENTER and FONT_48PX. A value therefore only has meaning for the setter it is passed
	 * to.
	 */
	public byte Align_LEFT = -79;
	public byte Align_CENTER = 49;
	public byte Align_RIGHT = 50;
	public byte FONT_INVERSE_ON = 1;
	public byte FONT_INVERSE_OFF = 0;
	public byte UNDERLINE_OFF = 48;
	public byte UNDERLINE_THIN = 49;
	public byte UNDERLINE_THICK = 50;
	
	public PrintData() {

		this.canvas = new BAPrint2();
	}
	
	public void setLineaImpresion(String lineaImpresion) {

		canvas.setLineaImpresion(lineaImpresion);

	}

	public void setPrintJutification(byte printJutification) {
		canvas.setPrintJutification(printJutification);

	}

	public void setCharPrintSize(byte charPrintSize) {

		canvas.setCharPrintSize(charPrintSize);

	}

	public void setUnderlineMode(byte underlineMode) {

		canvas.setUnderlineMode(underlineMode);

	}

	public void setInverseMode(byte inverseMode) {

		canvas.setInverseMode(inverseMode);

	}

	public void setDefaultLineSpacing(boolean defaultLineSpacing) {

		canvas.setDefaultLineSpacing(defaultLineSpacing);

	}

	public void setCurrentLineSpacing(byte currentLineSpacing) {

		canvas.setCurrentLineSpacing(currentLineSpacing);

	}

	/**
	 * Unlike the other setters, this passes a bitmap to the canvas's PrintImage and lets its
	 * IOException propagate to the caller.
	 */
	public void setImage(Bitmap myImage) throws IOException {

		canvas.PrintImage(myImage);

	}

	


}
