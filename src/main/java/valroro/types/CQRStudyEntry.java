/*
 * Holds one study's date, time, accession number and study UID as a mutable serializable value.
 * Either the four-argument constructor fills every field at once, or the empty constructor is
 * followed by setters that change each field on its own.
 */
package valroro.types;

import java.io.Serializable;

public class CQRStudyEntry implements Serializable {
	
	private int m_Date;
	private int m_Time;
	private String m_AccessionNumber;
    private String m_StudyUID;
	
	/**
	 * Leaves date and time at 0 and the accession number and study UID null until the setters run.
	 */
	public CQRStudyEntry() {
	}
	
	/**
	 * Stores the arguments as given, with no range check on date or time and no null check on the
	 * strings.
	 */
	public CQRStudyEntry(int date, int time, String accessionNum, String studyUID) {
		
		m_Date = date;
		m_Time = time;
		m_AccessionNumber = accessionNum;
		m_StudyUID = studyUID;
	}
	
	public int getDate() {
		
		return m_Date;
	}
	
	public void setDate(int date) {
		
		m_Date = date;
	}
	
	public int getTime() {
		
		return m_Time;
	}
	
	/**
	 * Sets the time.
	 * @param time
	 */
	public void setTime(int time) {
		
		m_Time = time;
	}
	
	public String getAccessionNumber() {
		
		return m_AccessionNumber;
	}
	
	public void setAccessionNumber(String accessionNumber) {
		 
		m_AccessionNumber = accessionNumber;
	}
	
	/**
	 * @return the studyUID
	 */
	public String getStudyUID() {
	  
	  return m_StudyUID;
	}
	
	/**
	 * @param studyUID the studyUID to set
	 */
	public void setStudyUID(String studyUID) {
	  
	  m_StudyUID = studyUID;
	}
}
