package sellemex.tools;

import java.io.Serializable;

/**
 * Serializable bean holding one image's metadata: image and update date-times as strings, separate
 * int update date, time and user, flags for thumbnail and read-only, radiological findings text
 * and the image ID. Each getter returns exactly what its setter stored.
 */
public class CImagePOJO implements Serializable{

	/**
	 * These strings are kept apart from the int date and time fields below, and setting one kind
	 * never updates the other.
	 */
	private String m_ImageDateTime, m_UpdatedDateTime;
	private int m_UpdatedBy, m_UpdatedDate, m_UpdatedTime;
	/**
	 * Both flags start false, strings start null and ints start at 0.
	 */
	private boolean m_IsThumbnail, m_IsReadOnly;
	private String m_radiologicalFindings;
	private int m_ImageID;
	
	public void setImageDateTime(String m_ImageDateTime) {
		this.m_ImageDateTime = m_ImageDateTime;
	}
	
	public String getImageDateTime() {
		return m_ImageDateTime;
	}

	public void setUpdatedDateTime(String m_UpdatedDateTime) {
		this.m_UpdatedDateTime = m_UpdatedDateTime;
	}
	
	public String getUpdatedDateTime() {
		return m_UpdatedDateTime;
	}
	
	public void setUpdatedBy(int m_UpdatedBy) {
		this.m_UpdatedBy = m_UpdatedBy;
	}
	
	public int getUpdatedBy() {
		return m_UpdatedBy;
	}

	public void setUpdatedDate(int m_UpdatedDate) {
		this.m_UpdatedDate = m_UpdatedDate;
	}
	
	public int getUpdatedDate() {
		return m_UpdatedDate;
	}
	
	public void setUpdatedTime(int m_UpdatedTime) {
		this.m_UpdatedTime = m_UpdatedTime;
	}
	
	public int getUpdatedTime() {
		return m_UpdatedTime;
	}

	public void setIsThumbnail(boolean m_IsThumbnail) {
		this.m_IsThumbnail = m_IsThumbnail;
	}
	
	public boolean getIsThumbnail() {
		return m_IsThumbnail;
	}

	public void setIsReadOnly(boolean m_IsReadOnly) {
		this.m_IsReadOnly = m_IsReadOnly;
	}
	
	public boolean getIsReadOnly() {
		return m_IsReadOnly;
	}

	public void setRadiologicalFindings(String m_radiologicalFindings) {
		this.m_radiologicalFindings = m_radiologicalFindings;
	}
	
	public String getRadiologicalFindings() {
		return m_radiologicalFindings;
	}
	
	public void setImageID(int m_ImageID) {
		this.m_ImageID = m_ImageID;
	}

	public int getImageID() {
		return m_ImageID;
	}
	
}
