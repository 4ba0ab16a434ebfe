/*
 * Sends one TCMRequest as a JSON POST on an AsyncTask worker thread and turns the reply or any
 * failure into a TCMResponse. The status comes from the first entry of a "status" array when the
 * body has one, otherwise from the HTTP code; there is no "class" check here. The response is
 * broadcast locally under REMOTE_FACADE_ACTION, and then onPostExecute passes it to
 * invocationSuccessful whatever its code. The listener therefore has to read the status itself to
 * tell success from failure.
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

public class TCMRemoteFacadePrint extends AsyncTask<TCMRequest, Void, TCMResponse> {
	private ResponseListener responseListener = null;
	private Activity activity = null;
	private IntentService service = null;
	/**
	 * Set to 1 for an Activity and 2 for an IntentService; here it only picks the
	 * LocalBroadcastManager context, since onPostExecute never calls invocationError.
	 */
	private int requestType= 0;
	/**
	 * Milliseconds, read once at the start of doInBackground; change them before executeInvocation
	 * for them to apply.
	 */
	private int TIMEOUT_CONNECTION=30000;
	private int TIMEOUT_SOCKET=50000;
	
	public TCMRemoteFacadePrint(ResponseListener responseListener, Activity activity){
		this.responseListener = responseListener;
		this.activity = activity;
		this.requestType = 1;
	}
	
	public TCMRemoteFacadePrint(ResponseListener responseListener, IntentService service){
		this.responseListener = responseListener;
		this.service = service;
		this.requestType = 2;
	}
	
	/**
	 * The single outcome of this instance, which AsyncTask allows to run only once.
	 */
	private TCMResponse theResponse;
    @Override
    protected void onPostExecute(TCMResponse response) {
    	// Every outcome, including the -100 timeout and connection responses, arrives here as a
    	// success call.
    	responseListener.invocationSuccessful(response);
    }

	@Override
	protected TCMResponse doInBackground(TCMRequest... requestObj) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requestType == 1 ? activity : service);
		
		String charset = "UTF-8";
		
		// InputStream
		InputStream is = null;
		// result
		String result = "";

		// requestObj must hold at least one request; this line is outside the try, so a failure
		// here skips both the broadcast and onPostExecute.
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
		
		// The client lives only for this call and is shut down in the finally block.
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
            // Each line is read without its terminator and gets a newline appended, so the stored
            // text always ends with a newline when the body is not empty.
            while ((line = reader.readLine()) != null) 
                sb.append(line + "\n");
            is.close();
            result = sb.toString();
            System.out.println("result.- " + result);
        	
            // This value is kept only if the JSON steps below throw; a parsed body always replaces
            // it through one of the branches below.
            if (statusCode != 200)
            	theResponse = new TCMResponse(new TCMStatus(Integer.valueOf(statusCode), "Error de conexi\ufffdn"), result);

			JsonParser parser = new JsonParser();
			// Non-object JSON or unparsable text makes this step throw, leaving any non-200
			// response set above or, failing that, code -100.
			JsonObject jo = (JsonObject)parser.parse(result);
			
			// Example: a body whose "status" array starts with an entry holding code 5 and a
			// message yields code 5 with that message; a body with no "status" key returns the
			// HTTP code, such as 200, with the success message.
			if (jo.has("status")) {
				Log.d("TCMRemoteFacade","tiene status");
				JsonArray joStatus = (JsonArray) jo.get("status").getAsJsonArray();
				
				// An empty array, a missing "code" or "message", or a non-integer code throws and
				// ends in the Throwable handler.
				JsonObject joStatusObj = (JsonObject) joStatus.get(0);
				int errorCode = Integer.parseInt(joStatusObj.get("code").getAsString());
				String message = joStatusObj.get("message").getAsString();
				
				theResponse = new TCMResponse(new TCMStatus(Integer.valueOf(errorCode), message), result);
			}else {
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
			// Always runs, so the client's connections are released even after a failure.
			client.getConnectionManager().shutdown();
		}

		
		// Broadcast before onPostExecute runs.
		lbm.sendBroadcast(new Intent("REMOTE_FACADE_ACTION")
		.putExtra("mx.com.evvelor.cv.helperobjects.TCMResponse", theResponse));
		return theResponse;
	}

	/**
	 * Wraps AsyncTask.execute; call it once per instance and from the main thread.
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
