package mx.com.evvelor.cv.dto;

import java.io.Serializable;

/**
 * Serializable value holder with the credentials a caller app puts in the login intent.
 */
public class LoginRequestDto implements Serializable {

	private static final long serialVersionUID = -3372470125617468109L;

	private String username;
	private String password;

	public LoginRequestDto() {
		super();
	}

	public LoginRequestDto(String username, String password) {
		super();
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
