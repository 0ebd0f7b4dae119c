package valroro.types;

import java.io.Serializable;

/**
 * A DICOM modality performed procedure step (MPPS): what was performed, where, when, and with what status ("IN PROGRESS", "COMPLETED" or "DISCONTINUED").
 */
public class PerformedProcedureStep implements Serializable
{
	/** SOP instance UID of the step. */
	private String m_strPpsInstanceUID;
	/** Performed procedure step ID. */
	private String m_strStepID;
	/** Status: "IN PROGRESS", "COMPLETED" or "DISCONTINUED". */
	private String m_strStepStatus;
	/** Performed procedure step description. */
	private String m_strStepDescription;
	/** Performed procedure type description. */
	private String m_strTypeDescription;
	/** Start date as yyyyMMdd. */
	private int m_nStartDate;
	/** Start time in the RxTimeTools layout. */
	private int m_nStartTime;
	/** End date as yyyyMMdd. */
	private int m_nEndDate;
	/** End time in the RxTimeTools layout. */
	private int m_nEndTime;
	/** Name of the station that performed the step. */
	private String m_strPerformedStationName;
	/** AE title of the station that performed the step. */
	private String m_strPerformedStationAeTitle;
	/** Location where the step was performed. */
	private String m_strPerformedLocation;
	/** Code of the reason a discontinued step was stopped. */
	private String m_strDiscontinuationReason;

	/**
	 * Fields stay null or 0 until a setter fills them. Every field is a String or an int, so the
	 * whole step can be serialized and sent by value.
	 */
	public PerformedProcedureStep()
	{
	}

	public String getPpsInstanceUID()
	{
		return m_strPpsInstanceUID;
	}

	public void setPpsInstanceUID(String value)
	{
		m_strPpsInstanceUID = value;
	}

	public String getStepID()
	{
		return m_strStepID;
	}

	public void setStepID(String value)
	{
		m_strStepID = value;
	}

	public String getStepStatus()
	{
		return m_strStepStatus;
	}

	/**
	 * The status is stored as given. Nothing here limits it to the three values the class comment
	 * names.
	 */
	public void setStepStatus(String value)
	{
		m_strStepStatus = value;
	}

	public String getStepDescription()
	{
		return m_strStepDescription;
	}

	public String getTypeDescription()
	{
		return m_strTypeDescription;
	}

	/**
	 * Dates and times are ints that start at 0, so a step that was never given an end reads 0
	 * here, not null.
	 */
	public int getStartDate()
	{
		return m_nStartDate;
	}

	public void setStartDate(int value)
	{
		m_nStartDate = value;
	}

	public int getStartTime()
	{
		return m_nStartTime;
	}

	public void setStartTime(int value)
	{
		m_nStartTime = value;
	}

	public int getEndDate()
	{
		return m_nEndDate;
	}

	public void setEndDate(int value)
	{
		m_nEndDate = value;
	}

	public int getEndTime()
	{
		return m_nEndTime;
	}

	public void setEndTime(int value)
	{
		m_nEndTime = value;
	}

	public String getPerformedStationName()
	{
		return m_strPerformedStationName;
	}

	public void setPerformedStationName(String value)
	{
		m_strPerformedStationName = value;
	}

	public String getPerformedStationAeTitle()
	{
		return m_strPerformedStationAeTitle;
	}

	public void setPerformedStationAeTitle(String value)
	{
		m_strPerformedStationAeTitle = value;
	}

	public String getPerformedLocation()
	{
		return m_strPerformedLocation;
	}

	public void setPerformedLocation(String value)
	{
		m_strPerformedLocation = value;
	}

	public String getDiscontinuationReason()
	{
		return m_strDiscontinuationReason;
	}

	/**
	 * The reason only has meaning for a "DISCONTINUED" step, but the setter accepts it under any
	 * status.
	 */
	public void setDiscontinuationReason(String value)
	{
		m_strDiscontinuationReason = value;
	}
}
