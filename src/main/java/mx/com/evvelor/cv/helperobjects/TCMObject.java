/*
 * Shared Gson conversion for helper objects, limited to fields marked @Expose; to_json serializes
 * the runtime class, so subclass fields are written too.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TCMObject  implements Serializable{

	private static final long serialVersionUID = -1406549812090268226L;
	
	public TCMObject() {}
	
	/**
	 * Builds and returns a new instance of className from the JSON, leaving this object unchanged,
	 * so callers have to copy values from the result.
	 */
	public TCMObject from_json(String json, Class className) {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return (TCMObject)gson.fromJson(json, className);
	}

	public String to_json() {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.toJson(this);
	}
	
	public void fillJson(JSONObject obj) throws JSONException{
    	
    }
}
