package mx.com.evvelor.cv.helperobjects;

import com.google.gson.annotations.Expose;

import mx.com.evvelor.cv.dto.PaymentRequestDto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for the "emv/payment" action. Each constructor sets the action itself rather than
 * through a shared helper.
 */
public class TCMPaymentEMVRequest extends TCMPaymentCardRequest 
{
	private static final long serialVersionUID = -8560968724570189454L;
	@Expose
	private String TAG5F34;//Identificador de secuencia 
	@Expose
	private String TAGSEMV;
	@Expose
	private Boolean sFlag;
	@Expose
	private String TAG9F26;//Cryptogram
	@Expose
	private String TAG9F27;//Informacion de cryptogram
	@Expose
	private String digest;
	@Expose
	private String name;
	/**
	 * Defaults to true. Only the seven-argument constructor changes it.
	 */
	@Expose
	private Boolean ticket = true;
	@Expose
	private String track2;//Track 2 equivalent data
	
	public TCMPaymentEMVRequest() 
	{
		super();
		this.action = "emv/payment";
	}

	/**
	 * Copies the DTO fields. Service falls back to DEFAULT_SERVICE ("120") only when the DTO gives
	 * null, so an empty string is kept as sent.
	 */
	public TCMPaymentEMVRequest(PaymentRequestDto paymentRequestDto) 
	{
		super();
		this.action = "emv/payment";
		
		this.setToken(paymentRequestDto.getToken());
		this.setConcept(paymentRequestDto.getConcept());
		this.setAmount(paymentRequestDto.getAmount());
		this.setOrderid(paymentRequestDto.getOrder());
		this.setService(paymentRequestDto.getService());
		this.setEmail(paymentRequestDto.getEmail());
		this.setPeriod(paymentRequestDto.getPeriod());
		this.setCurrency(paymentRequestDto.getCurrency());

		if(this.getService() == null)
			this.setService(Constants.DEFAULT_SERVICE);
	}
	
	/**
	 * Unlike the DTO constructor, this one keeps a null service and applies no default.
	 */
	public TCMPaymentEMVRequest(String _token, 
								String _service, 
								String orderid,
								String concept, 
								float amount,
								boolean sFlag, 
								boolean ticket) 
	{
		super();
		this.action = "emv/payment";
		
		this.setToken(_token);
		this.setService(_service);
		this.setOrderid(orderid);
		this.setConcept(concept);
		this.setAmount(amount);
		this.setsFlag(sFlag);
		this.setTicket(ticket);
	}

	/**
	 * @return the tAG5F34
	 */
	public String getTAG5F34()
	{
		return TAG5F34;
	}

	/**
	 * @param tAG5F34 the tAG5F34 to set
	 */
	public void setTAG5F34(String tAG5F34)
	{
		TAG5F34 = tAG5F34;
	}

	/**
	 * @return the tAGSEMV
	 */
	public String getTAGSEMV()
	{
		return TAGSEMV;
	}

	/**
	 * @param tAGSEMV the tAGSEMV to set
	 */
	public void setTAGSEMV(String tAGSEMV)
	{
		TAGSEMV = tAGSEMV;
	}

	/**
	 * @return the sFlag
	 */
	public Boolean getsFlag()
	{
		return sFlag;
	}

	/**
	 * @param sFlag the sFlag to set
	 */
	public void setsFlag(Boolean sFlag)
	{
		this.sFlag = sFlag;
	}

	/**
	 * @return the tAG9F26
	 */
	public String getTAG9F26()
	{
		return TAG9F26;
	}

	/**
	 * @param tAG9F26 the tAG9F26 to set
	 */
	public void setTAG9F26(String tAG9F26)
	{
		TAG9F26 = tAG9F26;
	}

	/**
	 * @return the tAG9F27
	 */
	public String getTAG9F27()
	{
		return TAG9F27;
	}

	/**
	 * @param tAG9F27 the tAG9F27 to set
	 */
	public void setTAG9F27(String tAG9F27)
	{
		TAG9F27 = tAG9F27;
	}

	/**
	 * @return the digest
	 */
	public String getDigest()
	{
		return digest;
	}

	/**
	 * @param digest the digest to set
	 */
	public void setDigest(String digest)
	{
		this.digest = digest;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the ticket
	 */
	public Boolean getTicket()
	{
		return ticket;
	}

	/**
	 * @param ticket the ticket to set
	 */
	public void setTicket(Boolean ticket)
	{
		this.ticket = ticket;
	}

	/**
	 * @return the track2
	 */
	public String getTrack2()
	{
		return track2;
	}

	/**
	 * @param track2 the track2 to set
	 */
	public void setTrack2(String track2)
	{
		this.track2 = track2;
	}

	/**
	 * Writes the card request fields inherited from TCMPaymentCardRequest, then the EMV tags.
	 */
	@Override
	public void fillJson(JSONObject jo) 
	throws JSONException 
	{
        // org.json removes keys whose value is null, so unset fields are omitted from the payload.
        jo.put("token",this.token);
        jo.put("user",this.user);
        jo.put("password",this.password);
        jo.put("service",this.service);
        jo.put("stransm",this.stransm);
        jo.put("orderid",this.orderid);
        jo.put("concept",this.concept);
        jo.put("amount",this.amount);
        jo.put("currency",this.currency);
        jo.put("period",this.period);
        jo.put("cardType",this.cardType);
        jo.put("email",this.email);
        jo.put("custdn",this.custdn);
        
        jo.put("TAG5F34", this.TAG5F34);
		jo.put("TAGSEMV", this.TAGSEMV);
		jo.put("TAG9F26", this.TAG9F26);
		jo.put("TAG9F27", this.TAG9F27);
		jo.put("digest", this.digest);
		jo.put("name", this.name);
		jo.put("ticket", this.ticket);
		// track2 goes out under the key "tracks", the same key the swipe request uses.
		jo.put("tracks", this.track2);
	}	
}
