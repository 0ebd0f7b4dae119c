package sellemex.types;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import sellemex.tools.DicomTools;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;

/**
 * Holds information about an Application Entity used to store, retrieve, print images
 *
 */
public class CDicomAe implements Serializable
{
	/**
	 * Attribute type codes are grouped by hundreds: 1-26 store settings, 100s print, 200s general,
	 * 300s worklist, 400s query/retrieve. getAttribute matches on these exact values, so they must
	 * stay unique.
	 */
	public final static int ATS_SUPPORTS_ENHANCED_CT = 1;
	public final static int ATS_SEND_PROCESSED_IMAGES = 2;
	public final static int ATS_SEND_ANNOTATIONS = 3;
	public final static int ATS_SC_ENABLED = 4;
	public final static int ATS_SC_TWO_ASSOC_MODE = 5;
	public final static int ATS_SC_LISTENING_PORT = 6;
	public final static int ATS_SC_TIMEOUT = 7;
	public final static int ATS_REUSE_ASSOC_FOR_SF = 8;
	public final static int ATS_VIA_SERVER = 9;
	public final static int ATS_SEND_VOI_LUT = 10;
	public final static int ATS_FORCE_SOP_CLASS = 11;
	public final static int ATS_SOP_CLASS_PAN = 12;
	public final static int ATS_SOP_CLASS_CEPH = 13;
	public final static int ATS_SOP_CLASS_INTRA = 14;
	public final static int ATS_SOP_CLASS_PHOTO = 15;
	public final static int ATS_SOP_CLASS_CBVT = 16;
	public final static int ATS_SOP_CLASS_CBVT_SS = 17;
	public final static int ATS_FORCE_MODALITY = 18;
	public final static int ATS_MODALITY_PAN = 19;
	public final static int ATS_MODALITY_CEPH = 20;
	public final static int ATS_MODALITY_INTRA = 21;
	public final static int ATS_MODALITY_PHOTO = 22;
	public final static int ATS_MODALITY_CBVT = 23;
	public final static int ATS_MODALITY_CBVT_SS = 24;
	public final static int ATS_SEND_ROTATED_IMAGES = 25;
	public final static int ATS_SC_THREADED_MODE = 26;
	
	public final static int ATP_ORIENTATION = 100;
	public final static int ATP_FILM_SIZE_ID = 101;
	public final static int ATP_MAGNIFICATION_TYPE = 102;
	public final static int ATP_MAGNIFICATION_FACTOR = 103;
	public final static int ATP_HEADER_TEXT_HEIGHT = 104;
	public final static int ATP_FOOTER_TEXT_HEIGHT = 105;
	public final static int ATP_SMOOTHING_TYPE = 106;
	public final static int ATP_ANNOTATION_TEXT_HEIGHT = 107;
	public final static int ATP_INCLUDE_MARGINS = 108;
	public final static int ATP_VIA_SERVER = 109;
	
	public final static int ATG_TRANSFER_SYNTAXES = 200;
	
	/** How to send worklist when using external DICOM server */
	public final static int ATW_VIA_SERVER = 300;
	/** Hide EMR ID conflict dialog box */
	public final static int ATW_HIDE_ID_CONFLICT_DLG = 301;
	public final static int ATW_DEFAULT_MODALITY = 302;
	
	public final static int ATQR_VIA_SERVER = 400;
	public final static int ATQR_USE_SERVER_AET = 401;
	public final static int ATQR_ONLY_FOR_CURRENT_PATIENT = 402;
	public final static int ATQR_AUTOMATIC_FOR_PMBRIDGE_PATIENT = 403;
	public final static int ATQR_DELETE_OLD = 404;
	public final static int ATQR_DELETE_AFTER_NDAYS = 405;
	
	/**
	 * Bounds for the print magnification factor; only the constants are defined here and nothing
	 * in this class enforces them.
	 */
	public final static double MIN_MAGNIFICATION = 0.5;
	public final static double MAX_MAGNIFICATION = 3.0;
	public final static int MIN_TEXT_HEIGHT = 14;
	
	public final static String MAGN_CUBIC = "CUBIC";
	
	/** Application Entity this object holds extra info about */
	private DicomAe m_DicomAe;
	/** Additional attributes */
	private LinkedList<DicomAeAttrib> m_Attributes = null;
	
