/*
 * Builds the request for the "emv/ticket" action from four strings: user, password, approval code
 * and order number. They can come from a ticket DTO, a JSON string or direct arguments. Each route
 * sets the action and all four fields, and fillJson writes them out under keys that match the
 * field names.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

import mx.com.evvelor.cv.dto.TicketRequestDto;

import org.json.JSONException;
import org.json.JSONObject;

public class TCMTicketRequest extends TCMRequest {

	@Expose
	private String user;

	@Expose
	private String password;

	@Expose
	private String codigoAprobacion;

	@Expose
	private String nroOrden;

	public TCMTicketRequest() {
		super();
		init_params(null, null, null, null);

	}


	/**
	 * Copies the four DTO values straight into the fields and sets the action itself, so a change
	 * to init_params does not reach this path.
	 */
	public TCMTicketRequest (TicketRequestDto dtoTicketRequest){
		super ();
		this.action = "emv/ticket";
		this.user=dtoTicketRequest.getUser();
		this.password=dtoTicketRequest.getPassword();
		this.codigoAprobacion=dtoTicketRequest.getCodigoAprobacion();
		this.nroOrden=dtoTicketRequest.getNroOrden();

	}

	public TCMTicketRequest(String json) {
		super();
		// The temporary instance from the inherited from_json is used only as a source for the
		// four getters, and only those values are kept.
		TCMTicketRequest tmp = (TCMTicketRequest) from_json(json, TCMTicketRequest.class);
		init_params(tmp.getUser(), tmp.getPassword(), tmp.getCodigoAprobacion(),
				tmp.getNroOrden());
	}

	public TCMTicketRequest(String user, String password,
			String codigoAprobacion, String nroOrden) {
		super();
		init_params(user, password, codigoAprobacion, nroOrden);
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the codigoAprobacion
	 */
	public String getCodigoAprobacion() {
		return codigoAprobacion;
	}

	/**
	 * @param codigoAprobacion
	 *            the codigoAprobacion to set
	 */
	public void setCodigoAprobacion(String codigoAprobacion) {
		this.codigoAprobacion = codigoAprobacion;
	}

	/**
	 * @return the nroOrden
	 */
	public String getNroOrden() {
		return nroOrden;
	}

	/**
	 * @param nroOrden
	 *            the nroOrden to set
	 */
	public void setNroOrden(String nroOrden) {
		this.nroOrden = nroOrden;
	}

	/**
	 * Every constructor except the DTO one routes through here, so the action string is set in one
	 * place for those paths.
	 */
	private void init_params(String user, String password,
			String codigoAprobacion, String nroOrden) {
		this.action = "emv/ticket";
		this.setUser(user);
		this.setPassword(password);
		this.setCodigoAprobacion(codigoAprobacion);
		this.setNroOrden(nroOrden);
	}

	@Override
	public void fillJson(JSONObject o) throws JSONException {
		// A null value makes org.json's put omit that key, so a request built with the no-argument
		// constructor produces an empty object.
		o.put("user", this.user);
		o.put("password", this.password);
		o.put("codigoAprobacion", this.codigoAprobacion);
		o.put("nroOrden", this.nroOrden);
	}

	/**
	 * Returns an empty string instead of listing the fields.
	 */
	@Override
	public String toString() {
		return "";
	}
}
