package renvitec.axceph;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One file of a document in the session folder: its name, type ("image", "preview", "analysis",
 * "superimposition", "vto"...), modification date, the id of the document it refers to, and the
 * treatment stage and calibration of the image.
 */
@Root(name = "File", strict = false)
public class AxFile {

	@Attribute(required = false, name = "name")
	private String m_FileName;

	@Attribute(required = false, name = "type")
	private String m_FileType;

	/**
	 * Kept as the text written in the file; it is not parsed here.
	 */
	@Attribute(required = false, name = "modified")
	private String m_ModifyDate;

	@Attribute(required = false, name = "refId")
	private String m_RefID;

	@Attribute(required = false, name = "stageId")
	private String m_StageID;

	@Attribute(required = false, name = "stageDate")
	private String m_Stagedate;

	@Attribute(required = false, name = "calibration")
	private String m_Calibration;

	/**
	 * simple-xml needs the no-argument constructor to read the element.
	 */
	public AxFile() {
	}

	public AxFile(String aFileName, String aFileType, String aModifyDate, String aRefID) {
		m_FileName = aFileName;
		m_FileType = aFileType;
		m_ModifyDate = aModifyDate;
		m_RefID = aRefID;
	}

	public String getFileName() {
		return m_FileName;
	}

	public String getFileType() {
		return m_FileType;
	}

	/**
	 * The extension of the file name, lower case, without the dot; "" when it has none.
	 */
	public String getFileTypeSuffix() {
		if (m_FileName == null)
			return "";
		int i = m_FileName.lastIndexOf('.');
		// Only the last dot counts: "scan.ceph.PNG" gives "png", while "scan" and "scan." both
		// give "".
		return i < 0 ? "" : m_FileName.substring(i + 1).toLowerCase();
	}

	public String getRefID() {
		return m_RefID;
	}

	public String getStageID() {
		return m_StageID;
	}

	public void setStageID(String aStageID) {
		m_StageID = aStageID;
	}

	public String getStagedate() {
		return m_Stagedate;
	}

	public void setStagedate(String aStagedate) {
		m_Stagedate = aStagedate;
	}

	public void setCalibration(String aCalibration) {
		m_Calibration = aCalibration;
	}
}
