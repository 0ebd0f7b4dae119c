/*
 * Maps one case element from the cases list of CaseInfoXML onto ten string fields, each with a
 * getter and a setter. Cases.setCases reads these getters to build its table rows and swaps the
 * lab id for an account name on the way. The lab, case, practice and patient external ids and the
 * add date must be present in the XML. The other elements default to an empty string when missing.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="case",strict=false)
public class CaseXML {
	
	/**
	 * Cases.setCases turns this into an account name by substring-matching it against the ids of
	 * the loaded accounts.
	 */
	@Element(name="lab_id",required=true)
	private String lab_id="";
    
	@Element(name="case_id",required=true)
    private String case_id="";
	
	@Element(name="practice_id",required=true)
    private String practice_id="";
	
	@Element(name="add_date",required=true)
    private String add_date="";
	
	@Element(name="update_date",required=false)
    private String update_date="";
	
	@Element(name="cancelled_date",required=false)
	private String cancelled_date="";
	
	@Element(name="cancelled_by",required=false)
	private String cancelled_by="";
	
	/**
	 * Kept as the text sent; Cases shows it in the status column and reports it back from the
	 * selected row.
	 */
	@Element(name="status",required=false)
	private String status="";
	
	@Element(name="patient_external_id",required=true)
    private String patient_external_id="";
	
	@Element(name="patient_name",required=false)
    private String patient_name="";

	public String getLab_id() {
		return lab_id;
	}

	public String getCase_id() {
		return case_id;
	}

	public String getPractice_id() {
		return practice_id;
	}

	public String getAdd_date() {
		return add_date;
	}

	public String getUpdate_date() {
		return update_date;
	}

	public String getCancelled_date() {
		return cancelled_date;
	}
	
	public String getCancelled_by() {
		return cancelled_by;
	}
	
	public String getStatus() {
		return status;
	}

	public String getPatient_external_id() {
		return patient_external_id;
	}

	public String getPatient_name() {
		return patient_name;
	}
	
	public void setLab_id(String lab_id) {
		this.lab_id = lab_id;
	}

	public void setCase_id(String case_id) {
		this.case_id = case_id;
	}

	public void setPractice_id(String practice_id) {
		this.practice_id = practice_id;
	}

	public void setAdd_date(String add_date) {
		this.add_date = add_date;
	}

	public void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}

	public void setCancelled_date(String cancelled_date) {
		this.cancelled_date = cancelled_date;
	}
	
	public void setCancelled_by(String cancelled_by) {
		this.cancelled_by = cancelled_by;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setPatient_external_id(String patient_external_id) {
		this.patient_external_id = patient_external_id;
	}
	
	public void setPatient_name(String patient_name) {
		this.patient_name = patient_name;
	}

}
