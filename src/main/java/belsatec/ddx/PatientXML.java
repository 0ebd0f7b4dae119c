/*
 * Simple XML binding for a patient element. Non-strict reading skips unknown elements, and absent
 * optional elements keep the initial values set here. Package-private setters let code in this
 * package fill the fields.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "patient", strict = false)
public class PatientXML {
	@Element(name = "id", required = false)
	private String id = "...";
	/**
	 * First and last name are the only required elements, so reading a patient without either
	 * fails.
	 */
	@Element(name = "first_name", required = true)
	private String first_name = "...";
	@Element(name = "last_name", required = true)
	private String last_name = "...";
	@Element(name = "dob", required = false)
	private String dob = "";
	/**
	 * Gender stays "U" when the element is absent.
	 */
	@Element(name = "gender", required = false)
	private String gender = "U";
	@Element(name = "external_id", required = false)
	private String external_id = "";
	@Element(name = "pm_id", required = false)
	private String pm_id = "...";

	void setId(String _id) {
		id = _id;
	}

	void setFirst_name(String _first_name) {
		first_name = _first_name;
	}

	void setLast_name(String _last_name) {
		last_name = _last_name;
	}

	void setDob(String dob) {
		this.dob = dob;
	}

	void setGender(String gender) {
		this.gender = gender;
	}

	void setExternal_id(String external_id) {
		this.external_id = external_id;
	}

	void setPm_id(String pm_id) {
		this.pm_id = pm_id;
	}

	public String getId() {
		return id;
	}

	public String getFirst_name() {
		return first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public String getDob() {
		return dob;
	}

	public String getGender() {
		return gender;
	}

	public String getExternal_id() {
		return external_id;
	}
}
