/*
 * Builds the cancellation request, with action "cancellation/typed", from a DTO, a JSON string or
 * an explicit token, transaction id and amount; fillJson then writes those three values into an
 * org.json object. Each constructor sets the action, either directly or through init_params.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

import mx.com.evvelor.cv.dto.CancelRequestDto;

import org.json.JSONException;
import org.json.JSONObject;

public class TCMCancelRequest extends TCMRequest {

    @Expose
    private String token;
    @Expose
    private Long transactionId;
    @Expose
    private Float amount;

    public TCMCancelRequest() {
        init_params(null, null, null);
    }

    /**
     * Copies the fields straight from the DTO instead of calling init_params; a null DTO throws a
     * NullPointerException at the first getter.
     */
    public TCMCancelRequest(CancelRequestDto cancelRequestDto) {
        super();
        this.action = "cancellation/typed";
        this.token = cancelRequestDto.getToken();
        this.transactionId = cancelRequestDto.getTransactionId();
        this.amount = cancelRequestDto.getAmount();
    }

    /**
     * Lets from_json build a temporary instance from the JSON, then copies its three fields, and
     * init_params resets the action along the way.
     */
    public TCMCancelRequest(String json) {
        TCMCancelRequest tmp = (TCMCancelRequest) from_json(json,TCMCancelRequest.class);
        init_params(
                tmp.getToken(),
                tmp.getTransactionId(),
                tmp.getAmount());
    }

    public TCMCancelRequest(String _token, Long _transactionId, Float _amount) {
        init_params(_token,_transactionId,_amount);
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

    private void init_params(String _token, Long _transactionId, Float _amount) {
        action  = "cancellation/typed";
        setToken(_token);
        setTransactionId(_transactionId);
        setAmount(_amount);
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public void fillJson(JSONObject jo) throws JSONException {
        jo.put("token",token);
        jo.put("transactionId",transactionId);
        jo.put("amount",amount);
    }
}
