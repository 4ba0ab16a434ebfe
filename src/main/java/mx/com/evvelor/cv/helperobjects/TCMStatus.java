/*
 * Pairs an Integer code with a message for a service reply. Both start null unless the
 * two-argument constructor sets them, and toString prints both, showing null for an unset one.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

/**
 * Status of a service reply: a code (0 on success) and its message.
 */
public class TCMStatus extends TCMObject {

	private static final long serialVersionUID = -2769431380857261354L;

	/**
	 * Integer rather than int, so a reply without a code leaves it null; the tests read 0 for
	 * success and -100 for a body that is not a JSON object.
	 */
	@Expose
	private Integer code = null;
	@Expose
	private String message = null;

	public TCMStatus() {
		super();
		init_params(null, null);
	}

	public TCMStatus(Integer _code, String _message) {
		super();
		init_params(_code, _message);
	}

	private void init_params(Integer _code, String _message) {
		setCode(_code);
		setMessage(_message);
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "TCMStatus [code=" + code + ", message=" + message + "]";
	}
}
