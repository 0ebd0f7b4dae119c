package sytavio.menueditor;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Same as GregorianCalendar but with diffDayPeriods()
 * to count the real number of calendar days difference. 
 */
final class DeltaDays extends GregorianCalendar
{

	public static final long MILLISECS_PER_MINUTE = 60 * 1000L;
	public static final long MILLISECS_PER_HOUR = MILLISECS_PER_MINUTE * 60L;
	static final long MILLISECS_PER_DAY = MILLISECS_PER_HOUR * 24L;

	public DeltaDays()
	{
		super();
	}

	public DeltaDays(int year, int month, int dayOfMonth)
	{
		super(year, month, dayOfMonth);
	}
	
	/**
	 * This function corrects the day of the month differences calculated based
	 * on 24h periods. Example: 05.05.2010 23:00 --> 06.05.2010 02:00. 
	 * Number of days difference between these two should be 1, not zero.
	 * The above is for UTC+2 (EET) timezone during DST.
	 */
	public long diffDayPeriods(Calendar thisDay)
	{
		long t1 = thisDay.getTimeInMillis();
		long t2 = getTimeInMillis();
		long t1Offset = thisDay.getTimeZone().getOffset(t1);
		long t2Offset = getTimeZone().getOffset(t2);
		// Adds each calendar's zone offset so both times count as local wall-clock time; then the
		// division counts local midnights crossed.
		long delta = (t1 + t1Offset) - (t2 + t2Offset);
		
		// Integer division truncates toward zero, so a negative delta rounds up rather than down.
		return delta / MILLISECS_PER_DAY;
	}
	
	/**
	 * Number of whole 24-hour periods from this calendar to the given one.
	 */
	public long diff24HourPeriods(Calendar thisDay)
	{
		// Elapsed time only: 23:00 to 02:00 the next day is 3 hours, so this gives 0.
		long delta = thisDay.getTimeInMillis() - getTimeInMillis();
		
		return delta / MILLISECS_PER_DAY;
	}
	
}
