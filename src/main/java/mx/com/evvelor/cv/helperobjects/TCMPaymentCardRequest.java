/*
 * Holds the card payment fields that the EMV and swipe requests share, each marked with Gson's
 * @Expose. All three constructors end in init_params, which writes every field through its setter,
 * so a subclass that overrides a setter sees each value. The JSON constructor parses into a
 * temporary instance and copies its fields across, because a constructor cannot return the parsed
 * object in its own place. No constructor here sets action, so it stays null as TCMRequest leaves
 * it until a subclass assigns it.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

/**
 * Card payment fields shared by the EMV and swipe requests. Each subclass sets its own action and
 * writes these fields in its fillJson.
 */
public class TCMPaymentCardRequest extends TCMRequest {

	private static final long serialVersionUID = 6310298542271935548L;

	@Expose
	protected String token;
	@Expose
	protected String user;
	@Expose
	protected String password;
	@Expose
	protected String service;
	@Expose
	protected String stransm;
	@Expose
	protected String orderid;
	@Expose
	protected String concept;
	/**
	 * Boxed Float: the no-argument and JSON paths can leave it null, while the typed constructor's
	 * float is autoboxed on its way in.
	 */
	@Expose
	protected Float amount;
	@Expose
	protected String currency;
	@Expose
	protected String cvv;
	@Expose
	protected String period;
	@Expose
	protected String cardType;
	@Expose
	protected String email;
	@Expose
	protected String custdn;

	public TCMPaymentCardRequest() {
		super();
		// Passing fourteen nulls runs the same setters as the other constructors, so every field
		// starts null.
		init_params(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Parses into a throwaway instance and copies its card fields.
	 */
	public TCMPaymentCardRequest(String json) {
		super();
		// The result of from_json is cast to this class, and each getter's value on the parsed
		// copy becomes this instance's field.
		TCMPaymentCardRequest tmp = (TCMPaymentCardRequest) from_json(json, TCMPaymentCardRequest.class);
		init_params(tmp.getToken(), tmp.getUser(), tmp.getPassword(), tmp.getService(), tmp.getStransm(),
				tmp.getOrderid(), tmp.getConcept(), tmp.getAmount(), tmp.getCurrency(), tmp.getCvv(),
				tmp.getPeriod(), tmp.getCardType(), tmp.getEmail(), tmp.getCustdn());
	}

	public TCMPaymentCardRequest(String _token, String _user, String _password, String _service,
			String _stransm, String _orderid, String _concept, float _amount, String _currency,
			String _cvv, String _period, String _cardType, String _email, String _custdn) {
		super();
		init_params(_token, _user, _password, _service, _stransm, _orderid, _concept, _amount,
				_currency, _cvv, _period, _cardType, _email, _custdn);
	}

	/**
	 * Every parameter except _amount is a String, so two swapped arguments still compile and land
	 * in the wrong field; callers must keep this order.
	 */
	private void init_params(String _token, String _user, String _password, String _service,
			String _stransm, String _orderid, String _concept, Float _amount, String _currency,
			String _cvv, String _period, String _cardType, String _email, String _custdn) {
		setToken(_token);
		setUser(_user);
		setPassword(_password);
		setService(_service);
		setStransm(_stransm);
		setOrderid(_orderid);
		setConcept(_concept);
		// A float from the typed constructor arrives here already boxed to Float.
		setAmount(_amount);
		setCurrency(_currency);
		setCvv(_cvv);
		setPeriod(_period);
		setCardType(_cardType);
		setEmail(_email);
		setCustdn(_custdn);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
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

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getStransm() {
		return stransm;
	}

	public void setStransm(String stransm) {
		this.stransm = stransm;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	public Float getAmount() {
		return amount;
	}

	public void setAmount(Float amount) {
		this.amount = amount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCustdn() {
		return custdn;
	}

	public void setCustdn(String custdn) {
		this.custdn = custdn;
	}
}