	/**
	 * Both references are kept as given, not copied, so changes made through this object are
	 * visible to the caller. dAttribs may be null; every method that reads the list checks for
	 * null.
	 */
	public CDicomAe(DicomAe dAe, LinkedList<DicomAeAttrib> dAttribs) {
		m_DicomAe = dAe;
		m_Attributes = dAttribs;
	}
	
	public DicomAe getAe() {
		return m_DicomAe;
	}
	
	public void setAe(DicomAe dAe) {
		m_DicomAe = dAe;
	}
	
	public LinkedList<DicomAeAttrib> getAttributes() {
		return m_Attributes;
	}
	
	public void setAttributes(LinkedList<DicomAeAttrib> dAttribs) {
		m_Attributes = dAttribs;
	}
	
	/**
	 * Throws NullPointerException if no DicomAe has been set.
	 */
	public int getAeID() {
		return m_DicomAe.getAeID();
	}
	
	/**
	 * Returns the first attribute of the given type, or null when there is none or the list is
	 * null. Later duplicates of the same type are never reached.
	 */
	public DicomAeAttrib getAttribute(int attribType) {
		if (m_Attributes != null) {
			for (DicomAeAttrib dCurrAttrib : m_Attributes) {
				if (dCurrAttrib.getAttribType() == attribType) return dCurrAttrib;
			}
		}
		return null;
	}
	
	/**
	 * True if the AE or any of its attributes is dirty; the attributes are only checked when the
	 * AE itself is clean.
	 */
	public boolean isDirty() {
		boolean isDirty = m_DicomAe.isDirty();
		if (isDirty == false) {
			if (m_Attributes != null) {
				for (DicomAeAttrib dCurrAttrib : m_Attributes) {
					if (dCurrAttrib.isDirty()) {
						isDirty = true;
						break;
					}
				}
			}
		}
		return isDirty;
	}
	
	public String getStringAttrib(int attribType) {
		String retval = null;
		DicomAeAttrib attrib = getAttribute(attribType);
		if (attrib != null) {
			retval = attrib.getStringValue();
		}
		return retval;
	}
	
	/**
	 * Returns -1 when the attribute is missing, so a stored value of -1 cannot be told apart from
	 * an absent one.
	 */
	public int getIntAttrib(int attribType) {
		int retval = -1;
		DicomAeAttrib attrib = getAttribute(attribType);
		if (attrib != null) {
			retval = attrib.getIntValue();
		}
		return retval;
	}
	
	/**
	 * Replaces old attribute value with the given value. If attribute does not yet
	 * exist creates a new attribute of the given type with the given integer value.
	 */
	public void replaceAttribute(int attribType, int newAttribValue) {
		DicomAeAttrib attrib = getAttribute(attribType);
		if (attrib != null) {
			// Only calls the setter when the value actually changes, so an unchanged value does
			// not make the attribute dirty.
			if (attrib.getIntValue() != newAttribValue) {
				attrib.setIntValue(newAttribValue);
			}
		}
		else {
			//create new attribute with correct type and value
			attrib = new DicomAeAttrib();
			attrib.setIntValue(newAttribValue);
			addAttrib(attrib, attribType);
		}
	}
	
	/**
	 * Replaces old attribute value with the given value. If attribute does not yet
	 * exist creates a new attribute of the given type with the given string value.
	 */
	public void replaceAttribute(int attribType, String newAttribValue) {
		DicomAeAttrib attrib = getAttribute(attribType);
		if (attrib != null) {
			String oldAttribValue = attrib.getStringValue();
			// A null stored value is treated as "" here, so replacing null with "" does not call
			// the setter.
			oldAttribValue = (oldAttribValue != null) ? oldAttribValue : "";
			if (!oldAttribValue.equals(newAttribValue)) {
				attrib.setStringValue(newAttribValue);
			}
		}
		else {
			//create new attribute with correct type and value
			attrib = new DicomAeAttrib();
			attrib.setStringValue(newAttribValue);
			addAttrib(attrib, attribType);
		}
	}
	
