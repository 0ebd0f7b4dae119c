/*
 * Holds a practice's account details as read from or written to XML through the Simple XML
 * framework. Each annotated field binds to the child element named in its annotation. Because the
 * root is not strict, elements with no matching field are ignored. Reading fails when any of the
 * four required elements is absent, while a missing optional element leaves its field at its
 * initial value. Three further strings carry no annotation, so they stay out of the XML and are
 * reached only through their accessors.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Xml for practice info
 */
@Root(strict = false)
public class PracticeInfoXML {

	/**
	 * Required: a document without a name element cannot be read into this class, and the same
	 * holds for registered, role and parent_id.
	 */
	@Element(name = "name", required = true)
	private String name = "...";
	
	@Element(name = "registered", required = true)
	private String registered = "...";
	
	@Element(name = "role", required = true)
	private String role = "...";
	
	@Element(name = "parent_id", required = true)
	private String parentID = "...";
	
	@Element(name = "callback", required = false)
	private String callback = "...";
	
	@Element(name = "callback_sent", required = false)
	private String callback_sent = "...";
	
	@Element(name = "callback_signature_method", required = false)
	private String callback_signature_method = "...";
	
	@Element(name = "callback_received", required = false)
	private String callback_received = "...";
	
	@Element(name = "callback_events", required = false)
	private String callback_events = "...";
	
	/**
	 * The element named parent holds a nested address object; when it is absent this field stays
	 * null, unlike the string fields, which start with a placeholder.
	 */
	@Element(name = "parent", required = false)
	private PracticeAddressXML address;
	
	/**
	 * Without an Element annotation, Simple neither reads nor writes these three, so they hold
	 * only what the setters put there.
	 */
	private String reg_name;
	private String pub_key;
	private String prv_key;

	public PracticeInfoXML(){
		
	}
	// fetch
	public String getName() {
		return name;
	}
	
	public String getRegistered(){
		return registered;
	}
	
	public String getRole(){
		return role;
	}
	
	public String getParentID(){
		return parentID;
	}
	
	public String getCallback(){
		return callback;
	}
	public String getCallback_sent(){
		return callback_sent;
	}
	public String getCallback_signature_method(){
		return callback_signature_method;
	}
	public String getCallback_received(){
		return callback_received;
	}
	public String getCallback_events(){
		return callback_events;
	}
	public PracticeAddressXML getAddress(){
		return address;
	}
	public String getRegName(){
		return reg_name;
	}
	public String getPubKey(){
		return pub_key;
	}
	public String getPrvKey(){
		return prv_key;
	}
	
	//set
	public void setName(String name){
		this.name = name;
	}
	public void setRegistered(String registered){
		this.registered = registered;
	}
	
	public void setParentID(String parent_id){
		this.parentID = parent_id;
	}
	
	public void setRole(String role){
		this.role = role;
	}
	
	public void setCallback(String callback){
		this.callback = callback;
	}	
	public void setCallback_sent(String callback_sent){
		this.callback_sent = callback_sent;
	}		
	public void setCallback_signature_method(String callback_signature_method){
		this.callback_signature_method = callback_signature_method;
	}	
	public void setCallback_received(String callback_received){
		this.callback_received = callback_received;
	}
	public void setCallback_events(String callback_events){
		this.callback_events = callback_events;
	}
	public void setAddresses(PracticeAddressXML address){
		this.address = address;
	}
	public void setRegName(String reg_name){
		this.reg_name = reg_name;
	}
	public void setPubKey(String pub_key){
		this.pub_key = pub_key;
	}
	public void setPrvKey(String prv_key){
		this.prv_key = prv_key;
	}
}
