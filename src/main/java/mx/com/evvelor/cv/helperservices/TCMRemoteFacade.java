/*
 * Sends one TCMRequest as a JSON POST on an AsyncTask worker thread, turns the reply or any
 * failure into a TCMResponse, and hands it to a ResponseListener. doInBackground builds the
 * request through TCMContentRequest and reads the body as UTF-8. It then takes the status from the
 * JSON: a "class" key gives code 0, a "status" array gives the code and message of its first
 * entry, and anything else keeps the HTTP code. The result is broadcast locally under
 * REMOTE_FACADE_ACTION. onPostExecute then runs on the main thread, treats codes 0 and 611 as
 * success and sends every other code to invocationError with the activity or service given to the
 * constructor.
 */
package mx.com.evvelor.cv.helperservices;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import mx.com.evvelor.cv.helperobjects.TCMRequest;
import mx.com.evvelor.cv.helperobjects.TCMResponse;
import mx.com.evvelor.cv.helperobjects.TCMStatus;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TCMRemoteFacade extends AsyncTask<TCMRequest, Void, TCMResponse> {
	private ResponseListener responseListener = null;
	private Activity activity = null;
	private IntentService service = null;
	/**
	 * Set to 1 by the Activity constructor and 2 by the IntentService one; it chooses the
	 * broadcast context and which invocationError overload is called.
	 */
	private int requestType= 0;
	/**
	 * Both timeouts are in milliseconds, 30 s to connect and 50 s waiting for data; doInBackground
	 * reads them once when it starts, so the setters belong before executeInvocation.
	 */
	private int TIMEOUT_CONNECTION=30000;
	private int TIMEOUT_SOCKET=50000;
	
	public TCMRemoteFacade(ResponseListener responseListener, Activity activity){
		this.responseListener = responseListener;
		this.activity = activity;
		this.requestType = 1;
	}
	
	public TCMRemoteFacade(ResponseListener responseListener, IntentService service){
		this.responseListener = responseListener;
		this.service = service;
		this.requestType = 2;
	}
	
	/**
	 * Holds the outcome of this instance's single run, since an AsyncTask instance can be executed
	 * only once.
	 */
	private TCMResponse theResponse;
    @Override
    protected void onPostExecute(TCMResponse response) {
    	System.out.println("RVC, response: "+response);
        // Example: a status array whose first entry has code 611 yields 611 and goes to
        // invocationSuccessful; an HTTP 500 whose body has neither key keeps code 500 and goes to
        // invocationError. A 200 body with neither key carries code 200 and also takes the error
        // path.
        if ((response.getStatus().getCode() == 0) || (response.getStatus().getCode() == 611)) {
        	responseListener.invocationSuccessful(response);
        }else {
        	if (requestType == 1) {
        		responseListener.invocationError(activity, response);
        	}else {
            	responseListener.invocationError(service, response);
        	}
        }
    }

	@Override
	protected TCMResponse doInBackground(TCMRequest... requestObj) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requestType == 1 ? activity : service);
		
		String charset = "UTF-8";
		
		// InputStream
		InputStream is = null;
		// result
		String result = "";

		// Only the first request is used; calling with no arguments throws here, before the try,
		// so no response or broadcast is produced.
		TCMContentRequest cr = new TCMContentRequest(requestObj[0]);
		System.out.println("TCMContentRequest.- " + cr.toString());
		HttpPost httppost = new HttpPost(cr.getURL_REQUEST());
		
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = TIMEOUT_CONNECTION;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = TIMEOUT_SOCKET;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		// A new client per call, so the finally block can shut down its connection manager without
		// touching other tasks.
		HttpClient client = new DefaultHttpClient(httpParameters);
    	
    	String contentType = "application/json";
    	
        try {
        	// Set the HttpEntity
           	httppost.setEntity(cr.getJsonEntity());
           	httppost.setHeader("Content-type", contentType);
           	
            // Execute HTTP Post Request
           	HttpResponse resp = client.execute(httppost);
           	StatusLine statusLine	= resp.getStatusLine();
           	HttpEntity entity	= resp.getEntity();
           	int statusCode	= statusLine.getStatusCode();
           	is = entity.getContent();
   			
           	Log.i("Statuscode","Status Code: " + statusCode);
           	
            // Reader
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, charset),
                            200);
            
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine drops line terminators and each line gets a newline back, so a
            // CRLF-separated body comes out joined by single newlines with a trailing one.
            while ((line = reader.readLine()) != null) 
                sb.append(line + "\n");
            is.close();
            result = sb.toString();
            System.out.println("result.- " + result);
        	
            // This error response survives only if the JSON steps below throw and the Throwable
            // handler keeps it; when the body parses, one of the branches below replaces it.
            if (statusCode != 200)
            	theResponse = new TCMResponse(new TCMStatus(Integer.valueOf(statusCode), "Error de conexi\ufffdn"), result);

			JsonParser parser = new JsonParser();
			// A body that is not a JSON object makes the parse or the cast throw, which ends in
			// the Throwable handler.
			JsonObject jo = (JsonObject)parser.parse(result);
			
			// Any object with a "class" key counts as success with code 0, whatever the HTTP
			// status; the println only logs a name comparison and does not change the result.
			if (jo.has("class")) {
				System.out.println("CLASS: " + 
						jo.get("class").getAsString().equals("class ar.com.southend.tim.backend.dto.PagareDto"));
				Log.d("TCMRemoteFacade","tiene class y tiene status");
				// Es una respuesta correcta.
	            theResponse = new TCMResponse(new TCMStatus(Integer.valueOf(0), "Invocaci\ufffdn exitosa"), result);
			} else if (jo.has("status")) {
				System.out.println("MIAU");
				Log.d("TCMRemoteFacade","tiene status");
				JsonArray joStatus = jo.get("status").getAsJsonArray();
				
				// Only the first status entry is read; an empty array, a missing field or a
				// non-integer code throws and reaches the Throwable handler. The code may be a
				// JSON string or number, since getAsString returns text for both.
				JsonObject joStatusObj = (JsonObject) joStatus.get(0);
				int errorCode = Integer.parseInt(joStatusObj.get("code").getAsString());
				String message = joStatusObj.get("message").getAsString();
				
				theResponse = new TCMResponse(new TCMStatus(Integer.valueOf(errorCode), message), result);
			}else {
				System.out.println("MIAU MIAU");
	            theResponse = new TCMResponse(new TCMStatus(Integer.valueOf(statusCode), "Invocaci\ufffdn exitosa"), result);
			}
	    	
        
        } catch (ConnectTimeoutException e) {
        	theResponse = new TCMResponse(new TCMStatus(Integer.valueOf(-100), "Tiempo de espera superado"),
        			"Tiempo de espera agotado, vuelva a intentar m\ufffds tarde.");
		} catch (SocketTimeoutException e) {
        	theResponse = new TCMResponse(new TCMStatus(Integer.valueOf(-100), "Tiempo de espera superado"),
        			"Tiempo de espera agotado, vuelva a intentar m\ufffds tarde.");			
		} catch (IOException e) {
        	e.printStackTrace();
        	theResponse = new TCMResponse(new TCMStatus(Integer.valueOf(-100), "Error de conexi\ufffdn"),
        			"Verifique su conexi\ufffdn a internet.");
		} catch (Throwable e) {
			// Any other failure keeps the HTTP error set above, or else becomes a -100 error.
			if (theResponse == null)
				theResponse = new TCMResponse(new TCMStatus(Integer.valueOf(-100), "Error de conexi\ufffdn"), result);
		} finally {
			// Runs on every path out of the try, releasing the connections of this call's client.
			client.getConnectionManager().shutdown();
		}

		
		// Sent from the background thread before onPostExecute runs.
		lbm.sendBroadcast(new Intent("REMOTE_FACADE_ACTION")
		.putExtra("mx.com.evvelor.cv.helperobjects.TCMResponse", theResponse));
		return theResponse;
	}

	/**
	 * AsyncTask.execute is meant to be called on the main thread, and a second call on the same
	 * instance throws IllegalStateException.
	 */
	public void executeInvocation(TCMRequest requestObj) {
    	// Call the execute() method
        super.execute(requestObj);
	}

	public int getTIMEOUT_CONNECTION() {
		return TIMEOUT_CONNECTION;
	}

	public void setTIMEOUT_CONNECTION(int tIMEOUT_CONNECTION) {
		TIMEOUT_CONNECTION = tIMEOUT_CONNECTION;
	}

	public int getTIMEOUT_SOCKET() {
		return TIMEOUT_SOCKET;
	}

	public void setTIMEOUT_SOCKET(int tIMEOUT_SOCKET) {
		TIMEOUT_SOCKET = tIMEOUT_SOCKET;
	}

	
}
