/*
 * Holds one transaction record with eleven values: an id, date, amount, concept, approval, order,
 * payer name, payment method, bank, last digits and currency. A record can start empty or be
 * filled from a JSON string, and both routes pass through init_params. Adding a field means adding
 * it to init_params, to its call in the JSON constructor and to a getter and setter pair. If the
 * JSON constructor is not updated, the new field stays null after parsing.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

public class TCMTransactions extends TCMObject {

	/**
	 * Version stamp used by Java serialization. Changing it stops older serialized forms from
	 * being read back.
	 */
	private static final long serialVersionUID = 7784130649059990622L;
	@Expose
	private Long transaccionId = null;
	@Expose
	private String fecha = null;
	@Expose
	private String importe = null;
	@Expose
	private String concepto = null;
	@Expose
	private String aprobacion = null;
	@Expose
	private String orden = null;
	@Expose
	private String nombrePagador = null;
	@Expose
	private String medioPago = null;

	@Expose
	private String banco = null;

	@Expose
	private String ultimosDigitos = null;

	@Expose
	private String moneda = null;



	/**
	 * Passes eleven nulls, so every field starts null, the same as its declared default.
	 */
	public TCMTransactions() {
		super();
		init_params(null, null, null, null, null, null, null, null, null, null, null);

	}

	public TCMTransactions(String json) {
		super();
		// The parsed temporary instance is read only through its getters, and the argument order
		// below must match the parameter order of init_params.
		TCMTransactions tmp = (TCMTransactions) from_json(json, TCMTransactions.class);
		init_params(tmp.getTransaccionId(), tmp.getFecha(), tmp.getImporte(), tmp.getConcepto(), tmp.getAprobacion(),
				tmp.getOrden(), tmp.getNombrePagador(), tmp.getMediodePago(),tmp.getBanco(), tmp.getUltimosDigitos(), tmp.getMoneda());
	}


	/**
	 * The parameter order puts orden before nombrePagador, while the body sets them the other way
	 * round. Order does not matter here because each setter touches only its own field.
	 */
	private void init_params(Long transaccionId, String fecha, String importe, String concepto, String aprobacion, String orden,
							 String nombrePagador, String medio, String banco, String ultimosDigitos, String moneda) {
		this.setTransaccionId(transaccionId);
		this.setFecha(fecha);
		this.setImporte(importe);
		this.setConcepto(concepto);
		this.setAprobacion(aprobacion);
		this.setNombrePagador(nombrePagador);
		this.setOrden(orden);
		this.setMediodePago(medio);
		this.setBanco(banco);
		this.setUltimosDigitos(ultimosDigitos);
		this.setMoneda(moneda);
	}

	public Long getTransaccionId() {
		return transaccionId;
	}

	public void setTransaccionId(Long transaccionId) {
		this.transaccionId = transaccionId;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getImporte() {
		return importe;
	}

	public void setImporte(String importe) {
		this.importe = importe;
	}

	public String getConcepto() {
		return concepto;
	}

	public void setConcepto(String concepto) {
		this.concepto = concepto;
	}

	public String getAprobacion() {
		return aprobacion;
	}

	public void setAprobacion(String aprobacion) {
		this.aprobacion = aprobacion;
	}
	
	public String getNombrePagador() {
		return nombrePagador;
	}

	public void setNombrePagador(String nombrePagador) {
		this.nombrePagador = nombrePagador;
	}

	public String getOrden() {
		return orden;
	}

	public void setOrden(String orden) {
		this.orden = orden;
	}

	/**
	 * The getter and setter names read MediodePago, but both read and write the medioPago field.
	 */
	public String getMediodePago() {
		return medioPago;
	}

	public void setMediodePago(String medio) {
		this.medioPago = medio;
	}
	
	public String getBanco() {
		return banco;
	}

	public void setBanco(String banco) {
		this.banco = banco;
	}
	
	public String getUltimosDigitos() {
		return ultimosDigitos;
	}

	public void setUltimosDigitos(String ultimosDigitos) {
		this.ultimosDigitos = ultimosDigitos;
	}
	
	public String getMoneda() {
		return moneda;
	}

	public void setMoneda(String moneda) {
		this.moneda = moneda;
	}
	

	@Override
	public String toString() {
		return "";
	}

}
