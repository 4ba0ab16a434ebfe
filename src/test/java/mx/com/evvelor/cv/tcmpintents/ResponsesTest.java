/*
 * Checks how TCMContentResponse's parsers read reply JSON and how the three remote facades turn
 * HTTP replies into listener calls. Parser tests feed strings in directly. Facade tests point
 * tcm.url.port at a local HttpServer whose code and body serve() sets, send a login request
 * through one facade, and wait for the Recorder to see a call. The @After method stops that server
 * and points the port back at the PaymentServiceStandIn server, so later tests in the same JVM
 * reach it again.
 */
package mx.com.evvelor.cv.tcmpintents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import mx.com.evvelor.cv.dto.CancelRequestDto;
import mx.com.evvelor.cv.dto.PaymentRequestDto;
import mx.com.evvelor.cv.dto.TicketRequestDto;
import mx.com.evvelor.cv.helperobjects.TCMLoginRequest;
import mx.com.evvelor.cv.helperobjects.TCMLoginResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentEMVResponse;
import mx.com.evvelor.cv.helperobjects.TCMPaymentStatusResponse;
import mx.com.evvelor.cv.helperobjects.TCMPrintTicketResponse;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperobjects.TCMSearchTransactionResponse;
import mx.com.evvelor.cv.helperobjects.TCMTicketResponse;
import mx.com.evvelor.cv.helperservices.ResponseListener;
import mx.com.evvelor.cv.helperservices.TCMContentResponse;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacade;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacadePrint;
import mx.com.evvelor.cv.helperservices.TCMRemoteFacadeTicket;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The service replies as the parsers and the remote facades read them. */
public class ResponsesTest extends AppTestBase {

	/**
	 * Every field of a full ticket reply, without the outer braces, so each test wraps it as it
	 * needs.
	 */
	static final String TICKET = "\"afiliacion\":\"765\",\"autorizacion\":\"111222\",\"comercio\":\"TIENDA\",\"direccion\":\"CALLE 1\","
			+ "\"emisor\":\"VISA\",\"fechaTransaccion\":\"01/02/2026\",\"firma\":\"F\",\"horaTransaccion\":\"10:00\",\"moneda\":\"MXN\","
			+ "\"monto\":\"5.00\",\"razonSocial\":\"TIENDA SA\",\"referencia\":\"1001\",\"serie\":\"TERM1\",\"tarjeta\":\"**1234\","
			+ "\"tipoOperacion\":\"VENTA\",\"tipoPago\":\"CHIP\",\"titular\":\"ANA\",\"total\":\"5.00\"";

	@Test
	public void loginReplyKeepsTheServicesAndTheFirstStatus() {
		// Services come back as a two-column array of id and name. Of the two statuses only the
		// first is kept, so the code is 0, not 9.
		TCMLoginResponse login = TCMContentResponse.jsonToLoginResponse("{\"token\":\"t\",\"node\":\"n\",\"services\":{\"120\":\"PAGO\"},"
				+ "\"status\":[{\"code\":\"0\",\"message\":\"ok\"},{\"code\":\"9\",\"message\":\"otro\"}]}");
		assertEquals("t", login.getToken());
		assertEquals("120", login.getServices()[0][0]);
		assertEquals("PAGO", login.getServices()[0][1]);
		assertEquals(Integer.valueOf(0), login.getStatus().getCode());

		// With no status array the status is null rather than a default.
		assertNull(TCMContentResponse.jsonToLoginResponse("{\"token\":\"t\"}").getStatus());
	}

