/*
 * Serializable holder for one case's identifiers, dates, cancellation details, status and patient
 * fields, all plain strings with one getter and one setter each and no validation or conversion.
 */
package belsatec.ddx;

import java.io.Serializable;

public class CCase implements Serializable{

	/**
	 * Every field starts null until its setter runs; dates are stored as received text, so no
	 * format is checked or parsed here.
	 */
	private String  lab_id;
	private String	practice_id;
	private String 	case_id;
	private String 	add_date;
	private String 	update_date;
	private String 	cancelled_date;
	private String 	cancelled_by;
	private String 	status;
	private String 	patient_external_id;
	private String 	patient_name;
	

	
	// GETTERS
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
	
	// SETTERS
	
	public void setLab_id(String lab_id) {
		this.lab_id = lab_id;
	}
	public void setCase_id(String case_id) {
		this.case_id = case_id;
	}
	
	
	
	public void setPractice_id(String practiceId) {
		this.practice_id = practiceId;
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
