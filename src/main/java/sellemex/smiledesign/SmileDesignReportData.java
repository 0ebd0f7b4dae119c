/*
 * Holds everything a smile design report shows: document title, logo, patient and clinic text,
 * before/after and other images as byte arrays, tooth measurements, a golden ratio flag and the
 * label captions. SmileDesignReportGenerator.fillReport reads it only through its getters and
 * turns each value into a report parameter. A dirty flag records edits to the patient and clinic
 * text and to the document date. Callers read it with isDirty and reset it with setClean, for
 * example after saving. Captions, images, title, logo, tooth data and the golden ratio flag are
 * stored without touching that flag.
 */
package sellemex.smiledesign;

import java.awt.Image;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;

public class SmileDesignReportData implements Serializable {
	private static final long serialVersionUID = -5633820711864259582L;

	/**
	 * Passed to the report as documentTitle and printed to the console when a report is created;
	 * changing it does not set dirty.
	 */
	String documentTitle = "";

	/**
	 * Only getLogoImage1 returns this AWT image; fillReport sends the byte array imageLogo to the
	 * template under the key imageLogo.
	 */
	Image imageLogo1;
	byte[] imageLogo;

	// Labels
	String labelPatientInformation = "";
	String labelClinicInformation = "";
	String labelComments = "";

	String labelReferringClinic = "";
	String labelContactEmail = "";
	String labelContactName = "";
	String labelPatientName = "";
	String labelPatientId = "";
	String labelPatientAge = "";
	String labelPatientGender = "";

	// FIELDS
	String comments = "";
	String referringClinic = "";
	String contactEmail = "";
	String contactName = "";
	String patientName = "";
	String patientId = "";
	String patientAge = "";
	String patientGender = "";

	// LABELS
	String labelBeforeAfterImages = "";
	String labelToothMeasurements = "";
	String labelAnnotations = "";
	String labelSmileDesign = "";

	// IMAGES
	byte[] imageBefore;
	byte[] imageAfter;
	byte[] imageSmile;
	byte[] imageTeeth;
	byte[] imageAnnotations;
	byte[] imageIntraoral;
	
	/**
	 * Null until setToothMeasurements is called. The collection is kept by reference, so later
	 * changes to it by the caller show up in the next report fill.
	 */
	private Collection<ToothMeasurements> m_ToothMeasurements;

	/**
	 * Set by the text setters and by setDocumentDate, and cleared only by setClean.
	 */
	boolean dirty = false;
	/**
	 * Stays null until set; fillReport adds the documentDate parameter only when this is non-null.
	 */
	Calendar documentDate;
	/**
	 * Read and written only through setGoldenRatioOn and getGoldenRatioOn.
	 */
	boolean m_ToothGoldenRationOn;

	public void setDocumentTitle(String title) {
		this.documentTitle = title;
	}

	public String getDocumentTitle() {
		return this.documentTitle;
	}

	public Image getLogoImage1() {
		return imageLogo1;
	}

	public void setLogoImage1(Image image) {
		imageLogo1 = image;
	}

	public byte[] getLogoImage() {
		return imageLogo;
	}

	public void setLogoImage(byte[] img) {
		imageLogo = img;
	}

	public String getDocumentComments() {
		return this.comments;
	}

	/**
	 * The same pattern appears in every patient and clinic text setter below. A non-null value
	 * that differs from the stored one sets dirty. An equal value leaves the flag as it is. Null
	 * is stored without setting dirty.
	 */
	public void setDocumentComments(String comments) {
		if (comments != null)
			if (!comments.equals(this.comments)) {
				dirty = true;
			}
		this.comments = comments;
	}

	public String getReferringClinic() {
		return this.referringClinic;
	}

	public void setReferringClinic(String referringClinic) {
		if (referringClinic != null)
			if (!referringClinic.equals(this.referringClinic)) {
				dirty = true;
			}
		this.referringClinic = referringClinic;
	}

	public String getContactEmail() {
		return this.contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		if (contactEmail != null)
			if (!contactEmail.equals(this.contactEmail)) {
				dirty = true;
			}
		this.contactEmail = contactEmail;
	}

	public String getContactName() {
		return this.contactName;
	}

	public void setContactName(String contactName) {
		if (contactName != null)
			if (!contactName.equals(this.contactName)) {
				dirty = true;
			}
		this.contactName = contactName;
	}

