// Stand-in for the pinpad maker's Bluetooth SDK (a device, not available here).
// In the stand-in this class is a plain holder of chip-card (EMV) data; a test hands the data in
// through the setters.
package mx.com.evvelor.blueadquira.primitives;

import java.io.Serializable;

public class EMV implements Serializable {

	private static final long serialVersionUID = 1L;

	private float amount;
	private String terminalID;
	private String CVR;
	private String tag5F34;
	private String tag9F26;
	private String tag9F27;
	private String TLV;
	private String cardholderName;
	private String trackII;
	private String pan;
	private String expiredDate;
	private String confirmationStatus;
	private String AID;
	private boolean sFlag;

	public EMV() {
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getTerminalID() {
		return terminalID;
	}

	public void setTerminalID(String terminalID) {
		this.terminalID = terminalID;
	}

	public String getCVR() {
		return CVR;
	}

	public void setCVR(String CVR) {
		this.CVR = CVR;
	}

	public String getTag5F34() {
		return tag5F34;
	}

	public void setTag5F34(String tag5F34) {
		this.tag5F34 = tag5F34;
	}

	public String getTag9F26() {
		return tag9F26;
	}

	public void setTag9F26(String tag9F26) {
		this.tag9F26 = tag9F26;
	}

	public String getTag9F27() {
		return tag9F27;
	}

	public void setTag9F27(String tag9F27) {
		this.tag9F27 = tag9F27;
	}

	public String getTLV() {
		return TLV;
	}

	public void setTLV(String TLV) {
		this.TLV = TLV;
	}

	public String getCardholderName() {
		return cardholderName;
	}

	public void setCardholderName(String cardholderName) {
		this.cardholderName = cardholderName;
	}

	public String getTrackII() {
		return trackII;
	}

	public void setTrackII(String trackII) {
		this.trackII = trackII;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	/**
	 * The PAN with every character but the last 4 replaced by '*'; null when there is no PAN.
	 */
	public String getMaskedPan() {
		if (pan == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(pan.length());
		int keepFrom = pan.length() - 4;
		for (int i = 0; i < pan.length(); i++) {
			sb.append(i < keepFrom ? '*' : pan.charAt(i));
		}
		return sb.toString();
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	public String getConfirmationStatus() {
		return confirmationStatus;
	}

	public void setConfirmationStatus(String confirmationStatus) {
		this.confirmationStatus = confirmationStatus;
	}

	public String getAID() {
		return AID;
	}

	public void setAID(String AID) {
		this.AID = AID;
	}

	public boolean getsFlag() {
		return sFlag;
	}

	public void setsFlag(boolean sFlag) {
		this.sFlag = sFlag;
	}
}
