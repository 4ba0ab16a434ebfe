/*
 * Builds the login request with action "login" from a LoginRequestDto, a JSON string or a user and
 * password, and writes it through fillJson under the keys the remote side expects.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

import mx.com.evvelor.cv.dto.LoginRequestDto;

import org.json.JSONException;
import org.json.JSONObject;

public class TCMLoginRequest extends TCMRequest {
	@Expose
	private String user = null;
	@Expose
	private String password = null;
	
	public TCMLoginRequest() {
		super();
		init_params(null,null);
	}
	
	/**
	 * Reads getUsername from the DTO into the user field; fillJson later sends that value under
	 * the key "username".
	 */
	public TCMLoginRequest(LoginRequestDto loginRequestDto) {
		super();
		this.action = "login";
		this.user = loginRequestDto.getUsername();
		this.password = loginRequestDto.getPassword();
	}
	
	public TCMLoginRequest(String json) {
		TCMLoginRequest tmp = (TCMLoginRequest) from_json(json,TCMLoginRequest.class);
		init_params(
                tmp.getUser(), 
                tmp.getPassword());
	}
	
	public TCMLoginRequest(String _user, String _password) {
		init_params(_user,_password);
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser()
	{
		return user;
	}
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	private void init_params(String _user,String _password)
	{
		this.action = "login";
		setUser(_user);
		setPassword(_password);
	}
	
	@Override
	public String toString() {
		return "TCMLoginRequest [user=" + user + ", password=" + password + ", action=" + action + "]";
	}

	@Override
	public void fillJson(JSONObject jo) 
	throws JSONException 
	{
        // A null user or password drops its key, since org.json put removes a key when given null.
        jo.put("username",this.user);
        jo.put("password",this.password);
        // Both flags are sent as the string "true", not as a JSON boolean.
        jo.put("returnNode","true");
        jo.put("returnServices","true");
	}

 
}
