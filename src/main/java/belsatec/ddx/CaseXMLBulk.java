/*
 * Maps one entry of the cases list read by CaseListXMLBulk, with the patient as a nested
 * PatientXML element and files kept as raw element text. Only id and add_date are required. The
 * other string fields start empty and keep that value when their element is absent, while patient
 * and files stay null. The setters are package-private, so only code in this package can change a
 * parsed case.
 */
package belsatec.ddx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class CaseXMLBulk {
	
	@Element(name="id",required=true)
	private String id = "";
	
	@Element(name="practice_id",required=false)
	private String practice_id = "";
	
	@Element(name="lab_id",required=false)
	private String lab_id = "";

	@Element(name="ddx_id",required=false)
	private String ddx_id="";
	
	@Element(name="add_date",required=true)
	private String add_date = "";
	
	@Element(name="update_date",required=false)
	private String update_date = "";
	
	@Element(name="status",required=false)
	private String status = "";
	
	@Element(name="provider_id",required=false)
	private String provider_id = "";
	
	@Element(name="patient_appointment_date",required=false)
	private String patient_appointment_date = "";
	
	@Element(name="patient",required=false)
	private PatientXML patient;

	@Element(name="files",required=false)
	private String files;

	void setId(String id) {
		this.id = id;
	}

	void setPractice_id(String practice_id) {
		this.practice_id = practice_id;
	}

	void setLab_id(String lab_id) {
		this.lab_id = lab_id;
	}
	
	void setAdd_date(String add_date) {
		this.add_date = add_date;
	}

	void setUpdate_date(String update_date) {
		this.update_date = update_date;
	}

	void setStatus(String status) {
		this.status = status;
	}
	
	void setProvider_id(String provider_id) {
		this.provider_id = provider_id;
	}
	
	void setPatient_appointment_date(String patient_appointment_date) {
		this.patient_appointment_date = patient_appointment_date;
	}
	
	void setPatient(PatientXML patient) {
		this.patient = patient;
	}

	public String getId() {
		return id;
	}

	public String getPractice_id() {
		return practice_id;
	}

	public String getLab_id() {
		return lab_id;
	}

	public String getAdd_date() {
		return add_date;
	}

	public String getUpdate_date() {
		return update_date;
	}

	public String getPatient_appointment_date() {
		return patient_appointment_date;
	}

	public PatientXML getPatient() {
		return patient;
	}
	
	/**
	 * Joins the first and last name with one space, so first name Ana and last name Ruiz give Ana
	 * Ruiz. patient must be non-null: a case read without a patient element makes this throw
	 * NullPointerException.
	 */
	public String getPatientName() {
		return patient.getFirst_name()+" "+patient.getLast_name();
	}

	public String getFiles() {
		return files;
	}

}
