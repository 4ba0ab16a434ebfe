/*
 * Adds the payment result fields (amount, paymentDate, authCode, transactionId and cc, all
 * strings) to the status and response of TCMResponse. The JSON constructor lets the parent copy
 * status and response, then parses the same text into a temporary swipe response and copies these
 * five fields from it. The fields are protected so TCMPaymentEMVResponse can read them in its own
 * toString.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

public class TCMPaymentSwipeResponse extends TCMResponse 
{

	private static final long serialVersionUID = -8931709643567294934L;
	/**
	 * The amount is kept as text as received, unlike the Float amount in the cancel request.
	 */
	@Expose
	protected String amount;
	@Expose
	protected String paymentDate;
	@Expose
	protected String authCode;
	@Expose
	protected String transactionId;
	@Expose
	protected String cc;
	
	public TCMPaymentSwipeResponse() 
	{
    	super();
        init_params(null, null, null, null, null);
    }

	public TCMPaymentSwipeResponse(String json) 
	{
		super(json);
		TCMPaymentSwipeResponse tmp = (TCMPaymentSwipeResponse) 
				from_json(json,TCMPaymentSwipeResponse.class);
		
		init_params(tmp.getAmount(),
				tmp.getPaymentDate(),
				tmp.getAuthCode(),
				tmp.getTransactionId(), 
				tmp.getCc());
	}
	
	public TCMPaymentSwipeResponse(
			TCMStatus _status, 
			String _response, 
			String _amount,
            String _paymentDate, 
            String _authCode, 
            String _transactionId,
            String _cc) 
	{
		// The parent is set first, then the five payment fields; the arguments pass through
		// without conversion.
		super(_status,_response);
		init_params(_amount,
				_paymentDate,
				_authCode,
				_transactionId, 
				_cc);
	}
	
	/**
	 * The arguments follow the field order: amount, date, auth code, transaction id, cc.
	 */
	private void init_params(String _amount,String _paymentDate,String _authCode,String _transactionId,String _cc) 
	{
		setAmount(_amount);
		setPaymentDate(_paymentDate);
		setAuthCode(_authCode);
		setTransactionId(_transactionId);
		setCc(_cc);
	}

	public String getAmount() 
	{
		return amount;
	}

	public void setAmount(String amount) 
	{
		this.amount = amount;
	}

	public String getPaymentDate() 
	{
		return paymentDate;
	}

	public void setPaymentDate(String paymentDate) 
	{
		this.paymentDate = paymentDate;
	}

	public String getAuthCode() 
	{
		return authCode;
	}

	public void setAuthCode(String authCode) 
	{
		this.authCode = authCode;
	}

	public String getTransactionId() 
	{
		return transactionId;
	}

	public void setTransactionId(String transactionId) 
	{
		this.transactionId = transactionId;
	}

	public String getCc() 
	{
		return cc;
	}

	public void setCc(String cc) 
	{
		this.cc = cc;
	}

	@Override
	public String toString() 
	{
		// Leaves out the inherited status and response.
		return "TCMPaymentSwipeResponse [amount=" + amount + ", paymentDate=" + paymentDate + ", authCode="
				+ authCode + ", transactionId=" + transactionId + ", cc=" + cc + "]";
	}
}
