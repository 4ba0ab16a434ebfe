package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

/*
 * Object ready to treat the response from the print ticket command.
 */
public class TCMPrintTicketResponse extends TCMObject {
    /**
     * Amounts, dates and times are all kept as the text received; nothing here parses, rounds or
     * checks their format.
     */
    @Expose
    private String total     					= null;
    /**
     * Every field starts null, and no constructor sets any field. Any value can still be null when
     * read, so callers must check before using it.
     */
    @Expose
	private String direccion 					= null;
    @Expose
	private String razonSocial					= null;
    @Expose
    private String moneda						= null;
    @Expose
    private String horaTransaccion				= null;
    @Expose
    private String tarjeta						= null;
    @Expose
    private String referencia					= null;
    @Expose
    private String serie						= null;
    @Expose
    private String afiliacion					= null;
    @Expose
    private String tipoPago						= null;
    @Expose
    private String comercio						= null;
    @Expose
    private String autorizacion					= null;
    @Expose
    private String tipoOperacion				= null;
    @Expose
    private String titular						= null;
    @Expose
	private String emisor						= null;
    /**
     * Stored as a plain string exactly as set; no encoding or length rule is applied here.
     */
    @Expose
    private String firma						= null;
    /**
     * Opaque text; this class does not split or interpret it.
     */
    @Expose
    private String extraParams					= null;
    /**
     * Date and time are separate strings and nothing checks that they agree.
     */
    @Expose
    private String fechaTransaccion				= null;
    /**
     * monto and total are separate fields and nothing here keeps them in step.
     */
    @Expose
    private String monto						= null;
    /**
     * Unlike the other fields this is an object, so toString handles its null case separately.
     */
    @Expose
    private TCMStatus status 					= null;
    @Expose
	private String error     					= null;

     /*
     * default constructor
     */
    public TCMPrintTicketResponse() {}

    /**
	 * @return the total
	 */
	public String getTotal() {
		return total;
	}

	/**
	 * @param total the total to set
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
	 * @param direccion the direccion to set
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
	 * @param razonSocial the razonSocial to set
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
	 * @param moneda the moneda to set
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
	 * @param horaTransaccion the horaTransaccion to set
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
	 * @param tarjeta the tarjeta to set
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
	 * @param referencia the referencia to set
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
	 * @param serie the serie to set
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
	 * @param afiliacion the afiliacion to set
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
	 * @param tipoPago the tipoPago to set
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
	 * @param comercio the comercio to set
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
	 * @param autorizacion the autorizacion to set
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
	 * @param tipoOperacion the tipoOperacion to set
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
	 * @param titular the titular to set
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
	 * @param emisor the emisor to set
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
	 * @param firma the firma to set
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
	 * @param extraParams the extraParams to set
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
	 * @param fechaTransaccion the fechaTransaccion to set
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
	 * @param monto the monto to set
	 */
	public void setMonto(String monto) {
		this.monto = monto;
	}

	/**
	 * @return the status
	 */
	public TCMStatus getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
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
	 * @param error the error to set
	 */
	public void setError(String error) {
		this.error = error;
	}

	/**
	 * A null status prints as an empty string. Every other null field prints as the text "null"
	 * through string concatenation. Status comes first, ahead of the declaration order.
	 */
	@Override
	public String toString() {
		return "TCMPrintTicketResponse [status=" + (status != null ? status.toString() : "")
				+ ", total=" + total
				+ ", direccion=" + direccion
				+ ", razonSocial=" + razonSocial
				+ ", moneda=" + moneda
				+ ", horaTransaccion=" + horaTransaccion
				+ ", tarjeta=" + tarjeta
				+ ", referencia=" + referencia
				+ ", serie=" + serie
				+ ", afiliacion=" + afiliacion
				+ ", tipoPago=" + tipoPago
				+ ", comercio=" + comercio
				+ ", autorizacion=" + autorizacion
				+ ", tipoOperacion=" + tipoOperacion
				+ ", titular=" + titular
				+ ", emisor=" + emisor
				+ ", firma=" + firma
				+ ", extraParams=" + extraParams
				+ ", fechaTransaccion=" + fechaTransaccion
				+ ", monto=" + monto
				+ ", error=" + error	+ "]";
	}

	
	
}
