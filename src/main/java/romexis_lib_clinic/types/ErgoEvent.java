package romexis_lib_clinic.types;

import java.io.Serializable;

/**
 * One event reported by a dental unit's ergonomics logging: when it happened, what kind it is and
 * its measured value. The time stamp packs the date in the upper and the time in the lower 32 bits
 * (see RxTimeTools.dateTimeToLong).
 */
public class ErgoEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Event type of a unit that lost its connection; no more events follow it. */
	public static final int TYPE_CONNECTION_LOST = -1;

	/** Date and time of the event, date << 32 | time. */
	public long m_DateTime;

	/** Kind of the event; TYPE_CONNECTION_LOST marks a lost connection. */
	public int m_EventType;

	/** Measured value of the event. */
	public double m_Value;

	/**
	 * Returns true if the unit lost its connection with this event.
	 */
	public boolean isConnectionLostEvent()
	{
		// Only the type decides; GraphPanel draws such an event as a full-height line instead of a
		// bar.
		return m_EventType == TYPE_CONNECTION_LOST;
	}
}
