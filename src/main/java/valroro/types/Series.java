package valroro.types;

import java.io.Serializable;

/**
 * One DICOM series of a study: its IDs, number, modality and when it was made.
 */
public class Series implements Serializable
{
	/** Database ID of the series. */
	private int m_nSeriesID;
	/** Database ID of the study the series belongs to. */
	private int m_nStudyID;
	/** Series number as in the DICOM header. */
	private int m_nSeriesNumber;
	/** DICOM series instance UID. */
	private String m_strSeriesInstanceUID;
	/** DICOM modality, e.g. PX. */
	private String m_strModality;
	/** Date as yyyyMMdd. */
	private int m_nSeriesDate;
	/** Time in the RxTimeTools layout. */
	private int m_nSeriesTime;

	/**
	 * The series ID has no setter, so on a new instance it stays 0.
	 */
	public Series()
	{
	}

	public int getSeriesID()
	{
		return m_nSeriesID;
	}

	public int getStudyID()
	{
		return m_nStudyID;
	}

	public void setStudyID(int value)
	{
		m_nStudyID = value;
	}

	public int getSeriesNumber()
	{
		return m_nSeriesNumber;
	}

	public void setSeriesNumber(int value)
	{
		m_nSeriesNumber = value;
	}

	public String getSeriesInstanceUID()
	{
		return m_strSeriesInstanceUID;
	}

	public void setSeriesInstanceUID(String value)
	{
		m_strSeriesInstanceUID = value;
	}

	public String getModality()
	{
		return m_strModality;
	}

	public void setModality(String value)
	{
		m_strModality = value;
	}

	/**
	 * Kept as a yyyyMMdd int, so dates compare and sort as plain numbers. An unset date reads 0.
	 */
	public int getSeriesDate()
	{
		return m_nSeriesDate;
	}

	public void setSeriesDate(int value)
	{
		m_nSeriesDate = value;
	}

	public int getSeriesTime()
	{
		return m_nSeriesTime;
	}

	public void setSeriesTime(int value)
	{
		m_nSeriesTime = value;
	}
}
