// Stand-in for the pinpad maker's Bluetooth SDK (a device, not available here).
// In the stand-in this class is a plain holder of swiped-card (magnetic stripe) data, handed in
// through the constructor.
package mx.com.evvelor.blueadquira.primitives;

import java.io.Serializable;

public class MSRE implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] trackData;
	private byte[] ksn;
	private String accountName;

	public MSRE(byte[] trackData, byte[] ksn, String accountName) {
		this.trackData = trackData;
		this.ksn = ksn;
		this.accountName = accountName;
	}

	public byte[] getTrackData() {
		return trackData;
	}

	/**
	 * Length of the track data; 0 when there is none.
	 */
	public int getTrackDataLength() {
		return trackData == null ? 0 : trackData.length;
	}

	/**
	 * Length of the KSN; 0 when there is none.
	 */
	public int getKsnLength() {
		return ksn == null ? 0 : ksn.length;
	}

	public String getAccountName() {
		return accountName;
	}
}
