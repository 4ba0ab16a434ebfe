/*
 * Extends the generic status and response with the login results: auth, token, node and a
 * two-dimensional services table. The JSON constructor fills the inherited status and response
 * through the parent's JSON constructor, then parses the same text again into a temporary login
 * response and copies the four login fields from it.
 */
package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

public class TCMLoginResponse extends  TCMResponse
{
    private static final long serialVersionUID = 1L;

    @Expose
    private String auth = null;
    @Expose
    private String token = null;
    @Expose
    private String node = null;
    /**
     * Holds rows of string values as given by the login reply; the setter keeps the array
     * reference it receives, so later changes the caller makes to that array show up here.
     */
    @Expose
    private String[][] services = null;
    
    public TCMLoginResponse() 
    {
    	super();
        init_params(null,null,null,null);
    }

    public TCMLoginResponse(String json) 
    {
    	super(json);
        TCMLoginResponse tmp = (TCMLoginResponse) from_json(json,TCMLoginResponse.class);
        init_params(
                tmp.getAuth(), 
        		tmp.getToken(), 
        		tmp.getNode(), 
        		tmp.getServices());
    }
    
    public TCMLoginResponse(String _auth, 
    						String _token, 
    						String _node, 
    						String[][] _services, 
    						TCMStatus _status, 
    						String _response) 
    {
    	// Status and response go to the parent before the login fields are set, which matches the
    	// order in the JSON constructor.
    	super(_status,_response);
        init_params(
                _auth,
                _token,
                _node,
                _services);
    }

    private void init_params(String _auth, String _token, String _node, String[][] _services) 
    {
    	setAuth(_auth);
        setToken(_token);
        setNode(_node);
        setServices(_services);
    }

    public void setAuth(String auth) 
    {
        this.auth = auth;
    }

    public String getAuth() 
    {
        return auth;
    }

    public void setToken(String token) 
    {
        this.token = token;
    }

    public String getToken() 
    {
        return token;
    }
    
    public void setNode(String node) 
    {
        this.node = node;
    }
    
    public String getNode() 
    {
        return node;
    }

    public void setServices(String[][] services) 
    {
        this.services = services;
    }
    
    public String[][] getServices() 
    {
        return services;
    }

    @Override
    public String toString() 
    {
        // Services are left out of the text.
        return "TCMLoginResponse [auth=" + auth + ", token=" + token + ", node=" + node 
        		+ ", response=" + super.toString() + "]";
    }
    
}
