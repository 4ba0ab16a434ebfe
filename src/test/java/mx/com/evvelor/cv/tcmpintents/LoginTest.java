package mx.com.evvelor.cv.tcmpintents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LoginTest extends AppTestBase {

	@Test
	public void loginActivityReturnsTheIssuedToken() throws Exception {
		String token = login();
		assertNotNull(token);
		assertEquals(36, token.length());
	}
}
