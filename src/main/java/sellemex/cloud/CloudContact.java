/*
 * Contact record serialized with Simple XML as cloudContactXML, holding the owner and contact user
 * ids plus alternate name, email, company, city and an acceptReversed flag. dirty and status carry
 * no annotation, so they are not written to or read from XML and keep their defaults after
 * parsing. The value constructor marks a new contact dirty, while the no-arg constructor leaves it
 * clean.
 */
package sellemex.cloud;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="cloudContactXML")
public class CloudContact implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Not serialized to XML; set true only by the value constructor or setDirty.
	 */
	boolean dirty = false;
	private int status = 1;
	/**
	 * required=false lets parsing succeed when an element is absent, leaving the field's default
	 * value.
	 */
	@Element(required=false)
	private int userId = 0;
	@Element(required=false)
	private int contactUserId = 0;
	@Element(required=false)	
	private String altName = "";
	@Element(required=false)
	private String altEmail = "";
	@Element(required=false)
	private String altCompany = "";
	@Element(required=false)
	private String altCity = "";
	@Element(required=false)
	private boolean acceptReversed;
	
	public CloudContact(){}
	
	public CloudContact(String altName, String altEmail, String altCompany, String altCity, boolean acceptReversed){
		this.altName = altName;
		this.altEmail = altEmail;
		this.altCompany = altCompany;
		this.altCity = altCity;
		this.acceptReversed = acceptReversed;
		this.dirty = true;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public int getContactUserId() {
		return contactUserId;
	}
	public void setContactUserId(int contactUserId) {
		this.contactUserId = contactUserId;
	}
	public String getAltName() {
		return altName;
	}
	public void setAltName(String altName) {
		this.altName = altName;
	}
	public String getAltEmail() {
		return altEmail;
	}
	public void setAltEmail(String altEmail) {
		this.altEmail = altEmail;
	}
	public String getAltCompany() {
		return altCompany;
	}
	public void setAltCompany(String altCompany) {
		this.altCompany = altCompany;
	}
	public String getAltCity() {
		return altCity;
	}
	public void setAltCity(String altCity) {
		this.altCity = altCity;
	}
	public boolean isAcceptReversed() {
		return acceptReversed;
	}
	public void setAcceptReversed(boolean acceptReversed) {
		this.acceptReversed = acceptReversed;
	}

}
