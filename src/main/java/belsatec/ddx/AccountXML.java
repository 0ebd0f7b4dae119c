package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, unknown elements in the response are ignored rather than failing the
 * parse.
 */
@Root(name="account",strict=false)
public class AccountXML {

    // Account ID
    @Element(name="id",required=true)
    private String id	= "" ;

    // Which role this practise has in case
    @Element(name="role",required=true)
    private String role	= "" ;
    
    // Subdomain for location of account
    @Element(name="subdomain",required=false)
    private String subdomain	= "" ;

    // Account name
    @Element(name="name",required=true)
    private String name ;

    // Street address
    @Element(name="address",required=false)
    private String address	= "" ;

    // Additional street address
    @Element(name="address_2",required=false)
    private String address_2	= "" ;
    
     /** The city. */
    @Element(name="city", required=false)
    private String city	= "";
    
    /** The state. */
    @Element(name="state", required=false)
    private String state	= "";

  /** The zipcode. */
    @Element(name="zipcode", required=false)
    private String zipcode	= "";

    /** The country. */
    @Element(name="country", required=true)
    private String country	= "";

    /** The telephone. */
    @Element(name="telephone", required=false)
    private String telephone	= "";
    
    
    /** The telephone 2. */
    @Element(name="telephone_2", required=false)
    private String telephone_2	= "";    
    
    /** The fax. */
    @Element(name="fax", required=false)
    private String fax = "";

    /** Email. */
    @Element(name="email", required=false)
    private String email = "";
    
    /** Timezone */
    @Element(name="timezone", required=false)
    private String timezone = "";

    /** The add date. */
    @Element(name="add_date",required=false)
    private String add_date		= "";
    
    /** The update date. */
    @Element(name="update_date",required=false)
    private String update_date		= "";

    /** The api. */
    @Element(name="api", required=false)
    private String api = "";
    
    /** The remote. */
    @Element(name="remote", required=false)
    private String remote = "";

    /** The version. */
    @Element(name="version", required=false)
    private String version = "";
    
    /** Status of the practice */    
    @Element(name="practice_status", required=false)
    private String practice_status = "";


	/**
	 * @return the id
	 */
	public String getId() {
		// Unset optional fields stay as the empty string, so the getters return non-null for them.
		return id;
	}

	/**
	 * @return the role
	 */
	public String getRole() {
		return role;
	}

	/**
	 * @return the subdomain
	 */
	public String getSubdomain() {
		return subdomain;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		// Unlike the other fields, name has no default, so it stays null if it is never set.
		return name;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @return the address_2
	 */
	public String getAddress_2() {
		return address_2;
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
	 * @return the telephone_2
	 */
	public String getTelephone_2() {
		return telephone_2;
	}

	/**
	 * @return the fax
	 */
	public String getFax() {
		return fax;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return the timezone
	 */
	public String getTimezone() {
		return timezone;
	}

	/**
	 * @return the add_date
	 */
	public String getAdd_date() {
		return add_date;
	}

	/**
	 * @return the update_date
	 */
	public String getUpdate_date() {
		return update_date;
	}

	/**
	 * @return the api
	 */
	public String getApi() {
		return api;
	}

	/**
	 * @return the remote
	 */
	public String getRemote() {
		return remote;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the practice_status
	 */
	public String getPractice_status() {
		return practice_status;
	}
    
    
}
