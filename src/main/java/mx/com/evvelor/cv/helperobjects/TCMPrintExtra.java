/*
 * Carries the settings for one print job: the text to print, a printer language byte, a character
 * size byte, a justification byte, and an optional image given as raw bytes with a flag. The
 * fields carry Gson's @Expose annotation. Both constructors go through init_params, which sets
 * only the text.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

public class TCMPrintExtra extends TCMObject
{
	private static final long serialVersionUID = -6293797002878637469L;
	/**
	 * Language codes for printer_language; Spanish is the default on new instances.
	 */
	public static final byte LANGUAGE_ENGLISH					= (byte) 0x00;
	public static final byte LANGUAGE_SPANISH					= (byte) 0x0a;
	
	/**
	 * Each underline variant below is its plain size with the top bit 0x80 set, e.g. FONT_24PX
	 * 0x01 | 0x80 = FONT_24PX_UNDERLINE 0x81, and FONT_64PX 0x30 | 0x80 = FONT_64PX_UNDERLINE
	 * 0xb0.
	 */
	public static final byte FONT_24PX							= (byte) 0x01;
	public static final byte FONT_32PX							= (byte) 0x00;
	
	public static final byte FONT_24PX_UNDERLINE				= (byte) 0x81;
	public static final byte FONT_32PX_UNDERLINE				= (byte) 0x80;
	
	public static final byte  FONT_48PX_HEIGHT					= (byte) 0x12; 
	public static final byte  FONT_48PX_HEIGHT_UNDERLINE		= (byte) 0x92;
	public static final byte  FONT_48PX_WIDTH					= (byte) 0x21;
	public static final byte  FONT_48PX_WIDTH_UNDERLINE			= (byte) 0xa1;
	
	public static final byte  FONT_64PX_HEIGHT					= (byte) 0x10; 
	public static final byte  FONT_64PX_HEIGHT_UNDERLINE		= (byte) 0x90;
	public static final byte  FONT_64PX_WIDTH					= (byte) 0x20;
	public static final byte  FONT_64PX_WIDTH_UNDERLINE			= (byte) 0xa0;
	
	public static final byte  FONT_64PX							= (byte) 0x30;
	public static final byte  FONT_64PX_UNDERLINE				= (byte) 0xb0;
	
	public static final byte  FONT_48PX							= (byte) 0x31;
	public static final byte  FONT_48PX_UNDERLINE				= (byte) 0xb1;
	
	/**
	 * These codes share the values 0x30 to 0x32 with the UNDERLINE_ constants, and Align_LEFT
	 * equals FONT_64PX, so only the field holding a byte tells which setting it means.
	 */
	public static final byte Align_LEFT							= 0x30;
	public static final byte Align_CENTER						= 0x31;
	public static final byte Align_RIGHT						= 0x32;
	
	public static final byte FONT_INVERSE_ON					= 0x01;
	public static final byte FONT_INVERSE_OFF					= 0x00;
	
	public static final byte UNDERLINE_OFF						= 0x30;
	public static final byte UNDERLINE_THIN						= 0x31;
	public static final byte UNDERLINE_THICK					= 0x32;
	
	/**
	 * No member here assigns device, so it stays null on instances built by either constructor.
	 */
	@Expose
	private TCMDevice device;
	@Expose
	private String print_extras;
	@Expose
	private byte printer_language = LANGUAGE_SPANISH;
	@Expose
	private byte charPrintSize = FONT_24PX;
	@Expose
	private byte printJutification = 	Align_LEFT;
	/**
	 * The flag and image_resource are set by separate setters; nothing here ties one to the other.
	 */
	@Expose
	private boolean isImage = false;
	
	@Expose
	private byte[] image_resource;
	
	public byte[] getImage_resource() {
		return image_resource;
	}

	/**
	 * Keeps the caller's array reference as given, without copying it.
	 */
	public void setImage_resource(byte[] image_resource) {
		this.image_resource = image_resource;
	}

	public boolean isImage() {
		return isImage;
	}
	
	public void setImage(boolean isImage) {
		this.isImage = isImage;
	}
	
	public TCMPrintExtra(){
		this.init_params(null);
	}
	
	/**
	 * Parses the JSON into a temporary instance and copies only print_extras from it; language,
	 * size, justification, image and device keep this instance's defaults.
	 */
	public TCMPrintExtra(String json){
		TCMPrintExtra tmp = (TCMPrintExtra)from_json(json, TCMPrintExtra.class);
		this.init_params(tmp.getPrintExtras());
	}
	
	/**
	 * Shared by both constructors; a null argument leaves print_extras null.
	 */
	private void init_params(String _print_extras){
		this.setPrintExtras(_print_extras);
	}
	
	public String getPrintExtras() {
		return print_extras;
	}
	public void setPrintExtras(String _print_extras) {
		this.print_extras = _print_extras;
	}

	public byte getPrinterLanguage() {
		return printer_language;
	}

	public void setPrinterLanguage(byte printer_language) {
		this.printer_language = printer_language;
	}

	public byte getCharPrintSize() {
		return charPrintSize;
	}

	public void setCharPrintSize(byte charPrintSize) {
		this.charPrintSize = charPrintSize;
	}

	public byte getPrintJutification() {
		return printJutification;
	}

	public void setPrintJutification(byte printJutification) {
		this.printJutification = printJutification;
	}
	
}