	/**
	 * The type and the owning AE id are stamped here, so the list is only created on the first
	 * insert.
	 */
	private void addAttrib(DicomAeAttrib attrib, int attribType) {
		attrib.setAttribType(attribType);
		attrib.setAeID(m_DicomAe.getAeID());
		//create new attrib list?
		if (m_Attributes == null) m_Attributes = new LinkedList<DicomAeAttrib>();
		//add attribute to list
		m_Attributes.add(attrib);
	}
	
	/**
	 * Status 3 means deleted. Attributes are marked too, so they get deleted together with the AE.
	 */
	public void markDeleted() {
		//status 3 = deleted
		m_DicomAe.setStatus(3);
		//all additional attributes are also deleted
		if (m_Attributes != null) {
			for (DicomAeAttrib dCurrAttrib : m_Attributes) {
				dCurrAttrib.setStatus(3);
			}
		}
	}
	
	/**
	 * Converts a string containing Transfer Syntax codes to an array of Strings
	 * Works only with numeric Transfer Syntax codes for now (e.g., "0,1,2")
	 */
	public String[] getTransferSyntaxes() {
		//TODO: Transfer Syntax "language" parsers - e.g., allow "iff: {specific})"
		String[] retval = null;
		// Codes are indexes into DicomTools.TRANSFER_SYNTAXES. Indexes past the end of the table
		// and entries that fail to parse are dropped silently; a negative index sets invalid.
		boolean invalid = false;
		ArrayList<String> arr = new ArrayList<String>();
		
		String syntaxStr = getStringAttrib(CDicomAe.ATG_TRANSFER_SYNTAXES);
		if (syntaxStr != null) {
			//parse out the values - currently format is pretty strict: "1,2,3"
			String[] syntaxValues = syntaxStr.split(",");
			for (int i = 0; i < syntaxValues.length; i++) {
				try {
					int synIdx = Integer.parseInt(syntaxValues[i].trim());
					if (synIdx < 0) {
						invalid = true;
					}
					else if (synIdx < DicomTools.TRANSFER_SYNTAXES.length) {
						arr.add(DicomTools.TRANSFER_SYNTAXES[synIdx]);
					}
				}
				catch (Exception ex) {
					continue;
				}
			}
		}
		
		// The array is returned only when invalid is not set. Otherwise the result is null, even
		// when valid codes were found.
		if (!invalid) {
			retval = arr.toArray(new String[arr.size()]);
		}
		
		return retval;
	}
	
	/**
	 * Searches the list of DicomAe objects for Application Entity with aeID. Returns null if not found.
	 */
	public static CDicomAe getAe(AbstractList<CDicomAe> dList, int aeID) {
		// Linear search by AE id. dList must not be null, and the first match wins.
		Iterator<CDicomAe> iter = dList.iterator();
		while (iter.hasNext()) {
			CDicomAe currAe = iter.next();
			if (currAe.getAeID() == aeID) return currAe;
		}
		return null;
	}
	
	/**
	 * Searches the list of DicomAe objects for Application Entity with title. Returns null if not found.
	 */
	public static CDicomAe getAeByTitle(AbstractList<CDicomAe> dList, String title) {
		Iterator<CDicomAe> iter = dList.iterator();
		while (iter.hasNext()) {
			CDicomAe currAe = iter.next();
			// Throws NullPointerException if any listed AE has a null title; a null title argument
			// simply never matches.
			if (currAe.getAe().getAeTitle().equals(title)) return currAe;
		}
		return null;
	}
	
	/**
	 * Creates a new deep copy of CDicomAe object represented by the argument
	 */
	public static CDicomAe cloneAe(CDicomAe source) {
		// A null attribute list stays null in the copy instead of becoming an empty list, so the
		// copy behaves the same as the source in null checks.
		DicomAe dicomAe = new DicomAe(source.getAe());
		LinkedList<DicomAeAttrib> attrList = null;
		
		//clone DicomAeAttrib objects
		LinkedList<DicomAeAttrib> attributes = source.getAttributes();
		if (attributes != null) {
			attrList = new LinkedList<DicomAeAttrib>();
			Iterator<DicomAeAttrib> iter = attributes.iterator();
			while (iter.hasNext()) {
				attrList.add(new DicomAeAttrib(iter.next()));
			}
		}
		
		//create a new CDicomAe object and set attributes and return it
		return new CDicomAe(dicomAe, attrList);
	}
}
