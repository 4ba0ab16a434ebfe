/*
 * Builds the card-swipe payment request, action "paymentSwipe", adding tracks, a fallback flag and
 * a ticket flag to the card request fields inherited from TCMPaymentCardRequest. It can be filled
 * from a JSON string, from explicit values or from a PaymentRequestDto, and fillJson writes the
 * result into an org.json object. The ticket field starts true through its initializer, which runs
 * after the superclass constructor and before each constructor body.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

import mx.com.evvelor.cv.dto.PaymentRequestDto;

import org.json.JSONException;
import org.json.JSONObject;

public class TCMPaymentSwipeRequest extends TCMPaymentCardRequest 
{
	@Expose
	private String tracks;
	@Expose
	private Boolean fallback;
	@Expose
	private Boolean ticket = true;
	
	public TCMPaymentSwipeRequest() 
	{
		super();
		init_params(null, null);
	}
	
	/**
	 * After super(json), from_json parses the text again into a temporary swipe request so tracks
	 * and fallback can be copied; ticket is not copied and keeps its initializer value.
	 */
	public TCMPaymentSwipeRequest(String json) 
	{
		super(json);
		TCMPaymentSwipeRequest tmp = (TCMPaymentSwipeRequest) from_json(json,TCMPaymentSwipeRequest.class);
		init_params(tmp.getTracks(),tmp.getFallback());
	}

	public TCMPaymentSwipeRequest(String _token, 
								  String _service, 
								  String _orderid,
								  String _concept, 
								  float _amount,
								  String cvv,
								  boolean fallback) 
	{
		// The arguments map by position onto the fourteen-parameter parent constructor: token,
		// then null user, password and stransm, then service, orderid, concept and amount, then
		// null currency, then cvv, then null period, cardType, email and custdn.
		super(_token, null, null, _service, null, _orderid, _concept, _amount, null, cvv, null, null, null, null);
		// init_params sets the action and clears tracks; the caller's fallback value on the next
		// line replaces the false set here.
		init_params(null,false);
		this.setFallback(fallback);
		this.setTicket(true);
	}
	
	public TCMPaymentSwipeRequest(String _token, 
								  String _user,
								  String _password, 
								  String _service, 
								  String _stransm,
								  String _orderid,
								  String _concept, 
								  float _amount,
								  String _currency,
								  String _cvv,
								  String _period,
								  String _cardType,
								  String _email,
								  String _custdn,
								  String _tracks,
								  Boolean _fallback) 
	{
		super(_token, 
			  _user, 
			  _password, 
			  _service, 
			  _stransm, 
			  _orderid, 
			  _concept, 
			  _amount, 
			  _currency, 
			  _cvv, 
			  _period, 
			  _cardType, 
			  _email, 
			  _custdn );		
		init_params(_tracks,_fallback);
	}	

	public TCMPaymentSwipeRequest(PaymentRequestDto paymentRequestDto) 
	{
		super();
		this.action = "paymentSwipe";
		
		this.setToken(paymentRequestDto.getToken());
		this.setConcept(paymentRequestDto.getConcept());
		this.setAmount(paymentRequestDto.getAmount());
		this.setOrderid(paymentRequestDto.getOrder());
		this.setService(paymentRequestDto.getService());
		this.setEmail(paymentRequestDto.getEmail());
		this.setPeriod(paymentRequestDto.getPeriod());
		this.setCurrency(paymentRequestDto.getCurrency());
	
		// For example, a DTO with no service yields service "120"; this constructor skips
		// init_params, so tracks and fallback stay null.
		if(this.getService() == null)
		this.setService(Constants.DEFAULT_SERVICE);
	}

	private void init_params(String _tracks, Boolean _fallback) 
	{		
        this.action = "paymentSwipe";
		setTracks(_tracks);
		setFallback(_fallback);
	}

	public String getTracks() 
	{
		return tracks;
	}

	public void setTracks(String tracks) 
	{
		this.tracks = tracks;
	}

	public Boolean getFallback() 
	{
		return fallback;
	}

	public void setFallback(Boolean fallback) 
	{
		this.fallback = fallback;
	}

	public Boolean getTicket() {
		return ticket;
	}

	public void setTicket(Boolean ticket) {
		this.ticket = ticket;
	}

	@Override
	public void fillJson(JSONObject jo) 
	throws JSONException 
	{
		jo.put("token",this.token);
        jo.put("user",this.user);
        jo.put("password",this.password);
        jo.put("service",this.service);
        jo.put("orderid",this.orderid);
        jo.put("concept",this.concept);
        jo.put("period",this.period);
        jo.put("amount",this.amount);
        jo.put("currency",this.currency);
        jo.put("cvv", this.cvv);
        jo.put("tracks", this.tracks);
        jo.put("fallback", this.fallback);
        jo.put("ticket", this.ticket);
        jo.put("email", this.email);
	}
}
