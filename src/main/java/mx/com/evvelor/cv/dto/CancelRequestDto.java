/*
 * Carries the token, transaction id and amount of a cancel request, set either by the
 * three-argument constructor or by the no-argument one followed by the setters.
 */
package mx.com.evvelor.cv.dto;

import java.io.Serializable;

/**
 * Serializable value holder with what a caller app puts in the cancel intent.
 */
public class CancelRequestDto implements Serializable {

	private static final long serialVersionUID = 2236081458830374425L;

	private String token;
	/**
	 * Boxed types, so an unset transaction id or amount stays null rather than 0.
	 */
	private Long transactionId;
	private Float amount;

	public CancelRequestDto() {
		super();
	}

	public CancelRequestDto(String token, Long transactionId, Float amount) {
		super();
		this.token = token;
		this.transactionId = transactionId;
		this.amount = amount;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(Long transactionId) {
		this.transactionId = transactionId;
	}

	public Float getAmount() {
		return amount;
	}

	public void setAmount(Float amount) {
		this.amount = amount;
	}

}
