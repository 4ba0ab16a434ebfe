/*
 * Adds error, extraParams and criptograma to the swipe payment response, forming the chain
 * TCMResponse, TCMPaymentSwipeResponse, TCMPaymentEMVResponse. The JSON constructor passes the
 * text up the chain, so each level parses it once into a temporary instance of its own class and
 * copies only its own fields; the same text is therefore parsed three times.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

public class TCMPaymentEMVResponse extends TCMPaymentSwipeResponse
{

	private static final long serialVersionUID = -4194461430568969328L;

	@Expose
	private String error;
	@Expose
	private String extraParams;
	@Expose
	private String criptograma;
	
	public TCMPaymentEMVResponse() 
	{
    	super();
        init_params(null, null, null);
    }

	public TCMPaymentEMVResponse(String json) 
	{
		super(json);
		TCMPaymentEMVResponse tmp = (TCMPaymentEMVResponse) 
				from_json(json,TCMPaymentEMVResponse.class);
		
		init_params(
				tmp.getError(),
				tmp.getExtraParams(),
				tmp.getCriptograma());
	}
	
	public TCMPaymentEMVResponse(
			TCMStatus _status, 
			String _response, 
			String _amount,
            String _paymentDate, 
            String _authCode, 
            String _transactionId,
            String _cc,
            String _error,
            String _extraParams,
            String _criptograma) 
	{
		// The first seven arguments go up unchanged, in the order the parent constructor expects;
		// only the last three are kept at this level.
		super(_status, 
			  _response, 
			  _amount, 
			  _paymentDate, 
			  _authCode, 
			  _transactionId, 
			  _cc);
		
		init_params(_error, _extraParams, _criptograma);
	}
	
	private void init_params(String _error, String _extraParams, String _criptograma) 
	{
		setError(_error);
		setExtraParams(_extraParams);
		setCriptograma(_criptograma);
	}
	
	public String getError() 
	{
		return error;
	}

	public void setError(String error) 
	{
		this.error = error;
	}

	public String getExtraParams() 
	{
		return extraParams;
	}

	public void setExtraParams(String extraParams) 
	{
		this.extraParams = extraParams;
	}

	public String getCriptograma() 
	{
		return criptograma;
	}

	public void setCriptograma(String criptograma) 
	{
		this.criptograma = criptograma;
	}

	@Override
	public String toString() 
	{
		// Lists the inherited payment fields and the three EMV fields, but not status or response.
		return "TCMPaymentEMVResponse [amount=" + amount + ", paymentDate=" + paymentDate + ", authCode=" + authCode
				+ ", transactionId=" + transactionId + ", cc=" + cc + ", criptograma=" + criptograma + ", error="
				+ error + ", extraParams=" + extraParams + "]";
	}
}
