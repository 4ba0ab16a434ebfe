package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

/**
 * Receipt data for a ticket. Every value, amounts and dates included, is held as a String, so no
 * numeric or date check happens in this class.
 */
public class TCMTicketResponse extends TCMResponse {

	@Expose
	private String aid = null;

	@Expose
	private String criptograma = null;

	/**
	 * total and monto are separate text fields. Nothing here keeps them in agreement.
	 */
	@Expose
	private String total = null;

	@Expose
	private String direccion = null;


	@Expose
	private String razonSocial = null;

	@Expose
	private String moneda = null;

	@Expose
	private String horaTransaccion = null;

	@Expose
	private String tarjeta = null;

	@Expose
	private String referencia = null;

	@Expose
	private String serie = null;

	@Expose
	private String afiliacion = null;

	@Expose
	private String tipoPago = null;

	@Expose
	private String comercio = null;

	@Expose
	private String autorizacion = null;

	@Expose
	private String tipoOperacion = null;
	@Expose
	private String titular = null;
	@Expose
	private String emisor = null;
	@Expose
	private String firma = null;
	/**
	 * A single string, not a map. Any structure inside it is left to the reader.
	 */
	@Expose
	private String extraParams = null;
	@Expose
	private String fechaTransaccion = null;
	@Expose
	private String monto = null;

	/**
	 * getStatus and setStatus below override TCMResponse and read and write only this field.
	 */
	@Expose
	private TCMStatus status = null;

	@Expose
	private String error = null;


	/**
	 * Writes the same direccion field as setDireccion. Whichever of the two is called last wins.
	 */
	public void setDireccion2(String direccion) {
		this.direccion = direccion;
	}

	/**
	 * @return the aid
	 */
	public String getAid() {
		return aid;
	}

	/**
	 * @param aid
	 *            the aid to set
	 */
	public void setAid(String aid) {
		this.aid = aid;
	}

	/**
	 * @return the criptograma
	 */
	public String getCriptograma() {
		return criptograma;
	}

	/**
	 * @param criptograma
	 *            the criptograma to set
	 */
	public void setCriptograma(String criptograma) {
		this.criptograma = criptograma;
	}

	/**
	 * @return the total
	 */
	public String getTotal() {
		return total;
	}

	/**
	 * @param total
	 *            the total to set
	 */
	public void setTotal(String total) {
		this.total = total;
	}

	/**
	 * @return the direccion
	 */
	public String getDireccion() {
		return direccion;
	}

	/**
	 * @param direccion
	 *            the direccion to set
	 */
	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	/**
	 * @return the razonSocial
	 */
	public String getRazonSocial() {
		return razonSocial;
	}

	/**
	 * @param razonSocial
	 *            the razonSocial to set
	 */
	public void setRazonSocial(String razonSocial) {
		this.razonSocial = razonSocial;
	}

	/**
	 * @return the moneda
	 */
	public String getMoneda() {
		return moneda;
	}

	/**
	 * @param moneda
	 *            the moneda to set
	 */
	public void setMoneda(String moneda) {
		this.moneda = moneda;
	}

	/**
	 * @return the horaTransaccion
	 */
	public String getHoraTransaccion() {
		return horaTransaccion;
	}

	/**
	 * @param horaTransaccion
	 *            the horaTransaccion to set
	 */
	public void setHoraTransaccion(String horaTransaccion) {
		this.horaTransaccion = horaTransaccion;
	}

	/**
	 * @return the tarjeta
	 */
	public String getTarjeta() {
		return tarjeta;
	}

	/**
	 * @param tarjeta
	 *            the tarjeta to set
	 */
	public void setTarjeta(String tarjeta) {
		this.tarjeta = tarjeta;
	}

	/**
	 * @return the referencia
	 */
	public String getReferencia() {
		return referencia;
	}

	/**
	 * @param referencia
	 *            the referencia to set
	 */
	public void setReferencia(String referencia) {
		this.referencia = referencia;
	}

	/**
	 * @return the serie
	 */
	public String getSerie() {
		return serie;
	}

	/**
	 * @param serie
	 *            the serie to set
	 */
	public void setSerie(String serie) {
		this.serie = serie;
	}

	/**
	 * @return the afiliacion
	 */
	public String getAfiliacion() {
		return afiliacion;
	}

	/**
	 * @param afiliacion
	 *            the afiliacion to set
	 */
	public void setAfiliacion(String afiliacion) {
		this.afiliacion = afiliacion;
	}

