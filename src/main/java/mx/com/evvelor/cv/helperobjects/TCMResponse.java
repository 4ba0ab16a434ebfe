/*
 * Base response holding a status object and a response string, shared by the login and payment
 * responses. Its JSON constructor builds a temporary TCMResponse from the text through from_json
 * and copies the two values; subclasses call it first and then read their own fields from the same
 * text.
 */
package mx.com.evvelor.cv.helperobjects;

public class TCMResponse extends TCMObject 
{
	private static final long serialVersionUID = 1L;
	
	private TCMStatus status;
	private String response; 
	
	public TCMResponse() 
	{
		super();
		init_params(null,null);		
	}	
	
	public TCMResponse(String json) 
	{
		TCMResponse tmp = (TCMResponse) from_json(json,TCMResponse.class);
		init_params(tmp.getStatus(), tmp.getResponse());
	}	
	
	public TCMResponse(TCMStatus _status, String _response) 
	{
		init_params(_status,_response);
	}
	
	private void init_params(TCMStatus _status, String _response)
	{
		status = _status;
		response = _response;
	}
	
	public String getResponse() 
	{
		return response;
	}
	
	public void setResponse(String response) 
	{
		this.response = response;
	}
	
	public TCMStatus getStatus() 
	{
		return status;
	}
	
	public void setStatus(TCMStatus status) 
	{
		this.status = status;
	}
	
	@Override
	public String toString() 
	{
		return "TCMResponse [status=" + status + ", response=" + response + "]";
	}
	
}