	@Test
	public void ticketRepliesAreAStatusAnErrorOrAFullTicket() {
		// A status-only reply fills the status and leaves the ticket fields null, and an error
		// reply keeps its error string.
		TCMPrintTicketResponse status = TCMContentResponse.jsonToTicketResponse("{\"status\":[{\"code\":\"4\",\"message\":\"no\"}]}");
		assertEquals(Integer.valueOf(4), status.getStatus().getCode());
		assertNull(status.getComercio());
		assertEquals("fallo", TCMContentResponse.jsonToTicketResponse("{\"error\":\"fallo\"}").getError());
		TCMPrintTicketResponse full = TCMContentResponse.jsonToTicketResponse("{" + TICKET + "}");
		assertEquals("TIENDA", full.getComercio());
		assertEquals("1001", full.getReferencia());

		// jsonToTicket2Response gives a full ticket status code 0 though its JSON has no status,
		// while a status given as a plain string next to an error leaves the status null.
		TCMTicketResponse ticket = TCMContentResponse.jsonToTicket2Response("{" + TICKET + "}");
		assertEquals(Integer.valueOf(0), ticket.getStatus().getCode());
		assertEquals("1001", ticket.getReferencia());
		TCMTicketResponse refused = TCMContentResponse.jsonToTicket2Response("{\"status\":\"4\",\"error\":\"no existe\"}");
		assertEquals("no existe", refused.getError());
		assertNull(refused.getStatus());
	}

	@Test
	public void paymentRepliesReadTheApprovalTheTicketAndTheErrors() {
		// The nested ticket supplies criptograma and extraParams, the latter kept as its JSON
		// text; getError returns the top-level error, not the ticket's own.
		TCMPaymentEMVResponse emv = TCMContentResponse.jsonToPaymentEMVResponse("{\"status\":[{\"code\":\"0\",\"message\":\"ok\"}],"
				+ "\"amount\":\"5.00\",\"authCode\":\"111222\",\"cc\":\"1234\",\"paymentDate\":\"d\",\"transactionId\":\"1001\","
				+ "\"ticket\":{\"criptograma\":\"AB\",\"extraParams\":{\"k\":\"v\"},\"error\":\"del ticket\"},\"error\":\"general\"}");
		assertEquals("111222", emv.getAuthCode());
		assertEquals("AB", emv.getCriptograma());
		assertEquals("{\"k\":\"v\"}", emv.getExtraParams());
		assertEquals("general", emv.getError());

		// A reply with only status 611 yields no auth code.
		assertNull(TCMContentResponse.jsonToPaymentSwipeResponse("{\"status\":[{\"code\":\"611\",\"message\":\"chip\"}]}").getAuthCode());
		assertEquals(Integer.valueOf(3), TCMContentResponse.jsonToCancelResponse("{\"status\":[{\"code\":\"3\",\"message\":\"m\"}]}")
				.getStatus().getCode());
		assertNull(TCMContentResponse.jsonToCancelResponse("{}").getStatus());
	}

	@Test
	public void statusAndSearchRepliesReadTheirFields() {
		TCMPaymentStatusResponse refused = TCMContentResponse.jsonToPaymentStatusResponse("{\"status\":[{\"code\":\"2\",\"message\":\"m\"}]}");
		assertEquals(Integer.valueOf(2), refused.getStatus().getCode());
		assertNull(refused.getCodigoAutorizacion());
		TCMPaymentStatusResponse found = TCMContentResponse.jsonToPaymentStatusResponse("{\"ccur\":\"MXN\",\"claveEntidad\":\"1\","
				+ "\"codigoAutorizacion\":\"111222\",\"emisor\":\"VISA\",\"fechaPago\":\"f\",\"importe\":\"5.00\",\"operation\":\"VENTA\","
				+ "\"pago\":\"1001\",\"periodo\":\"\",\"servicio\":\"120\",\"statusCode\":\"0\",\"statusName\":\"APROBADA\","
				+ "\"stransm\":\"1001\",\"tipoPago\":\"CHIP\",\"val1\":\"1234\",\"val3\":\"ANA\"}");
		assertEquals("111222", found.getCodigoAutorizacion());
		assertEquals("ANA", found.getVal3());

		TCMSearchTransactionResponse search = TCMContentResponse.jsonToSearchTransactionResponse("{\"transactions\":["
				+ "{\"transaccionId\":\"1001\",\"fecha\":\"f\",\"importe\":\"5.00\",\"concepto\":\"c\",\"aprobacion\":\"111222\","
				+ "\"nombrePagador\":\"ANA\",\"orden\":\"o\",\"medioPago\":\"CHIP\",\"banco\":\"VISA\",\"ultimosDigitos\":\"1234\","
				+ "\"moneda\":\"MXN\"},{\"transaccionId\":\"1002\"}]}");
		// Only the first entry of the transactions array is read, so the id is 1001 parsed as a
		// Long, and medioPago is read back through getMediodePago.
		assertEquals(Long.valueOf(1001), search.getTransactions().getTransaccionId());
		assertEquals("CHIP", search.getTransactions().getMediodePago());
	}

