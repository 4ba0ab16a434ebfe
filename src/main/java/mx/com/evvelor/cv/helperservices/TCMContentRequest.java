/*
 * Prepares one service call. The request object supplies an action, which is appended to a base
 * URL built from system properties. It also fills a JSON object that becomes a UTF-8 JSON body.
 */
package mx.com.evvelor.cv.helperservices;

import android.util.Log;

import java.nio.charset.UnsupportedCharsetException;

import mx.com.evvelor.cv.helperobjects.TCMRequest;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TCMContentRequest {

	private StringEntity jsonEntity;
	private String URL_REQUEST;
	// System properties tcm.url.host and tcm.url.port point the app at another service.
	private static final String URL_HOST = System.getProperty("tcm.url.host", "https://prepro.payments.example");
	/**
	 * Unlike the host, which is read once when the class loads, the port is read for every new
	 * instance.
	 */
	private final String URL_PORT = System.getProperty("tcm.url.port", "443");
	/**
	 * Initializers run before the constructor, so URL is ready when the action is appended; an
	 * action of x yields URL followed by x.
	 */
	private String URL = URL_HOST + ":" + URL_PORT + "/PaymentTCMService/rest/";

	public TCMContentRequest(TCMRequest requestObject) {
		JSONObject obj = new JSONObject();

		try { 
			// Set before fillJson, so the URL is kept even when filling throws; the entity then
			// stays null.
			URL_REQUEST = URL + requestObject.getAction();

			requestObject.fillJson(obj);			
			
			Log.d(TCMContentRequest.class.getSimpleName(), "El objeto que se armo es: " + obj.toString());

			jsonEntity = new StringEntity(obj.toString(), "UTF-8");
			jsonEntity.setContentType("application/json; charset=UTF-8");
			 
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}

	}

	public StringEntity getJsonEntity() {
		return jsonEntity;
	}

	public void setJsonEntity(StringEntity jsonEntity) {
		this.jsonEntity = jsonEntity;
	}

	public String getURL_REQUEST() {
		return URL_REQUEST;
	}

	public void setURL_REQUEST(String uRL_REQUEST) {
		URL_REQUEST = uRL_REQUEST;
	}

	@Override
	public String toString() {
		return "TCMContentRequest [jsonEntity=" + jsonEntity
				+ ", URL_REQUEST=" + URL_REQUEST + "]";
	}

}
