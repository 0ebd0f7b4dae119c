package sellemex.tools;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;

/**
 * Contains various DICOM related tools
 *
 */
public class DicomTools {

	// The supported transfer syntaxes
	/** The value of the transfer syntax: implicit VR little endian */
	public static final int TS_ImplicitVRLittleEndianID				= 0;
	/** The value of the transfer syntax: explicit VR little endian */
	public static final int TS_ExplicitVRLittleEndianID				= 1;
	/** The value of the transfer syntax: explicit VR big endian */
	public static final int TS_ExplicitVRBigEndianID				= 2;
	/** The value of the transfer syntax: deflated explicit VR little endian */
	public static final int TS_DeflatedExplicitVRLittleEndianID		= 3;
	/**
	 * Not a standard DICOM transfer syntax; its UID sits under a different root from the other
	 * four entries.
	 */
	public static final int TS_LansaZoBzip2ExplicitVRLittleEndian = 4;
	/** The navigation for transfer syntaxes */
	public static final String[] TRANSFER_SYNTAXES = new String[5];

	static {
		// Entries are indexed by the TS_ constants above, so the array size and those constants
		// must stay in step.
		TRANSFER_SYNTAXES[TS_ImplicitVRLittleEndianID]				= "1.2.840.10008.1.2";
		TRANSFER_SYNTAXES[TS_ExplicitVRLittleEndianID]				= "1.2.840.10008.1.2.1";
		TRANSFER_SYNTAXES[TS_ExplicitVRBigEndianID]					= "1.2.840.10008.1.2.2";
		TRANSFER_SYNTAXES[TS_DeflatedExplicitVRLittleEndianID]		= "1.2.840.10008.1.2.1.99";
		TRANSFER_SYNTAXES[TS_LansaZoBzip2ExplicitVRLittleEndian]	= "1.3.6.1.4.1.5962.300.1";
	}
		
	/** The length of a DICOM UID */
	private static final int LEN_DICOM_UID		= 64;
	/** The root UID */
	private static final String PM_DICOM_UID_ROOT	= "2.16.840.1.113669.632.10.";
	/** The separation character in DICOM UIDs */
	private static final String UID_SEPARATOR	= ".";
	
	/** The running counter for UID creation */
	private static short m_Cnt = 1;
	
	/**
	 * Can't instanciate this class
	 */
	private DicomTools() {
	}
	
	/**
	 * Generates a UID using the given digit
	 * 
	 * @param id the digits used to generate the UID
	 * @return the UID
	 */
	public static String generateUID(int id) {
		// Date and time go into the UID, so two calls with equal date, time and id differ only in
		// the running counter.
		RxDateTime rxDT = RxTimeTools.getRxDateTime();
		StringBuffer sb = new StringBuffer(LEN_DICOM_UID);
		
		// Root, date, time, id and counter are joined by dots; no check is made against
		// LEN_DICOM_UID, which only sizes the buffer.
		sb.append(PM_DICOM_UID_ROOT);
		sb.append(rxDT.m_Date);
		sb.append(UID_SEPARATOR);
		sb.append(rxDT.m_Time);
		sb.append(UID_SEPARATOR);
		sb.append(id);
		sb.append(UID_SEPARATOR);
		// Just a running number
		sb.append(m_Cnt);
		
		// pad to an even length
		if (sb.length() %2 !=0) {
			sb.append("0" + UID_SEPARATOR + "0");
		}
		
		// The counter cycles 1..9999 and is a static shared by every generator here, without
		// synchronization.
		m_Cnt++;
		if (m_Cnt > 9999) {
			m_Cnt = 1;
		}

		return sb.toString();
	}

