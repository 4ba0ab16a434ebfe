package mx.com.evvelor.cv.helperobjects;

/**
 * Base of every request. Subclasses set action, the path that TCMContentRequest appends to the
 * REST base, and override fillJson to write the request body.
 */
public class TCMRequest extends TCMObject {

	private static final long serialVersionUID = 4129817304561278365L;

	protected String action = null;

	public TCMRequest() {
		super();
	}

	public String getAction() {
		return action;
	}
}