	public String getPatientName() {
		return this.patientName;
	}

	/**
	 * Example: when the name is "", setPatientName("A") sets dirty and a repeated "A" changes
	 * nothing. After setPatientName(null), a later "A" sets dirty again, because "A".equals(null)
	 * is false.
	 */
	public void setPatientName(String patientName) {
		if (patientName != null)
			if (!patientName.equals(this.patientName)) {
				dirty = true;
			}
		this.patientName = patientName;
	}

	public String getPatientId() {
		return this.patientId;
	}

	public void setPatientId(String patientId) {
		if (patientId != null)
			if (!patientId.equals(this.patientId)) {
				dirty = true;
			}
		this.patientId = patientId;
	}

	public String getPatientAge() {
		return this.patientAge;
	}

	public void setPatientAge(String patientAge) {
		if (patientAge != null)
			if (!patientAge.equals(this.patientAge)) {
				dirty = true;
			}
		this.patientAge = patientAge;
	}

	public String getPatientGender() {
		return this.patientGender;
	}

	public void setPatientGender(String patientGender) {
		if (patientGender != null)
			if (!patientGender.equals(this.patientGender)) {
				dirty = true;
			}
		this.patientGender = patientGender;
	}
	
	public Calendar getDocumentDate() {
		return documentDate;
	}
	
