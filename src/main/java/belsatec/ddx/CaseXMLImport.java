/*
 * Maps one imported case like CaseXMLBulk, but parses its notes and files into lists of
 * CaseNoteXMLImport and CaseFileXMLImport entries. id and add_date are required. status, patient
 * and both lists have no initializer and stay null when their element is missing, while the other
 * strings keep their initializer. Of the two lists, only the file list is exposed.
 */
package belsatec.ddx;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class CaseXMLImport {

	@Element(name="id",required=true)
	private String id;
	
	@Element(name="practice_id",required=false)
	private String practice_id = "...";
	
	@Element(name="lab_id",required=false)
	private String lab_id = "...";
	
	@Element(name="add_date",required=true)
	private String add_date = "...";
	
	@Element(name="update_date",required=false)
	private String update_date = "...";
	
	@Element(name="status",required=false)
	private String status;
	
	@Element(name="provider_id",required=false)
	private String provider_id = "...";
	
	@Element(name="patient_appointment_date",required=false)
	private String patient_appointment_date = "...";
	
	@Element(name="patient",required=false)
	private PatientXML patient;
	
	@ElementList(name="notes",required=false)
	private List<CaseNoteXMLImport> notes;
	
	/**
	 * getFileList returns this field as is, so callers get null rather than an empty list when the
	 * XML has no files element, and changes made to the returned list show up here.
	 */
	@ElementList(name="files",required=false)
	private List<CaseFileXMLImport> files;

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
	 * Joins names the same way as CaseXMLBulk and throws NullPointerException when no patient was
	 * read.
	 */
	public String getPatientName() {
		return patient.getFirst_name()+" "+patient.getLast_name();
	}
	
	public List<CaseFileXMLImport> getFileList(){
		return this.files;
	}
}
