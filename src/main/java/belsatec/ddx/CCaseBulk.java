/*
 * Serializable holder for one row of a case listing: case and lab identifiers, lab and patient
 * names, and appointment, add and update dates, all plain strings with no validation.
 */
package belsatec.ddx;

import java.io.Serializable;

public class CCaseBulk implements Serializable{

/**
 * Fixed stream version: Java serialization compares it on read, so changing it makes earlier
 * serialized instances fail with InvalidClassException.
 */
private static final long serialVersionUID = 1L;
	
	private String 	case_id ;
	private String 	patient_name ;
	private String 	appointment_date;
	private String 	add_date ;
	private String 	update_date ;
	private String 	lab_name ;
	private String 	lab_id ;

	
	// GETTERS
	public String getCase_id() {
		return case_id;
	}

	public String getAdd_date() {
		return add_date;
	}
	public String getUpdate_date() {
		return update_date;
	}
	
	public String getAppointment_date() {
		return appointment_date;
	}
	public String getPatient_name() {
		return patient_name;
	}
	public String getLab_name() {
		return lab_name;
	}
	public String getLab_id() {
		return lab_id;
	}
	
	
	
	// SETTERS
	public void setCase_id(String case_id) {
		this.case_id = case_id;
	}

	
	public void setAdd_date(String add_date) {
		this.add_date = add_date;
	}
	public void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}
	
	
	public void setAppointment_date(String appointment_date) {
		this.appointment_date = appointment_date;
	}
	
	public void setPatient_name(String patient_name) {
		this.patient_name = patient_name;
	}

	public void setLab_name(String lab_name) {
		this.lab_name = lab_name;
	}
	public void setLab_id(String lab_id) {
		this.lab_id = lab_id;
	}
	
}