	/**
	 * @return the tipoPago
	 */
	public String getTipoPago() {
		return tipoPago;
	}

	/**
	 * @param tipoPago
	 *            the tipoPago to set
	 */
	public void setTipoPago(String tipoPago) {
		this.tipoPago = tipoPago;
	}

	/**
	 * @return the comercio
	 */
	public String getComercio() {
		return comercio;
	}

	/**
	 * @param comercio
	 *            the comercio to set
	 */
	public void setComercio(String comercio) {
		this.comercio = comercio;
	}

	/**
	 * @return the autorizacion
	 */
	public String getAutorizacion() {
		return autorizacion;
	}

	/**
	 * @param autorizacion
	 *            the autorizacion to set
	 */
	public void setAutorizacion(String autorizacion) {
		this.autorizacion = autorizacion;
	}

	/**
	 * @return the tipoOperacion
	 */
	public String getTipoOperacion() {
		return tipoOperacion;
	}

	/**
	 * @param tipoOperacion
	 *            the tipoOperacion to set
	 */
	public void setTipoOperacion(String tipoOperacion) {
		this.tipoOperacion = tipoOperacion;
	}

	/**
	 * @return the titular
	 */
	public String getTitular() {
		return titular;
	}

	/**
	 * @param titular
	 *            the titular to set
	 */
	public void setTitular(String titular) {
		this.titular = titular;
	}

	/**
	 * @return the emisor
	 */
	public String getEmisor() {
		return emisor;
	}

	/**
	 * @param emisor
	 *            the emisor to set
	 */
	public void setEmisor(String emisor) {
		this.emisor = emisor;
	}

	/**
	 * @return the firma
	 */
	public String getFirma() {
		return firma;
	}

	/**
	 * @param firma
	 *            the firma to set
	 */
	public void setFirma(String firma) {
		this.firma = firma;
	}

	/**
	 * @return the extraParams
	 */
	public String getExtraParams() {
		return extraParams;
	}

	/**
	 * @param extraParams
	 *            the extraParams to set
	 */
	public void setExtraParams(String extraParams) {
		this.extraParams = extraParams;
	}

	/**
	 * @return the fechaTransaccion
	 */
	public String getFechaTransaccion() {
		return fechaTransaccion;
	}

	/**
	 * @param fechaTransaccion
	 *            the fechaTransaccion to set
	 */
	public void setFechaTransaccion(String fechaTransaccion) {
		this.fechaTransaccion = fechaTransaccion;
	}

	/**
	 * @return the monto
	 */
	public String getMonto() {
		return monto;
	}

	/**
	 * @param monto
	 *            the monto to set
	 */
	public void setMonto(String monto) {
		this.monto = monto;
	}

	/**
	 * @return the status
	 */
	@Override
	public TCMStatus getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	@Override
	public void setStatus(TCMStatus status) {
		this.status = status;
	}

	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/**
	 * @param error
	 *            the error to set
	 */
	public void setError(String error) {
		this.error = error;
	}


	/**
	 * The label reads TCMPrintTicketResponse. A null status prints as empty text, but any other
	 * null field prints as "null", because StringBuilder appends that word for a null String. aid
	 * and criptograma are not included. For example, with total "150.00" and nothing else set, the
	 * output starts "TCMPrintTicketResponse [status=, total=150.00, direccion=null".
	 */
	@Override
	public String toString() {
		return new StringBuilder().append("TCMPrintTicketResponse [")
				.append("status=")
				.append(status != null ? status.toString() : "")
				.append(", total=").append(total).append(", direccion=")
				.append(direccion).append(", razonSocial=").append(razonSocial)
				.append(", moneda=").append(moneda)
				.append(", horaTransaccion=").append(horaTransaccion)
				.append(", tarjeta=").append(tarjeta).append(", referencia=")
				.append(referencia).append(", serie=").append(serie)
				.append(", afiliacion=").append(afiliacion)
				.append(", tipoPago=").append(tipoPago).append(", comercio=")
				.append(comercio).append(", autorizacion=")
				.append(autorizacion).append(", tipoOperacion=")
				.append(tipoOperacion).append(", titular=").append(titular)
				.append(", emisor=").append(emisor).append(", firma=")
				.append(firma).append(", extraParams=").append(extraParams)
				.append(", fechaTransaccion=").append(fechaTransaccion)
				.append(", monto=").append(monto).append(", error=")
				.append(error).append("]").toString();
	}

}
