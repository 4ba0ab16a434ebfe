/*
 * Builds the request for the "report/transaction" action from a cancel DTO, a JSON string or a
 * token and transaction id given directly. Each constructor sets the action and both fields, and
 * fillJson later copies the two values into the outgoing JSON object.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

import mx.com.evvelor.cv.dto.CancelRequestDto;

import org.json.JSONException;
import org.json.JSONObject;

public class TCMSearchTransactionRequest extends TCMRequest {

	@Expose
	private String token; // Token a consultar
	@Expose
	private Long transactionId;


	public TCMSearchTransactionRequest (){
		super ();
		init_params (null, null);
	}
	
	public TCMSearchTransactionRequest (CancelRequestDto cancelRequestDto){
		super ();
		this.action = "report/transaction";
		this.token=cancelRequestDto.getToken();
		this.transactionId=cancelRequestDto.getTransactionId();

	}
	public TCMSearchTransactionRequest (String json){
		super ();
		// Parses into a temporary instance through the inherited from_json, then keeps only its
		// token and id.
		TCMSearchTransactionRequest tmp = (TCMSearchTransactionRequest) from_json(json, TCMSearchTransactionRequest.class);

		init_params (tmp.getToken(), tmp.getTransactionId());
	}

    public TCMSearchTransactionRequest (String token, Long transactionId){
            super ();
            init_params (token, transactionId);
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

	private void init_params(String token,  Long transactionId) {
		this.action = "report/transaction";
		this.setToken(token);

		this.setTransactionId(transactionId);

	}
	@Override
	public void fillJson(JSONObject o) throws JSONException
	{
			// org.json's put leaves the key out when the value is null, so an unset token is
			// simply absent.
			o.put("token", this.token);

			// The transaction id is sent under the key "id", not "transactionId".
			o.put("id", this.transactionId);

	}

	@Override
	public String toString() {
		return "";
	}


}
