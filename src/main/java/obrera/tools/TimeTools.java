package obrera.tools;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeTools {

	/** in date int arrays there is one int value for each different
	 * date field : year, month, day. Following constants give the corresponding
	 * indexes in that date int array of size 3 */
	public static final int IDX_DYEAR		= 0;
	public static final int IDX_DMONTH	= 1;
	public static final int IDX_DDAY		= 2;
	
	/** transform from a hour value to an int encoded value */
	public static final int HOUR_SCALE = 10000000;

	/** transform from a minute value to an int encoded value */
	public static final int MINUTE_SCALE = 100000;

	/** transform from a second value to an int encoded value.
	 * An int encoded time value has the form
	 * 		time: hhmmssxxx with :
	 * 		xxx = milliseconds */
	public static final int SECOND_SCALE = 1000;

	/** the year of a date-time-int is determined by dateInt div 10000 
	 * (an internal helper constant for the long to int conversions)
	 */
	private static final int YEAR_SCALE = 10000;

	/** the month of a date-time-int is determined by (dateInt div 100) % 100 
	* (an internal helper constant for the long to int conversions)
	*/
	private static final int MONTH_SCALE = 100;
	private static final int TIME_HHMM_SCALE = 100;

	private static DateFormat m_DateInstance = DateFormat.getDateInstance(DateFormat.SHORT);
	private static DateFormat m_TimeInstance = DateFormat.getTimeInstance(DateFormat.SHORT);
	private static Calendar m_Calendar = Calendar.getInstance();

	private TimeTools() {
		super();
	}
	
	/**
	 * puts int values for date and time information together to a long value	 
	 * @param date is in format yyyymmdd
	 * @param time is in format {[hh * HOUR_SCALE] + [mm * MINUTE_SCALE] + [ss * SECOND_SCALE] + millis}
	 * @return date in the upper 32 bits, time in the lower 32 bits
	 */
	public static long dateTimeToLong(int date, int time) {
		// The int time is added, not OR-ed, so a negative time would borrow from the date half;
		// valid times (at most 235959999) stay below 2^31 and keep both halves apart.
		return (((long)date) << 32) + time;
	}

	/** get the difference of two dates in days.
	 *  
	 * @param date1 first date in yyyymmdd format
	 * @param date2 second date in yyyymmdd format, their sequence is irrelevant.
	 * @return the absolute difference of both dates in days
	 */
	public static int getDateDiff(int date1, int date2) {
		return getDateDiff(date1, date2, false);		
	}
	
	/** get the difference of two dates in days.
	 *  
	 * @param date1 first date in yyyymmdd format
	 * @param date2 second date in yyyymmdd format
	 * @param keepOrder if true the result is date1 - date2 and may be negative,
	 * otherwise the absolute difference is returned
	 * @return difference of both dates in days
	 */
	public static int getDateDiff(int date1, int date2, boolean keepOrder) {
		// Splits yyyymmdd by division, for example 20050209 gives year 2005, month 2, day 9.
		int y1 = date1 / 10000;
		int d1 = date1 - (y1 * 10000);
		int m1 = d1 / 100;
		d1 = d1 - (m1 * 100);
		
		int y2 = date2 / 10000;
		int d2 = date2 - (y2 * 10000);
		int m2 = d2 / 100;
		d2 = d2 - (m2 * 100);

		Calendar c1 = java.util.Calendar.getInstance();
		Calendar c2 = java.util.Calendar.getInstance();
		
		// clear() drops the current time of day so both calendars sit at midnight and the
		// difference is a whole number of days.
		c1.clear();
		c2.clear();
		
		// Calendar months are zero based
		c1.set(y1, m1 - 1, d1);
		c2.set(y2, m2 - 1, d2);		
		
		long millis1 = c1.getTimeInMillis();
		long millis2 = c2.getTimeInMillis();
		
		long diff = 0;
		// With keepOrder the subtraction is always date1 - date2, so the result goes negative when
		// date1 is earlier.
		if (keepOrder || millis1 > millis2) {
			diff = (millis1 - millis2);
		}
		else {
			diff = (millis2 - millis1);
		}
		
		// milli to days
		diff = diff / (24 * 60 * 60 * 1000);
		
		return (int) diff;		
	}
	
	/** get difference of 2 date-time long values with seconds precision	 
	 * @param longDT1 first date-time in long-format
	 * @param longDT2 second date-time in long-format
	 * @return the difference longDT1 - longDT2 in seconds
	 */
	public static int getSecDiff(long longDT1, long longDT2) {
		// The upper 32 bits hold the yyyymmdd date and the lower 32 bits hold the hhmmssxxx time,
		// as built by dateTimeToLong.
		int d1 = (int)(longDT1 >> 32);
		int d2 = (int)(longDT2 >> 32);
		int t1 = (int)(longDT1 & 0xffffffff);
		int t2 = (int)(longDT2 & 0xffffffff);
		
		int year1 = d1 / YEAR_SCALE;
		int tmp1 = d1 - (year1 * YEAR_SCALE); 
		int month1 = tmp1 / MONTH_SCALE;
		int day1 = tmp1 - (month1 * MONTH_SCALE);
		int hour1 = t1 / HOUR_SCALE;
		int tmp2 = t1 - (hour1 * HOUR_SCALE);		
		int minute1 = tmp2 / MINUTE_SCALE;
		// Milliseconds are dropped here, so the result has whole second precision on both sides.
		int sec1 = (tmp2 - (minute1 * MINUTE_SCALE)) / SECOND_SCALE;
		
		int year2 = d2 / YEAR_SCALE;
		int tmp3 = d2 - (year2 * YEAR_SCALE); 
		int month2 = tmp3 / MONTH_SCALE;
		int day2 = tmp3 - (month2 * MONTH_SCALE);
		int hour2 = t2 / HOUR_SCALE;
		int tmp4 = t2 - (hour2 * HOUR_SCALE);		
		int minute2 = tmp4 / MINUTE_SCALE;
		int sec2 = (tmp4 - (minute2 * MINUTE_SCALE)) / SECOND_SCALE;
			
		Calendar c1 = java.util.Calendar.getInstance();
		Calendar c2 = java.util.Calendar.getInstance();
		
		c1.clear();
		c2.clear();
		
		// Calendar months are zero based
		c1.set(year1, month1 - 1, day1, hour1, minute1, sec1);
		c2.set(year2, month2 - 1, day2, hour2, minute2, sec2);		
		
		long ms1 = c1.getTimeInMillis();
		long ms2 = c2.getTimeInMillis();
		
		// The cast to int overflows for differences larger than about 68 years of seconds.
		int secDiff = (int)((ms1 - ms2) / 1000);
		return secDiff;		
	}


	/** adds secs seconds to given longDt date-time and returns the calculated
	 * new time stamp as long date-time value.
	 * Translates to a calendar object, adds secs as seconds and then translates back
	 * to a long value.
	 * 
	 * @param longDt the starting time for calculation
	 * @param secs the amount of seconds which has to be added to the given date-time value
	 * @return the computed new date-time stamp long value
	 */
	public static long addSecsToLong(long longDt, int secs) {
		Calendar c1 = TimeTools.longToCalendar(longDt);
		// secs is widened to long before the multiplication by SECOND_SCALE, so large amounts
		// do not overflow.
		c1.setTimeInMillis(c1.getTimeInMillis() + ((long) secs * SECOND_SCALE));
		int time = TimeTools.getTimeInt(c1);
		int date = TimeTools.getDateInt(c1);
		return TimeTools.dateTimeToLong(date, time);
	}
	
	
	/** 
	 * creates new java.util.Calendar instance for the specified long format date
	 * @param longDate the date in long format with significant date and time
	 * @return cal the newly created Calendar instance for the given data
	 */
	public static Calendar longToCalendar(long longDate) {
		// dateArrFromLong already returns a zero based month, so it goes straight into
		// Calendar.set without subtracting 1.
		int[] ymd = dateArrFromLong(longDate);
		int year = ymd[IDX_DYEAR];
		int month = ymd[IDX_DMONTH];
		int day = ymd[IDX_DDAY];
		int[] dLong = timeArrFromLong(longDate);
		int hour = dLong[0];
		int minute = dLong[1];
		int sec = dLong[2];
		int msec = dLong[3];
		Calendar cal = Calendar.getInstance();
		// clear() resets every field first, so nothing from the current time is left in the
		// result.
		cal.clear();
		cal.set(year, month, day, hour, minute, sec);
		cal.set(Calendar.MILLISECOND, msec);
		return cal;
	}
	
	/** returns current system date as yyyymmdd int */
	public static int getDateInt() {
		return getDateInt(Calendar.getInstance());
	}
	
	private static int getDateInt(Calendar cal) {
		int d = 0;
		/** example: d = 20050209 for Februar 09, 2005 */
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH) + 1;
		
		// ***
		// y = 10000 * y = 20050000
		// m = 100 * m   = 00000200
		// dSum = 20050200 + 00000009
		// ***		
		d = (y * YEAR_SCALE) + (m * MONTH_SCALE) + cal.get(Calendar.DATE);
		return d;
	}
	
	/** returns current system time as int encoded time */
	public static int getTimeInt() {
		return getTimeInt(Calendar.getInstance());
	}
	
	/** 
	 * transforms time including milliseconds to time without
	 * @param time time info incl. milliseconds
	 * @return time without milliseconds
	 */
	public static int getTimeWithoutMilliseconds(int time){
		// Integer division drops the last three digits, so 143015250 becomes 143015 (hhmmss).
		return time / SECOND_SCALE;
	}
	
	/** 
	 * transforms seconds to milliseconds
	 * @param seconds some seconds you like
	 * @return milliseconds based on given seconds
	 */
	public static double secondsToMilliseconds(double seconds){
		return seconds * SECOND_SCALE;
	}
	
	public static int getCurrentYear() {
		Calendar cal = Calendar.getInstance();
		int y = cal.get(Calendar.YEAR);
		return y;
	}
	
	public static int getAge(int dateOfBirth) {
		int dateNow = getDateInt();
		// Subtracting yyyymmdd ints and dividing by 10000 gives whole years; the birthday is
		// counted as passed only once month and day (mmdd) are reached, e.g. 20050209 - 19950210 =
		// 99999, which gives age 9.
		int age = (dateNow - dateOfBirth) / 10000;
		return age;
	}
	
	public static int getAgeInMonths(int dateOfBirth) {
		int dateNow = getDateInt();
		
		int yearsOfBirth  	 = dateOfBirth / 10000;
		int monthesOfBirth = (dateOfBirth % 10000) / 100;
		
		int yearsNow 	 	 = dateNow / 10000;
		int monthesNow	 	 = (dateNow % 10000) / 100;

		int yearsOfAge = yearsNow - yearsOfBirth;
		int monthesOfAge = monthesNow - monthesOfBirth;

		// Borrows a year when the current month lies before the birth month, e.g. March 2005
		// against May 2000 gives 4 years and 10 months.
		if(monthesOfAge < 0) {
			yearsOfAge--;
			monthesOfAge += 12;
		}
		
		// A month counts only once its day of month reaches the birth day.
		return 12 * yearsOfAge + monthesOfAge - (dateNow % 100 < dateOfBirth % 100 ? 1 : 0);
	}
	
	private static int getTimeInt(Calendar cal) {
		int t = 0;
		
		// 12 hours are added for pm
		int ampm = 0;
		// HOUR is 0-11, so 12 is added in the afternoon to give the 0-23 hour of the encoding.
		if (cal.get(Calendar.AM_PM) == Calendar.PM) {
			ampm = 12;
		}
		// ***
		// h = 10000000 * (current hour + ampm-corrector)
		// m =   100000  * current minute
		// s =     1000 * current second
		// ms =          current millisecond
		// ***
		int h = HOUR_SCALE * (cal.get(Calendar.HOUR) + ampm);
		int m = MINUTE_SCALE * cal.get(Calendar.MINUTE);
		int s = SECOND_SCALE * cal.get(Calendar.SECOND);
		t = h + m + s + cal.get(Calendar.MILLISECOND);
		return t;
	}
	
	/** return current system's time as int hhmm */
	public static int getTimeHHMM() {
		Calendar cal = Calendar.getInstance();
		// 12 hours are added for pm
		int ampm = 0;
		if (cal.get(Calendar.AM_PM) == Calendar.PM) {
			ampm = 12;
		}
		// Gives hhmm, e.g. 14:05 becomes 1405.
		return TIME_HHMM_SCALE * (cal.get(Calendar.HOUR) + ampm) + cal.get(Calendar.MINUTE);
	}
	
	public static Calendar getCalendar(int date) {
		int year = date / 10000;
		int tmp = date - (year * 10000);
		int month = tmp / 100;
		int day = tmp - (month * 100);
		// Calendar months are zero based.
		month--; 
		Calendar c = new java.util.GregorianCalendar(year, month, day, 0, 0, 0);
		return c;
	}
	
	/** transforms integer encoded date to format specific string */
	public static String formatDate(int date) {
		int year = date / 10000;
		int tmp = date - (year * 10000);
		int month = tmp / 100;
		int day = tmp - (month * 100);
		month--; 
		Calendar c = new java.util.GregorianCalendar(year, month, day, 0, 0, 0);
		Date dt = c.getTime();
		return m_DateInstance.format(dt);
	}
	
	/** transforms int encoded time to format specific string */
	public static String formatTime(int time) {
		int hour = time / HOUR_SCALE;
		int tmp = time - (hour * HOUR_SCALE);
		int ampmMod = 0;
		
		// hours after noon are set as pm hours
		if (hour > 12) {
			// subtract ampm spread, and set ampm flag
			hour -= 12;
			ampmMod = 1;
		}
		int minute = tmp / MINUTE_SCALE;
		tmp = tmp - (minute * MINUTE_SCALE);
		int second = tmp / SECOND_SCALE;
		int millis = tmp - (second * SECOND_SCALE); 
		// m_Calendar is shared static state, so concurrent calls can mix up each other's fields;
		// the date part it keeps is ignored by the time-only format.
		m_Calendar.set(Calendar.HOUR, hour);	
		m_Calendar.set(Calendar.AM_PM, ampmMod);	
		m_Calendar.set(Calendar.MINUTE, minute);	
		m_Calendar.set(Calendar.SECOND, second);	
		m_Calendar.set(Calendar.MILLISECOND, millis);
		Date dt = m_Calendar.getTime();
		return m_TimeInstance.format(dt);
	}

	/** transform yyyymmdd string encoded date to an integer array
	 * of size 3 where each array entry indicates 
	 * the y, m, d date fields of that specified date.
	 * works in conjunction with index range :
	 *  IDX_DYEAR, IDX_DMONTH and IDX_DDAY
	 */
	public static int[] dateToIntArr(String bichronousD) throws NumberFormatException {
		int[] dInt = null;
		int length = bichronousD.length();
		// Only a minimum length is checked; characters after position 8 are ignored, and
		// non-digits throw from parseInt.
		if (bichronousD.length() < 8) {
			throw new NumberFormatException("Invalid date string, length=" + length);
		}
		dInt = new int[3];

		dInt[IDX_DYEAR] 	= Integer.parseInt(bichronousD.substring(0, 4));
		dInt[IDX_DMONTH] 	= Integer.parseInt(bichronousD.substring(4, 6));
		dInt[IDX_DDAY] 		= Integer.parseInt(bichronousD.substring(6, 8));
		return dInt;
	}

	/** returns timestring of form hh:mm:ss:ms of current system time */
	public static String getDebugTimeString() {
		Calendar cal = Calendar.getInstance();

		// 12 hours are added for pm
		int ampm = 0;
		if (cal.get(Calendar.AM_PM) == Calendar.PM) {
			ampm = 12;
		}
		String h = Integer.toString(cal.get(Calendar.HOUR) + ampm);	
		String m = Integer.toString(cal.get(Calendar.MINUTE));
		String s = Integer.toString(cal.get(Calendar.SECOND));
		String ms = Integer.toString(cal.get(Calendar.MILLISECOND));

		return (new String(h + ":" + m + ":" + s + ":" + ms));
	}
	
	/** transforms yyyymmdd string encoded date to format specific string */
	public static String formatDate(String bichronousD) {
		String dateStr = "0";
		// Returns the string "0" instead of throwing on null or short input.
		if ((bichronousD == null) || (bichronousD.length() < 8)) {
			return dateStr;
		}
		int intDate = TimeTools.subStringToInt(bichronousD, 0, 4);
		// subStringToInt takes a start and a count, not an end index; the 1 is subtracted because
		// Calendar months are zero based.
		int intMonth = TimeTools.subStringToInt(bichronousD, 4, 2) - 1; // month
		int intDay = TimeTools.subStringToInt(bichronousD, 6, 2);
		Calendar c = new java.util.GregorianCalendar(intDate, intMonth, intDay, 0, 0, 0);
		Date dt = c.getTime();
		dateStr = m_DateInstance.format(dt);
		return dateStr;
	}
	
	/** parses the given part of a string as int, returns 0 if it is not a number */
	public static int subStringToInt(String aString, int aStartPos, int aCntPos) {
		// substring still throws when the range lies outside the string; only parse failures
		// become 0.
		String subStr = aString.substring(aStartPos, aStartPos + aCntPos);
		int sInt = 0;
		try {
			sInt = Integer.parseInt(subStr);
		}
		catch (Exception ex) {
		}
		return sInt;
	}
	
	/** to get only the hour from a full time int */
	public static int hoursFromLong(long t) {
		int timeInt = (int)(t & 0xffffffff);
		int hours = timeInt / HOUR_SCALE;
		timeInt = timeInt - (hours * HOUR_SCALE);
		// check handling time in am/pm mode eventually
		// subtract ampm spread
		if ((m_Calendar.getActualMaximum(Calendar.HOUR_OF_DAY) < 23)
			&& (hours > 12)){
			hours -= 12;
		}
		return hours;
	}

	/** to get only the minutes from a full time int */
	public static int minutesFromLong(long t) {
		int timeInt = (int)(t & 0xffffffff);
		int hours = timeInt / HOUR_SCALE;
		timeInt = timeInt - (hours * HOUR_SCALE);
		
		int minutes = timeInt / MINUTE_SCALE;
		return minutes;
	}

	/** to get only the hour, min. sec and millisecond components 
	 * from a full time int
	 * hour = idx 0, minute = idx 1, sec = idx 2, millisecond = idx 3 */
	public static int[] timeArrFromLong(long t) {
		int[] tArr = new int[4];
		int timeInt = (int)(t & 0xffffffff);
		int hours = timeInt / HOUR_SCALE;
		timeInt = timeInt - (hours * HOUR_SCALE);
		
		int minutes = timeInt / MINUTE_SCALE;
		timeInt = timeInt - (minutes * MINUTE_SCALE);

		int sec = timeInt / SECOND_SCALE;
		timeInt = timeInt - (sec * SECOND_SCALE);
		
		tArr[0] = hours;
		tArr[1] = minutes;
		tArr[2] = sec;
		tArr[3] = timeInt;
		return tArr;
	}

	/** 
	 * to get only the year, month and day components from a 
	 * full date-time long as array. The index can be used in conjunction with
	 * field indexes IDX_DYEAR, IDX_DMONTH and IDX_DDAY.
	 * 
	 * dArr contains the following:
	 * - year 	idx=0
	 * - month idx=1 (zero based)
	 * - day 		idx=2
	 */
	public static int[] dateArrFromLong(long d) {
		int[] dArr = new int[3];
		int dateInt = (int)(d >> 32);
		int year = dateInt / YEAR_SCALE;
		int tmp = dateInt - (year * YEAR_SCALE); 
		int month = tmp / MONTH_SCALE;
		int day = tmp - (month * MONTH_SCALE);
		dArr[IDX_DYEAR] 	= year;
		// Returned zero based so that it can go straight into Calendar.set.
		dArr[IDX_DMONTH] 	= month - 1;
		dArr[IDX_DDAY] 		= day;
		return dArr;
	}

	/** transforms a long encoded date-time value 
	 * to a date-time string separated by sep, using
	 * the formatDate and formatTime methods
	 */
	public static String formatDateTime(long date, String sep) {
		// The round trip through a Calendar turns the long's date and time halves into the int
		// forms that formatDate and formatTime expect.
		Calendar cDate = TimeTools.longToCalendar(date);
		int timeInt = TimeTools.getTimeInt(cDate);
		int dateInt = TimeTools.getDateInt(cDate);
		return TimeTools.formatDate(dateInt) + sep + TimeTools.formatTime(timeInt);
	}

	public static void main(String[] args){
		String str = TimeTools.formatDate("20020214");
		System.out.println(str);
		
		int test = TimeTools.getDateInt();
		System.out.println(test);
		System.out.println(TimeTools.formatDate(test));

		test = TimeTools.getTimeInt();
		System.out.println(test);
		System.out.println(TimeTools.formatTime(test));
		System.out.println(TimeTools.getTimeHHMM());
	}
}