	/** A server answering each request with the set HTTP code and body. */
	HttpServer server;
	int code;
	String body;

	/**
	 * JUnit creates a new instance for each test, so the server starts null in each one. Within a
	 * test it is created once, and later calls only swap the code and body the handler reads, then
	 * set the port.
	 */
	void serve(int httpCode, String reply) throws Exception {
		code = httpCode;
		body = reply;
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws java.io.IOException {
					// The length sent is the UTF-8 byte count rather than the character count, so
					// a non-ASCII body is sent in full.
					byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(code, bytes.length);
					OutputStream out = exchange.getResponseBody();
					out.write(bytes);
					out.close();
				}
			});
			server.start();
		}
		System.setProperty("tcm.url.port", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void backToTheStandIn() {
		if (server != null) {
			server.stop(0);
		}
		// Restores the port of the shared PaymentServiceStandIn server after this test's server is
		// stopped with no delay.
		System.setProperty("tcm.url.port", String.valueOf(paymentServicePort));
	}

	/** Records which of the listener's calls the facade made. */
	static class Recorder implements ResponseListener {
		/**
		 * The last call wins; null means no call has been made yet, which post polls on.
		 */
		String call;
		TCMResponse response;

		public void invocationSuccessful(TCMResponse r) {
			call = "success";
			response = r;
		}

		public void invocationError(Activity activity, TCMResponse r) {
			call = "error";
			response = r;
		}

		public void invocationError(IntentService service, TCMResponse r) {
			call = "service error";
			response = r;
		}
	}

	/**
	 * facade selects the facade: 0 is the main one, 1 the ticket one, and any other value the
	 * print one. Each is given the same TCMLoginRequest from a fresh MainActivity.
	 */
	Recorder post(int facade) throws Exception {
		final Recorder recorder = new Recorder();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TCMLoginRequest request = new TCMLoginRequest("u", "p");
		if (facade == 0) {
			new TCMRemoteFacade(recorder, activity).executeInvocation(request);
		} else if (facade == 1) {
			new TCMRemoteFacadeTicket(recorder, activity).executeInvocation(request);
		} else {
			new TCMRemoteFacadePrint(recorder, activity).executeInvocation(request);
		}
		await(new Callable<Boolean>() {
			public Boolean call() {
				return recorder.call != null;
			}
		});
		return recorder;
	}

	@Test
	public void facadeTakesAClassReplyAndCodes0And611AsSuccess() throws Exception {
		// A reply with a class key counts as success with code 0 despite its status 7. Code 611
		// also counts as success, while code 7 without a class key is an error carrying the
		// service's message.
		serve(200, "{\"class\":\"Dto\",\"status\":[{\"code\":\"7\",\"message\":\"m\"}]}");
		Recorder classReply = post(0);
		assertEquals("success", classReply.call);
		assertEquals(Integer.valueOf(0), classReply.response.getStatus().getCode());

		serve(200, "{\"status\":[{\"code\":\"611\",\"message\":\"chip\"}]}");
		assertEquals("success", post(0).call);

		serve(200, "{\"status\":[{\"code\":\"7\",\"message\":\"rechazada\"}]}");
		Recorder refused = post(0);
		assertEquals("error", refused.call);
		assertEquals("rechazada", refused.response.getStatus().getMessage());
	}

	@Test
	public void facadeTakesTheHttpCodeWithoutAStatusOrAJsonBody() throws Exception {
		// Without a status, the HTTP code becomes the status code. A body that is not JSON is kept
		// as the response text with a newline appended.
		serve(404, "{\"error\":\"no\"}");
		Recorder noStatus = post(0);
		assertEquals("error", noStatus.call);
		assertEquals(Integer.valueOf(404), noStatus.response.getStatus().getCode());

		serve(502, "Bad gateway");
		Recorder notJson = post(0);
		assertEquals("error", notJson.call);
		assertEquals(Integer.valueOf(502), notJson.response.getStatus().getCode());
		assertEquals("Bad gateway\n", notJson.response.getResponse());
	}

	@Test
	public void aBodyThatIsNotAJsonObjectIsAMinus100Error() throws Exception {
		// "OK" is not a JSON object, so all three facades report status -100.
		serve(200, "OK");
		Recorder main = post(0);
		assertEquals("error", main.call);
		assertEquals(Integer.valueOf(-100), main.response.getStatus().getCode());
		assertEquals(Integer.valueOf(-100), post(1).response.getStatus().getCode());
		assertEquals(Integer.valueOf(-100), post(2).response.getStatus().getCode());

		// The EMV payment, cancel and ticket services each broadcast a -100 response to the same
		// body; the card is inserted so the EMV payment goes on to send its request.
		connectPinpad();
		Robolectric.buildIntentService(TCMEMVPaymentService.class, new Intent(app, TCMEMVPaymentService.class).putExtra(
				"mx.com.evvelor.cv.dto.PaymentRequestDto", new PaymentRequestDto("T-1", "E-5", "Servicio", 5f))).create().handleIntent();
		insertCard();
		Robolectric.buildIntentService(TCMCancelService.class, new Intent(app, TCMCancelService.class).putExtra(
				CancelRequestDto.class.getName(), new CancelRequestDto("T-1", 1L, 5f))).create().handleIntent();
		Robolectric.buildIntentService(TCMTicketService.class, new Intent(app, TCMTicketService.class).putExtra(
				"mx.com.evvelor.cv.dto.TicketRequestDto", new TicketRequestDto(USER, PASSWORD, "000000", "T-1")))
				.create().handleIntent();
		// Each service replies through a broadcast whose action is the package prefix plus its own
		// action name; the loop waits for the first one and checks its code.
		for (String action : new String[] {"EMV_PAYMENT_ACTION", "CANCEL_ACTION", "TICKET_ACTION"}) {
			final String sent = "mx.com.evvelor.cv.tcmpintents." + action;
			await(new Callable<Boolean>() {
				public Boolean call() {
					return !broadcasts(sent).isEmpty();
				}
			});
			assertEquals(Integer.valueOf(-100), ((TCMResponse) broadcasts(sent).get(0)
					.getSerializableExtra(TCMResponse.class.getName())).getStatus().getCode());
		}
	}

	@Test
	public void loginScreenReturnsAnErrorPageAsALoginWithoutStatus() throws Exception {
		// A 502 error page still finishes the login screen with RESULT_OK, returning a login
		// response whose status is null.
		serve(502, "Bad gateway");
		Activity login = loginScreen(PASSWORD);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertNull(((TCMLoginResponse) shadowOf(login).getResultIntent()
				.getSerializableExtra(TCMLoginResponse.class.getName())).getStatus());
	}

	@Test
	public void aRefusedConnectionIsMinus100AnErrorOnlyForTheMainFacade() throws Exception {
		// Binding a socket and then closing it gives a port with nothing listening, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("tcm.url.port", String.valueOf(closed.getLocalPort()));
		closed.close();

		Recorder main = post(0);
		assertEquals("error", main.call);
		assertEquals(Integer.valueOf(-100), main.response.getStatus().getCode());
		// The print facade reports success for the same refused connection.
		assertEquals("success", post(2).call);
	}

	@Test
	public void ticketFacadeReadsASingleStatusCodeAndAlwaysReportsSuccess() throws Exception {
		// A status given as a single string is read as code 4, and the ticket facade still calls
		// invocationSuccessful.
		serve(200, "{\"status\":\"4\",\"error\":\"no existe\"}");
		Recorder refused = post(1);
		assertEquals("success", refused.call);
		assertEquals(Integer.valueOf(4), refused.response.getStatus().getCode());
	}
}
