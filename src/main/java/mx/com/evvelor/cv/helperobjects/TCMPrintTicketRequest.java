/*
 * Builds the parameters of a printTicket request: user, password, token and transaction id. The
 * action field inherited from TCMRequest is set to printTicket. Each constructor goes through
 * init_params, and fillJson writes the four values into a JSONObject supplied by the caller.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Object capable to work as a requested parameter for the print ticket request command.
 */
public class TCMPrintTicketRequest extends TCMRequest {
	@Expose
    private String user;
	@Expose
	private String password;
	@Expose
	private String token;
	@Expose
	private String idTransaccion;
	
	public TCMPrintTicketRequest(){
		init_params(null, null, null, null);
	}
	
	public TCMPrintTicketRequest(String json){
		// Parses into a temporary instance, then copies its four fields through init_params.
		TCMPrintTicketRequest tmp = (TCMPrintTicketRequest)from_json(json, TCMPrintTicketRequest.class);
		init_params(tmp.getUser(), tmp.getPassword(), tmp.getToken(), tmp.getIdTransaccion());
	}
	
	public TCMPrintTicketRequest(String _user, String _password, String _token, String _idTransaccion){
		init_params(_user, _password, _token, _idTransaccion);
	}

	private void init_params(String _user, String _password, String _token, String _idTransaccion) {
		// Set on every construction path, so JSON input never changes the action.
		this.action = "printTicket";
		this.setUser(_user);
		this.setPassword(_password);
		this.setToken(_token);
		this.setIdTransaccion(_idTransaccion);
	}

	@Override
	public void fillJson(JSONObject json_object) throws JSONException {
		json_object.put("user", this.user);
		json_object.put("password", this.password);
		json_object.put("token", this.token);
		json_object.put("idTransaccion", this.idTransaccion);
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

	public String getIdTransaccion() {
		return idTransaccion;
	}

	public void setIdTransaccion(String idTransaccion) {
		this.idTransaccion = idTransaccion;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	
}
