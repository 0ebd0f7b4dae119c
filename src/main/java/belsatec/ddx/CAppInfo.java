package belsatec.ddx;

import java.io.Serializable;

/**
 * Practice row shown in the application info table: the parent id, registered name and role of a
 * PracticeInfoXML and the fields of its PracticeAddressXML, copied over by AppInfos. Fields stay
 * null until set.
 */
public class CAppInfo implements Serializable{

	/**
	 * The getter of id is getID while its setter is setId; callers must use both spellings.
	 */
	private String id;
	private String reg_name;
	private String role;
	private String name;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private String country;
	private String telephone;
	private String timezone;

	/**
	 * No-argument constructor: all fields start null and are filled through the setters.
	 * Serializable without an explicit serialVersionUID, so changing the fields changes the
	 * computed one.
	 */
	public CAppInfo(){
	}

	/**
	 * @return the id
	 */
	public String getID() {
		return id;
	}

	/**
	 * @return the reg_name
	 */
	public String getReg_name() {
		return reg_name;
	}

	/**
	 * @return the role
	 */
	public String getRole() {
		return role;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @return the zipcode
	 */
	public String getZipcode() {
		return zipcode;
	}

	/**
	 * @return the country
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * @return the telephone
	 */
	public String getTelephone() {
		return telephone;
	}

	/**
	 * @return the timezone
	 */
	public String getTimezone() {
		return timezone;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param reg_name the reg_name to set
	 */
	public void setReg_name(String reg_name) {
		this.reg_name = reg_name;
	}

	/**
	 * @param role the role to set
	 */
	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @param zipcode the zipcode to set
	 */
	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	/**
	 * @param country the country to set
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * @param telephone the telephone to set
	 */
	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	/**
	 * @param timezone the timezone to set
	 */
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

}
