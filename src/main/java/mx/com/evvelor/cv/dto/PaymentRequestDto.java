/*
 * Holds the eight fields of a payment request. The four-argument constructor fills token, order,
 * concept and amount, and leaves service, email, period and currency null until their setters run.
 * The tests build it that way and put it in an intent under the key
 * "mx.com.evvelor.cv.dto.PaymentRequestDto".
 */
package mx.com.evvelor.cv.dto;

import java.io.Serializable;

/**
 * Serializable value holder with what a caller app puts in a payment intent. No field is
 * validated; the payment requests fill in the default service when none is given.
 */
public class PaymentRequestDto implements Serializable {

	private static final long serialVersionUID = -7120569841573320412L;

	private String token;
	private String order;
	private String concept;
	/**
	 * A primitive float, unlike the boxed Float of the card request, so an unset amount reads 0.0
	 * and is never null.
	 */
	private float amount;
	private String service;
	private String email;
	private String period;
	private String currency;

	public PaymentRequestDto() {
		super();
	}

	/**
	 * Example: the tests pass 150.5f here, and the chip screen's approval later reports it as
	 * "150.50".
	 */
	public PaymentRequestDto(String token, String order, String concept, float amount) {
		super();
		this.token = token;
		this.order = order;
		this.concept = concept;
		this.amount = amount;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

}
