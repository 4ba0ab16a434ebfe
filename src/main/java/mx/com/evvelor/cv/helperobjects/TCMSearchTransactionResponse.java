/*
 * Holds one transaction record from a search reply. The record stays null until setTransactions is
 * called, and toString then prints empty brackets.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

public class TCMSearchTransactionResponse extends TCMObject {

	@Expose
	private TCMTransactions transaction = null;
	

	public TCMSearchTransactionResponse() {
		super();
		init_params(null);
	}

	/**
	 * Only the no-argument constructor calls this, with null.
	 */
	private void init_params(TCMTransactions t) {

		this.setTransactions(t);
	}

	public TCMTransactions getTransactions() {
		return transaction;
	}

	public void setTransactions(TCMTransactions transaction) {
		this.transaction = transaction;
	}

	

	@Override
	public String toString() {
		return new StringBuilder()
				.append("TCMTransactionResponse [")
				.append(transaction != null ? transaction.toString() : "")
				.append("]")
				.toString();
	}

}
