package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for the "payment/status" action: the status of the payment of an order, asked with the
 * caller's token.
 */
public class TCMPaymentStatusRequest extends TCMRequest {

	private static final long serialVersionUID = -5170383320646942197L;

	@Expose
	private String token;
	@Expose
	private String orderid;

	/**
	 * Parses into a throwaway instance and copies its token and order id.
	 */
	public TCMPaymentStatusRequest(String json) {
		super();
		TCMPaymentStatusRequest tmp = (TCMPaymentStatusRequest) from_json(json, TCMPaymentStatusRequest.class);
		init_params(tmp.getToken(), tmp.getOrderid());
	}

	private void init_params(String _token, String _orderid) {
		this.action = "payment/status";
		this.token = _token;
		this.orderid = _orderid;
	}

	public String getToken() {
		return token;
	}

	public String getOrderid() {
		return orderid;
	}

	@Override
	public void fillJson(JSONObject jo) throws JSONException {
		jo.put("token", this.token);
		jo.put("orderid", this.orderid);
	}
}