	/**
	 * Only the first non-null date after a null one sets dirty. Replacing one date with another,
	 * or clearing it to null, stores the new value without setting dirty.
	 */
	public void setDocumentDate(Calendar date) {
		if ((this.documentDate == null) && (date != null)) {
			dirty = true;
		}
		this.documentDate = date;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * Only this method resets dirty; none of the setters clear it.
	 */
	public void setClean() {
		this.dirty = false;
	}

	/**
	 * Fills sample patient and clinic values through the normal setters. Each differs from the
	 * initial "", so dirty ends up true. The document date, images and captions stay unset.
	 */
	public void setTestData() {
		setContactName("MyContactName");
		setContactEmail("test@test.com");
		setDocumentComments("thats the description");
		setPatientAge("28");
		setPatientGender("female");
		setPatientId("20150101");
		setPatientName("John Doe");
		setReferringClinic("Clinic Dental Plus");
		setToothMeasurements(ToothMeasurements.createTestset());
	}
	
	/**
	 * Replaces the collection by reference and does not set dirty.
	 */
	public void setToothMeasurements(Collection<ToothMeasurements> measures){
		m_ToothMeasurements = measures;
	}

	public byte[] getBeforeImage() {
		return this.imageBefore;
	}

	public byte[] getAfterImage() {
		return this.imageAfter;
	}

	public byte[] getSmileImage() {
		return this.imageSmile;
	}

	public byte[] getTeethImage() {
		return this.imageTeeth;
	}
	/**
	 * The image setters store the caller's array reference and leave dirty untouched. A null array
	 * is passed to the report as a null parameter.
	 */
	public void setBeforeImage(byte[] img) {
		this.imageBefore = img;
	}

	public void setAfterImage(byte[] img) {
		this.imageAfter = img;
	}

	public void setSmileImage(byte[] img) {
		this.imageSmile = img;
	}

	public void setTeethImage(byte[] img) {
		this.imageTeeth = img;
	}

	public void setAnnotationsImage(byte[] img) {
		this.imageAnnotations = img;
	}

	public void setIntraOralImage(byte[] img) {
		this.imageIntraoral = img;
	}

	public byte[] getIntraOralImage() {
		return this.imageIntraoral;
	}

	public byte[] getAnnotationsImage() {
		return this.imageAnnotations;
	}
	
	public Collection<ToothMeasurements> getToothMeasurements() {
		return m_ToothMeasurements;
	}
	
	/**
	 * Stored without setting dirty.
	 */
	public void setGoldenRatioOn(boolean s) {
		m_ToothGoldenRationOn = s;
	}
	
	public boolean getGoldenRatioOn() {
		return m_ToothGoldenRationOn;
	}
	
	/**
	 * The label getters read these m_ fields, not the label strings declared near the top. The
	 * package-level ones start as "", but these start as null. A caption that was never set
	 * therefore reaches the report as null.
	 */
	private String m_labelPatientInformation;
	private String m_labelPatientComments;
	private String m_labelClinicInformation;
	private String m_labelRefferingClinic;
	private String m_labelContactEmail;
	private String m_labelContactName;
	private String m_labelPatientName;
	private String m_labelPatientId;
	private String m_labelPatientAge;
	private String m_labelPatientGender;
	private String m_labelBeforeAfter;
	private String m_labelSmileDesign;
	private String m_labelToothMeasurements;
	private String m_labelAnnotations;
	private String m_labelToothNumber;
	private String m_labelToothLength;
	private String m_labelToothWidth;
	private String m_labelToothRatio;
	private String m_labelToothShade;	
	
	
	public String getLabelPatientInformation() {
		return m_labelPatientInformation;
	}
	
	public String getLabelComments() {
		return m_labelPatientComments;
	}
	
	public String getLabelClinicInformation() {
		return m_labelClinicInformation;
	}
	
	/**
	 * The spelling Reffering in this getter and its setter must match wherever callers use it;
	 * fillReport sends the value under labelReferringClinic.
	 */
	public String getLabelRefferingClinic() {
		return m_labelRefferingClinic;
	}
	
	public String getLabelContactEmail() {
		return m_labelContactEmail;
	}
	
	public String getLabelContactName() {
		return m_labelContactName;
	}
	
	public String getLabelPatientName() {
		return m_labelPatientName;
	}
	
	public String getLabelPatientId() {
		return m_labelPatientId;
	}
	
	public String getLabelPatientAge() {
		return m_labelPatientAge;
	}
	
	public String getLabelPatientGender() {
		return m_labelPatientGender;
	}
	
	public void setLabelPatientInformation(String value) {
		m_labelPatientInformation = value;
	}
	
	public void setLabelComments(String value) {
		m_labelPatientComments = value;
	}
	
	public void setLabelClinicInformation(String value) {
		m_labelClinicInformation = value;
	}
	
	public void setLabelRefferingClinic(String value) {
		m_labelRefferingClinic = value;
	}
	
	public void setLabelContactEmail(String value) {
		m_labelContactEmail = value;
	}
	
	public void setLabelContactName(String value) {
		m_labelContactName = value;
	}
	
	public void setLabelPatientName(String value) {
		m_labelPatientName = value;
	}
	
	public void setLabelPatientId(String value) {
		m_labelPatientId = value;
	}
	
	public void setLabelPatientAge(String value) {
		m_labelPatientAge = value;
	}
	
	public void setLabelPatientGender(String value) {
		m_labelPatientGender = value;
	}
	
	public String getLabelBeforeAfter() {
		return m_labelBeforeAfter;
	}
	
	public String getLabelSmileDesign() {
		return m_labelSmileDesign;
	}
	
	public String getLabelToothMeasurements() {
		return m_labelToothMeasurements;
	}
	
	public String getLabelAnnotations() {
		return m_labelAnnotations;
	}
	
	public void setLabelBeforeAfter(String value) {
		this.m_labelBeforeAfter = value;
	}
	
	public void setLabelSmileDesign(String value) {
		this.m_labelSmileDesign = value;
	}
	
	public void setLabelToothMeasurements(String value) {
		this.m_labelToothMeasurements = value;
	}
	
	public void setLabelAnnotations(String value) {
		this.m_labelAnnotations = value;
	}

	/**
	 * The tooth number, length, width, ratio and shade captions go to the report under labelTooth*
	 * keys, next to the toothMeasurements collection.
	 */
	public String getLabelToothNumber() {
		return m_labelToothNumber;
	}
	
	public String getLabelToothLength() {
		return m_labelToothLength;
	}
	
	public String getLabelToothWidth() {
		return m_labelToothWidth;
	}
	
	public String getLabelToothRatio() {
		return m_labelToothRatio;
	}
	
	public String getLabelToothShade() {
		return m_labelToothShade;
	}
	public void setLabelToothNumber(String value) {
		m_labelToothNumber = value;
	}
	
	public void setLabelToothLength(String value) {
		m_labelToothLength = value;
	}
	
	public void setLabelToothWidth(String value) {
		m_labelToothWidth = value;
	}
	
	public void setLabelToothRatio(String value) {
		m_labelToothRatio = value;
	}
	
	public void setLabelToothShade(String value) {
		m_labelToothShade = value;
	}
}
