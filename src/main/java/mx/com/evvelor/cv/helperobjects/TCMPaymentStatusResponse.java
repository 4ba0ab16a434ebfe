/*
 * Holds a payment status reply as sixteen string fields plus a nested TCMStatus, all marked
 * @Expose so TCMObject's Gson conversion reads and writes them. The three constructors all end in
 * init_params, which assigns every field through its setter. The JSON constructor parses into a
 * temporary instance and copies its values across. The no-argument constructor sets everything to
 * null, and the full constructor stores the values it is given.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

public class TCMPaymentStatusResponse  extends TCMObject {
	
	/**
	 * Every field starts null, and a key that is absent from parsed JSON leaves its field null.
	 */
	@Expose private String importe = null;
	@Expose private String pago = null;
	@Expose private String servicio = null;
	@Expose private String statusName = null;
	@Expose private String stransm = null;
	@Expose private String statusCode = null;
	@Expose private String operation = null;
	@Expose private String tipoPago = null;
	@Expose private String claveEntidad = null;
	@Expose private String ccur = null;
	@Expose private String val1 = null;
	@Expose private String val3 = null;
	@Expose private String periodo = null;
	@Expose private String emisor = null;
	@Expose private String fechaPago = null;
	@Expose private String codigoAutorizacion = null;
	/**
	 * Gson builds this nested object as a TCMStatus; toString prints it as an empty string when it
	 * is null.
	 */
	@Expose private TCMStatus status = null;
	
	public TCMPaymentStatusResponse() {
		// Passes null for all seventeen parameters, so the object matches the field defaults.
		this.init_params(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
	}
	
	public TCMPaymentStatusResponse(String json) {
		// from_json returns a separately parsed object instead of filling this one, so its values
		// are copied in below. If Gson returns null, as it does for null input, the getter calls
		// throw NullPointerException. Malformed JSON throws from Gson itself.
		TCMPaymentStatusResponse tmp = (TCMPaymentStatusResponse) this.from_json(json, TCMPaymentStatusResponse.class);
		// Arguments follow init_params order, where _status is sixteenth and _val3 seventeenth,
		// not the field declaration order in which val3 follows val1.
		this.init_params(tmp.getImporte(), tmp.getPago(), tmp.getServicio(), tmp.getStatusName(), tmp.getStransm(),
						 tmp.getStatusCode(), tmp.getOperation(), tmp.getTipoPago(), tmp.getClaveEntidad(), tmp.getCcur(),
						 tmp.getVal1(), tmp.getPeriodo(), tmp.getEmisor(), tmp.getFechaPago(), tmp.getCodigoAutorizacion(), tmp.getStatus(), tmp.getVal3() 
						 );
	}
	
	/**
	 * Values are stored as given, with no validation or trimming, and null is accepted for every
	 * parameter.
	 */
	public TCMPaymentStatusResponse(String _importe, String _pago, String _servicio, String _statusName, String _stransm,
									String _statusCode, String _operation, String _tipoPago, String _claveEntidad, String _ccur,
									String _val1, String _periodo, String _emisor, String _fechaPago, String _codigoAutorizacion, TCMStatus _status,
									String _val3) {
		this.init_params(_importe, _pago, _servicio, _statusName, _stransm, _statusCode, _operation, _tipoPago, _claveEntidad, _ccur, _val1, _periodo, _emisor, _fechaPago, _codigoAutorizacion, _status, _val3);
	}
	
	/**
	 * Assigns all fields in one place through the public setters; adding a field means extending
	 * this signature and all three constructor calls.
	 */
	private void init_params(String _importe, String _pago, String _servicio, String _statusName, String _stransm, String _statusCode,
							 String _operation, String _tipoPago, String _claveEntidad, String _ccur, String _val1, String _periodo,
							 String _emisor, String _fechaPago, String _codigoAutorizacion, TCMStatus _status, String _val3) {
		
		this.setImporte(_importe);
		this.setPago(_pago);
		this.setServicio(_servicio);
		this.setStatusName(_statusName);
		this.setStransm(_stransm);
		this.setStatusCode(_statusCode);
		this.setOperation(_operation);
		this.setTipoPago(_tipoPago);
		this.setClaveEntidad(_claveEntidad);
		this.setCcur(_ccur);
		this.setVal1(_val1);
		this.setPeriodo(_periodo);
		this.setEmisor(_emisor);
		this.setFechaPago(_fechaPago);
		this.setCodigoAutorizacion(_codigoAutorizacion);
		this.setStatus(_status);
		this.setVal3(_val3);
	}
	
	/**
	 * The accessors below read and write the fields directly with no checks; Gson bypasses them
	 * because it works on the fields themselves.
	 */
	public String getImporte() {
		return importe;
	}

	public void setImporte(String importe) {
		this.importe = importe;
	}

	public String getPago() {
		return pago;
	}

	public void setPago(String pago) {
		this.pago = pago;
	}

	public String getServicio() {
		return servicio;
	}

	public void setServicio(String servicio) {
		this.servicio = servicio;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public String getStransm() {
		return stransm;
	}

	public void setStransm(String stransm) {
		this.stransm = stransm;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getTipoPago() {
		return tipoPago;
	}

	public void setTipoPago(String tipoPago) {
		this.tipoPago = tipoPago;
	}

	public String getClaveEntidad() {
		return claveEntidad;
	}

	public void setClaveEntidad(String claveEntidad) {
		this.claveEntidad = claveEntidad;
	}

	public String getCcur() {
		return ccur;
	}

	public void setCcur(String ccur) {
		this.ccur = ccur;
	}

	public String getVal1() {
		return val1;
	}

	public void setVal1(String val1) {
		this.val1 = val1;
	}

	public String getPeriodo() {
		return periodo;
	}

	public void setPeriodo(String periodo) {
		this.periodo = periodo;
	}

	public String getEmisor() {
		return emisor;
	}

	public void setEmisor(String emisor) {
		this.emisor = emisor;
	}

	public String getFechaPago() {
		return fechaPago;
	}

	public void setFechaPago(String fechaPago) {
		this.fechaPago = fechaPago;
	}

	public String getCodigoAutorizacion() {
		return codigoAutorizacion;
	}

	public void setCodigoAutorizacion(String codigoAutorizacion) {
		this.codigoAutorizacion = codigoAutorizacion;
	}
	
	public TCMStatus getStatus() {
		return status;
	}

	public void setStatus(TCMStatus status) {
		this.status = status;
	}

	public String getVal3() {
		return val3;
	}

	public void setVal3(String val3) {
		this.val3 = val3;
	}

	/**
	 * Lists the fields in declaration order. A null string prints as null, but a null status
	 * prints as nothing, so the output ends in status=].
	 */
	@Override
	public String toString() {
		return "TCMPaymentStatusResponse [importe=" + importe + ", pago=" + pago + ", servicio=" + servicio
				+ ", statusName=" + statusName + ", stransm=" + stransm + ", statusCode=" + statusCode + ", operation="
				+ operation + ", tipoPago=" + tipoPago + ", claveEntidad=" + claveEntidad + ", ccur=" + ccur
				+ ", val1=" + val1 + ", val3=" + val3 + ", periodo=" + periodo + ", emisor=" + emisor + ", fechaPago=" + fechaPago
				+ ", codigoAutorizacion=" + codigoAutorizacion + ", status=" + (status != null ? status.toString() : "") + "]";
	}
}