	/**
	 * Generates a UID for a study series
	 * 
	 * @param cStudy the study series
	 * @return the StudySeriesUID
	 */
	public static String generateStudySeriesUID(CStudy cStudy) {
		StringBuffer sb = new StringBuffer(LEN_DICOM_UID);
		sb.append(PM_DICOM_UID_ROOT);
		sb.append(cStudy.getStudy().getStudyDate());
		sb.append(UID_SEPARATOR);
		sb.append(cStudy.getStudy().getStudyTime());
		// This is the StudyID of the study
		sb.append(UID_SEPARATOR);
		sb.append(cStudy.getStudy().getStudyID());
		
		// Unlike generateUID, the counter is used here only when the length is odd and the text
		// ends in '0'.
		if (sb.length() %2 !=0) {
			// a trailing '0' could already be padding: insert the running counter
			// before it instead of appending another '0'
			if (sb.charAt(sb.length() -1) == '0') {
				// Inserting before the final '0' keeps the StudyID's trailing zero last, e.g.
				// "...12340" becomes "...123470" for a counter of 7; the counter's own digit count
				// decides whether the result is even.
				sb.insert(sb.length() -1, m_Cnt);
				m_Cnt++;
				if (m_Cnt > 9999) {
					m_Cnt = 1;
				}
			} else {
				sb.append("0" + UID_SEPARATOR + "0");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Generates a UID from the image information
	 *  
	 * @param info the image information
	 * @return the UID
	 */
	public static String generateImageInfoUID(ImageInfo info) {
		StringBuffer sb = new StringBuffer(LEN_DICOM_UID);
		
		sb.append(PM_DICOM_UID_ROOT);
		sb.append(Integer.toString(info.getImageDate()));
		sb.append(UID_SEPARATOR);
		sb.append(Integer.toString(info.getImageTime()));
		// Handle ImageID = 0: We want a unique ID
		sb.append(UID_SEPARATOR);
		// An ImageID of 0 would make images with equal date and time collide, so the running
		// counter stands in for it.
		if (info.getImageID() == 0) {
			// append the rolling number instead and advance m_Cnt so
			// that we get different UIDs over time
			sb.append(m_Cnt);
			m_Cnt++;
			if (m_Cnt > 9999) {
				m_Cnt = 1;
			}
		} else {
			sb.append(Integer.toString(info.getImageID()));
		}
		
		if (sb.length() %2 !=0) {
			sb.append("0" + UID_SEPARATOR + "0");
		}
		
		return sb.toString();
	}
	
	/**
	 * Generates the image instance UID and stores it into the image
	 *  
	 * @param cImage the image
	 * @return the generated UID
	 */
	public static String generateImageInstanceUID(CImage cImage) {
		// The digits of string parameter 500 are used as the id if present,
		// else the ImageID is used.
		int lastID = 0;
		// Only the digits of the parameter are kept, e.g. "1.2.3" gives 123.
		String originalUID = cImage.getStringParam(500);
		if (originalUID != null) {
			String digits = originalUID;
			StringBuffer sb = new StringBuffer(digits);
			// strip characters until legal number
			boolean loop = false;
			do {
				loop = false;
				int nonDigitIndex = -1;
				// find first non digit
				for (int i =0, len = sb.length(); i < len; i++) {
					if (!Character.isDigit(sb.charAt(i))) {
						nonDigitIndex = i;
						break;
					}
				}
				if (nonDigitIndex >= 0) {
					sb.deleteCharAt(nonDigitIndex);
					loop = true;
				}
			} while (loop);
			if (sb.length() > 0) {
				try {
					// Long digit runs overflow int and throw; the error is printed and lastID
					// stays 0, so the ImageID is used.
					lastID = Integer.parseInt(sb.toString());
				} catch (Exception e) {
					System.out.println("getOrGenerateImageInstanceUID()\n" + e);
				}
			}
		}
		// if nothing is determined we use the ImageID
		if (lastID == 0) {
			lastID = cImage.getImageID();
		}
		
		// The new UID is also written into attribute 3 of the image, overwriting any value there.
		String ret = generateUID(lastID);
		// generate a proper UID and replace it
		cImage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, ret);
		
		return ret;
	}

	/**
	 * Adds a constant to the end of the UID.
	 * <em>Be very careful to use this method.</em>
	 * 
	 * @param uid the UID to be modified
	 * @param constant to add
	 * @return the modified UID
	 */
	public static String addConstantToUID(String uid, int constant) {
		StringBuffer sb = new StringBuffer(uid);
		sb.append(UID_SEPARATOR);
		sb.append(constant);
		
		// The parity of the original uid, not of the extended buffer, decides whether a '0' is
		// appended.
		if (uid.length() %2 !=0) {
			sb.append("0");
		}
		
		return sb.toString();
	}
	
    /**
     * Prints two generated UIDs with their lengths for a quick manual check.
     */
    public static void main(String[] args) {
    	String id = DicomTools.generateUID(1234567891);
    	System.out.println(id + " len " + id.length());
    	id = DicomTools.generateUID(11);
    	System.out.println(id + " len " + id.length());
    }

}
