/*
 * Read-only Simple XML binding for a practice record whose root element is named parent;
 * non-strict reading ignores unmapped elements. There are only getters, so values come from
 * deserialization or stay at the "..." placeholders.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The root name is parent, so this class matches a parent element, not one named practice or
 * address.
 */
@Root(name = "parent", strict = false)
public class PracticeAddressXML {
	/**
	 * id, name and country are the required elements, so a record missing any of them fails to
	 * read. Every other field keeps "..." when its element is absent.
	 */
	@Element(name = "id", required = true)
	private String id = "...";
	@Element(name = "api", required = false)
	private String api = "...";
	@Element(name = "remote", required = false)
	private String remote = "...";
	@Element(name = "subdomain", required = false)
	private String subdomain = "...";
	@Element(name = "name", required = true)
	private String name = "...";
	@Element(name = "address", required = false)
	private String address = "...";
	@Element(name = "address_2", required = false)
	private String address_2 = "...";
	@Element(name = "city", required = false)
	private String city = "...";
	@Element(name = "state", required = false)
	private String state = "...";
	@Element(name = "zipcode", required = false)
	private String zipcode = "...";
	@Element(name = "country", required = true)
	private String country = "...";
	@Element(name = "telephone", required = false)
	private String telephone = "...";
	@Element(name = "telephone_2", required = false)
	private String telephone_2 = "...";
	@Element(name = "fax", required = false)
	private String fax = "...";
	@Element(name = "timezone", required = false)
	private String timezone = "...";
	@Element(name = "practice_seats", required = false)
	private String practice_seats = "...";
	/**
	 * Dates stay raw strings, with no parsing or format check.
	 */
	@Element(name = "add_date", required = false)
	private String add_date = "...";
	@Element(name = "update_date", required = false)
	private String update_date = "...";

	public String getId() {
		return id;
	}

	public String getApi() {
		return api;
	}

	public String getRemote() {
		return remote;
	}

	public String getSubdomain() {
		return subdomain;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getAddress_2() {
		return address_2;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getCountry() {
		return country;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getTelephone_2() {
		return telephone_2;
	}

	public String getFax() {
		return fax;
	}

	public String getTimezone() {
		return timezone;
	}

	public String getPractice_seats() {
		return practice_seats;
	}

	public String getAdd_date() {
		return add_date;
	}

	public String getUpdate_date() {
		return update_date;
	}
}
