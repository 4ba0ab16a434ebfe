/*
 * Carries the four strings of a ticket request (user, password, approval code and order number) as
 * a serializable bean with a no-argument constructor, an all-fields constructor and a getter and
 * setter for each field; Constants lists its class name as TICKET_REQUEST_DTO.
 */
package mx.com.evvelor.cv.dto;

import java.io.Serializable;

public class TicketRequestDto  implements Serializable {

	/**
	 * A fixed version id keeps serialized instances readable across builds while the field set
	 * stays compatible.
	 */
	private static final long serialVersionUID = 958570458208633137L;

	private String user;
	private String password;
	private String codigoAprobacion;
	private String nroOrden;
	
	public TicketRequestDto() {
		super();
	}

	public TicketRequestDto(String user, String password,
			String codigoAprobacion, String nroOrden) {
		super();
		this.user = user;
		this.password = password;
		this.codigoAprobacion = codigoAprobacion;
		this.nroOrden = nroOrden;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCodigoAprobacion() {
		return codigoAprobacion;
	}

	public void setCodigoAprobacion(String codigoAprobacion) {
		this.codigoAprobacion = codigoAprobacion;
	}

	public String getNroOrden() {
		return nroOrden;
	}

	public void setNroOrden(String nroOrden) {
		this.nroOrden = nroOrden;
	}

}
