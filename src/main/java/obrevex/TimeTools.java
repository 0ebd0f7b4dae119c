package obrevex;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** A set of methods to work with simple date and time values represented as integers.<br> <br> Daytime is represented by an integer with the value:<br>
    10,000,000 * hour + 100,000 * minute + 1000 * second + millisecond.<br> Date values are integer values with the value:<br>
    10,000 * year + 100 * month + day. */
public class TimeTools {
    // _______________________________________________________________________________
    // Constants //
    public static final int IDX_DYEAR = 0;
    public static final int IDX_DMONTH = 1;
    public static final int IDX_DDAY = 2;
    public static final int HOUR_SCALE = 10000000;
    public static final int MINUTE_SCALE = 100000;
    public static final int SECOND_SCALE = 1000;
    public static final int YEAR_SCALE = 10000;
    public static final int MONTH_SCALE = 100;
    public static final int TIME_HHMM_SCALE = 100;
    // _______________________________________________________________________________
    // Members //
    private static DateFormat m_DateInstance = DateFormat.getDateInstance(DateFormat.SHORT);             // Date formatter.
    private static DateFormat m_TimeInstance = DateFormat.getTimeInstance(DateFormat.SHORT);             // Time formatter.
    private static DateFormat m_TimeWithSecsInstance = DateFormat.getTimeInstance(DateFormat.MEDIUM);    // Time formatter.                                                         
    private static Calendar m_Calendar = Calendar.getInstance();                                        // Calendar used for formatting.
    // _______________________________________________________________________________
    // Operations //
    
    
    /** No realization needed. */
    private TimeTools() {
    }
    
    /** Create one time object from date and time. */
    public static long dateTimeToLong(final int date, final int time) {
        // The date goes into the upper 32 bits and the time into the lower 32, so longs order
        // first by date, then by time. Example: date 20240315, time 143005250 gives (20240315 <<
        // 32) + 143005250.
        final long dateL = ((long)date) << 32;
        final long timeL = ((long)time);
        return dateL + timeL;
    }
    
    /** Returns a time stamp string of the current date and time with the format: YYYYMMDD_hhmmss. */
    public static String getTimeStamp() {
        final Calendar cal = Calendar.getInstance();
        final int amPm = cal.get(Calendar.AM_PM);
        int hourOffset = 0;
        if(amPm == Calendar.PM) {
            hourOffset = 12;
        }
        final String year = Integer.toString(cal.get(Calendar.YEAR));
        final String month = Integer.toString(1 + cal.get(Calendar.MONTH));
        final String day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
        // HOUR is 0-11, so adding 12 for PM yields a 0-23 hour. Noon reads HOUR 0 with PM, giving
        // 12.
        final String hour = Integer.toString(cal.get(Calendar.HOUR) + hourOffset);
        final String minute = Integer.toString(cal.get(Calendar.MINUTE));
        final String second = Integer.toString(cal.get(Calendar.SECOND));
        final String mon = addLeadingZeros(month, 2);
        final String day1 = addLeadingZeros(day, 2);
        final String hour1 = addLeadingZeros(hour, 2);
        final String minute1 = addLeadingZeros(minute, 2);
        final String second1 = addLeadingZeros(second, 2);
        return new String(year + mon + day1 + "_" + hour1 + minute1 + second1);
    }
    
    /** Returns a date string of the current date with the format: YYYYMMDD. */
    public static String getDateString() {
        return getDateString(Calendar.getInstance());
    }
    
    /** Returns a date string of the given date with the format: YYYYMMDD. */
    public static String getDateString(final Calendar calendar) {
        final String year = Integer.toString(calendar.get(Calendar.YEAR));
        final String month = Integer.toString(1 + calendar.get(Calendar.MONTH));
        final String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        final String mon = addLeadingZeros(month, 2);
        final String day1 = addLeadingZeros(day, 2);
        return new String(year + mon + day1);
    }
    
    /** Returns a time string of the current date and time with the format: hhmmssLLL. */
    public static String getTimeString() {
        return getTimeString(Calendar.getInstance());
    }
    
    /** Returns a time string of the given calendar time with the format: hhmmssLLL. */
    public static String getTimeString(final Calendar calendar) {
        final int amPm = calendar.get(Calendar.AM_PM);
        int hourOffset = 0;
        if(amPm == Calendar.PM) {
            hourOffset = 12;
        }
        final String hour = Integer.toString(calendar.get(Calendar.HOUR) + hourOffset);
        final String minute = Integer.toString(calendar.get(Calendar.MINUTE));
        final String second = Integer.toString(calendar.get(Calendar.SECOND));
        final String millisecond = Integer.toString(calendar.get(Calendar.MILLISECOND));
        final String hour1 = addLeadingZeros(hour, 2);
        final String minute1 = addLeadingZeros(minute, 2);
        final String second1 = addLeadingZeros(second, 2);
        final String ms = addLeadingZeros(millisecond, 3);
        return new String(hour1 + minute1 + second1 + ms);
    }
    
    /** Returns the current system date and time in a human readable format. */
    public static String getDateTimeString() {
        return getDateString() + "  " + getTimeString();
    }
    
    /** Returns the day difference between two date values. */
    public static int getDateDiff(final int dateParScan, final int dateParNow) {
        // Create two date values //
        final int year1 = dateParScan / YEAR_SCALE;
        final int month1 = (dateParScan - YEAR_SCALE * year1) / MONTH_SCALE;
        final int day1 = dateParScan - YEAR_SCALE * year1 - MONTH_SCALE * month1;
        final int year2 = dateParNow / YEAR_SCALE;
        final int month2 = (dateParNow - YEAR_SCALE * year2) / MONTH_SCALE;
        final int day2 = dateParNow - YEAR_SCALE * year2 - MONTH_SCALE * month2;
        // Setup calendars //
        final Calendar c1 = Calendar.getInstance();
        final Calendar c2 = Calendar.getInstance();
        c1.clear();
        c2.clear();
        // Calendar months are zero-based, hence month - 1. Example: 20240315 gives year 2024,
        // month index 2, day 15.
        c1.set(year1, month1 - 1, day1);
        c2.set(year2, month2 - 1, day2);
        // Calculate day difference //
        long diff;
        final long miliscSched = c1.getTimeInMillis();
        final long miliscNow = c2.getTimeInMillis();
        // The result is the absolute difference, so argument order does not change the sign.
        if(miliscSched > miliscNow){
          diff = miliscSched - miliscNow;
        }
        else {
          diff = miliscNow - miliscSched;
        } 
        // Both calendars are cleared and set to midnight, so the difference is whole days apart
        // from a daylight-saving shift. Rounding absorbs such an hour gained or lost.
        return (int)((diff + 12 * 60 * 60 * 1000) / (24 * 60 * 60 * 1000));
    }
    
    /** Returns the time plus the given additional hours, minutes and seconds of the time long value. */
    public static long addToDateTime(final long dateTime, final int addHour, final int addMin, final int addSec) {
        // Setup calendars //
        final Calendar c1 = longToCalendar(dateTime);
        // Calculate further //
        final long secomds = ((c1.getTimeInMillis() + (addHour * 3600 + addMin * 60 + addSec) * 1000));
        
        // c2 is the same object as c1, not a copy, so c1 is changed too.
        final Calendar c2 = c1;
        c2.setTimeInMillis(secomds);
        // Extract date and time integers //
        int timeNew = TimeTools.getTimeInt(c2);
        return dateTimeToLong(TimeTools.getDateInt(c2), timeNew);
    }
    
    /** Returns the day after the given date. */
    public static int getNextDate(final int dateInt) {
        // Adding a fixed 24 hours stays on the next date across a daylight-saving change,
        // because the calendar starts at local noon.
        final long milliseconds = 24 * 60 * 60 * 1000;                                    // A calendar day expressed in milliseconds.
        // The date is shifted into the upper half with a noon time, so it is read as noon of
        // that date.
        Calendar c = longToCalendar((((long)dateInt) << 32) + 12 * HOUR_SCALE);
        long secomds = c.getTimeInMillis();
        secomds = secomds + milliseconds;
        c.setTimeInMillis(secomds);
        return getDateInt(c);
    }
    
    /** Get the time difference in seconds between two time objects. */
    public static double getSecDiff(final long timeLong1, final long timeLong2) {
        double diff;
        final Calendar c1 = longToCalendar(timeLong1);
        final Calendar c2 = longToCalendar(timeLong2);
        // The result is positive when timeLong1 is later than timeLong2.
        diff = (c1.getTimeInMillis() - c2.getTimeInMillis());
        diff = diff / 1000;
        return (diff);
    }
    
    /** Adds the given number of seconds to a time long value and returns the new time long value.
     *  @param secDiff - A fractionary value for milliseconds is added. */
    public static long addSecsToLong(final long time, final double secDiff) {
        Calendar c = longToCalendar(time);
        double newMilliseconds = c.getTimeInMillis();
        newMilliseconds = newMilliseconds + secDiff * 1000;
        // The cast truncates toward zero, so fractional milliseconds are dropped, not rounded.
        c.setTimeInMillis((long)newMilliseconds);
        int timeNew = getTimeInt(c);
        return dateTimeToLong(getDateInt(c), timeNew);
    }
    
    /** Creates a Calendar time object with the date and time of the given date-daytime long value. */
    public static Calendar longToCalendar(final long timeLong) {
        final int[] dateArr = dateArrFromLong(timeLong);
        final int year = dateArr[TimeTools.IDX_DYEAR];
        final int month = dateArr[TimeTools.IDX_DMONTH];
        final int day = dateArr[TimeTools.IDX_DDAY];
        final int[] timeArr = timeArrFromLong(timeLong);
        final int hour = timeArr[0];
        final int minute = timeArr[1];
        final int seconds = timeArr[2];
        final int milliseconds = timeArr[3];
        // Setup calendars //
        final Calendar calendar = Calendar.getInstance();
        // clear() drops the current instant so that no field carries over from "now".
        calendar.clear();
        // dateArrFromLong has already made the month zero-based, so it is passed through without
        // adjustment.
        calendar.set(year, month, day, hour, minute, seconds);
        calendar.set(Calendar.MILLISECOND, milliseconds);
        return (calendar);
    }
    
    /** Returns the current date in a date int.<br>
     *  Date values are integer values with the value: 10,000 * year + 100 * month + day. */
    public static int getDateInt() {
        return (getDateInt(Calendar.getInstance()));
    }
    
    /** Returns the given calendar date in a date int.<br>
     *  Date values are integer values with the value: 10,000 * year + 100 * month + day. */
    public static int getDateInt(final Calendar calendar) {
        final int dateVal = calendar.get(Calendar.YEAR) * YEAR_SCALE
                        + (1 + calendar.get(Calendar.MONTH)) * MONTH_SCALE + calendar.get(Calendar.DATE);
        return (dateVal);
    }
    
    /** Returns the date the given number of days before today in a date int.<br>
     *  Date values are integer values with the value:<br>
     *  10,000 * year + 100 * month + day. */
    public static int getDateInt(final int daysAgo) {
        final Calendar calendar = Calendar.getInstance();
        final long milliseconds = calendar.getTimeInMillis();
        // The long literals force 64-bit arithmetic. daysAgo * 86400000 in int would overflow past
        // about 24 days.
        calendar.setTimeInMillis(milliseconds - (daysAgo * 24l * 60l * 60l * 1000l));
        return getDateInt(calendar);
    }
    
    /** Returns the current system time in a time int.<br>
     *  Time values are integer values with the value:<br>
     *   10,000,000 * hour + 100,000 * minute + 1000 * second + millisecond. */
    public static int getTimeInt() {
        return (getTimeInt(Calendar.getInstance()));
    }
    
    /** Returns the time with milliseconds removed. */
    public static int getTimeWithoutMilliseconds(final int timeInt) {
        // Dividing by 1000 also drops the seconds field's scale, so the result is hh*10000 +
        // mm*100 + ss, not a time int.
        return (timeInt / SECOND_SCALE);
    }
    
    /** Returns the second value multiplied with 1000 (SECOND_SCALE). */
    public static double secondsToMilliseconds(final double seconds) {
        return (seconds * SECOND_SCALE);
    }
    
    /** Returns the second value multiplied with 1000 (SECOND_SCALE). */
    public static int addMilliseconds(final int seconds) {
        return (seconds * SECOND_SCALE);
    }
    
    /** Returns the current year on your PC's system clock. */
    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
    
    /** Returns the age in years of a patient given his or her birth date.
     *  Date values are integer values with the value:<br>
     *   10,000 * year + 100 * month + day */
    public static int getAge(final int birthDate) {
        // Subtracting the YYYYMMDD values and dividing by 10000 gives full years. It works because
        // month and day sit below the year digits. Example: 20240314 - 20000315 = 239999, which
        // gives 23.
        return ((getDateInt() - birthDate) / TimeTools.YEAR_SCALE);
    }
    
    /** Computes the age in months a patient has given his or her birth date.
     *  Date values are integer values with the value:<br>
     *   10,000 * year + 100 * month + day */
    public static int getAgeInMonths(final int birthDate) {
        final int thisDateVal = getDateInt();
        final int thisYear = thisDateVal / TimeTools.YEAR_SCALE;
        final int thisMonth = thisDateVal % TimeTools.YEAR_SCALE / TimeTools.MONTH_SCALE;
        final int birthYear = birthDate / TimeTools.YEAR_SCALE;
        final int birthMonth = birthDate % TimeTools.YEAR_SCALE / TimeTools.MONTH_SCALE;
        int ageMonth;
        int ageYears;
        if((thisMonth - birthMonth) >= 0) {
            ageYears = thisYear - birthYear;
            ageMonth = thisMonth - birthMonth;
        } else {
            ageYears = thisYear - birthYear - 1;
            // Borrowing one year when the current month is before the birth month. Example: March
            // 2024 against birth month May 2000 gives 23 years and 10 months.
            ageMonth = 12 + thisMonth - birthMonth;
        }
        // A month counts only once its day of month reaches the birth day.
        return ageYears * 12 + ageMonth - (thisDateVal % TimeTools.MONTH_SCALE < birthDate % TimeTools.MONTH_SCALE ? 1 : 0);
    }
    
    /** Returns the given calendar time in a time int.<br>
     *  Time values are integer values with the value:<br>
     *   10,000,000 * hour + 100,000 * minute + 1000 * second + millisecond. */
    public static int getTimeInt(final Calendar calendar) {
        final int amPm = calendar.get(Calendar.AM_PM);
        int hourOffset = 0;
        if(amPm == Calendar.PM) {
            hourOffset = 12;
        }
        final int timeVal = (calendar.get(Calendar.HOUR) + hourOffset) * HOUR_SCALE
                        + calendar.get(Calendar.MINUTE) * MINUTE_SCALE + calendar.get(Calendar.SECOND) * SECOND_SCALE
                        + calendar.get(Calendar.MILLISECOND);
        return (timeVal);
    }
    
    /** Returns the current time as integral value hh*100 + mm. */
    public static int getTimeHHMM() {
        final Calendar calendar = Calendar.getInstance();
        final int amPm = calendar.get(Calendar.AM_PM);
        int hourOffset = 0;
        if(amPm == Calendar.PM) {
            hourOffset = 12;
        }
        return (calendar.get(Calendar.HOUR) + hourOffset) * TIME_HHMM_SCALE + calendar.get(Calendar.MINUTE);
    }
    
    /** Creates a Calendar time object having the values of the given date integer.<br>
     *  Date values are integer values with the value:<br>
     *   10,000 * year + 100 * month + day. */
    public static Calendar getCalendar(final int dateVal) {
        final int year = dateVal / YEAR_SCALE;                                           // Year value as integer.
        final int month = (dateVal - YEAR_SCALE * year) / MONTH_SCALE;                   // Month value as integer.
        final int day = dateVal - YEAR_SCALE * year - MONTH_SCALE * month;               // Day of month value as integer.
        // Midnight of that date in the default time zone, using a 1-based month in the input.
        return new GregorianCalendar(year, month - 1, day, 0, 0, 0);
    }
    
    /** Returns the date with the current date format.
     *  Date values are integer values with the value:<br>
     *   10,000 * year + 100 * month + day. */
    public static String formatDate(final int dateVal) {
        final int year = dateVal / YEAR_SCALE;                                           // Year value as integer.
        final int month = (dateVal - YEAR_SCALE * year) / MONTH_SCALE;                   // Month value as integer.
        final int day = dateVal - YEAR_SCALE * year - MONTH_SCALE * month;               // Day of month value as integer.
        final Calendar calendar = new GregorianCalendar(year, month - 1, day, 0, 0, 0);
        final Date date = calendar.getTime();
        return (m_DateInstance.format(date));                                            // Formatted date.
    }
    
    /** Returns the date without printing the year with the current date format. */
    public static String formatDateWithoutYear(final int dateVal) {
        final int year = dateVal / YEAR_SCALE;                                           // Year value as integer.
        final int month = (dateVal - YEAR_SCALE * year) / MONTH_SCALE;                   // Month value as integer.
        final int day = dateVal - YEAR_SCALE * year - MONTH_SCALE * month;               // Day of month value as integer.
        final Calendar calendar = new GregorianCalendar(year, month - 1, day, 0, 0, 0);
        final Date date = calendar.getTime();
        String result;
        final StringBuffer buff = new StringBuffer();
        final FieldPosition fPos = new FieldPosition(DateFormat.YEAR_FIELD);
        m_DateInstance.format(date, buff, fPos);
        final int begin = fPos.getBeginIndex();
        final int end = fPos.getEndIndex();
        // The SHORT pattern holds the year either at the start or at the end. The single separator
        // character next to it is cut as well.
        if(begin == 0) {
            result = buff.substring(end + 1, buff.length());
        } else {
            result = buff.substring(0, begin - 1);
        }
        return result;
    }
    
    /** Returns the time with the current time format.<br>
     *  Time values are given as follows:<br>
     *  10,000,000 * hour + 100,000 * minute + 1000 * second + millisecond. */
    public static String formatTime(final int time) {
        final int hour = time / HOUR_SCALE;                                               // Hour value as integer.
        final int hour1 = time - HOUR_SCALE * hour;                                      // Hour module value.
        int amPm = Calendar.AM;
        int hour2 = hour;                                                                 // Hour in AM/PM format.
        // Hour 12 stays in the AM branch, and so does 0. These go to the shared m_Calendar with
        // HOUR = 12 and AM.
        if(hour > 12) {
            hour2 = hour - 12;
            amPm = Calendar.PM;
        }
        final int minute = hour1 / MINUTE_SCALE;                                          // Minute value as integer.
        final int minute1 = hour1 - MINUTE_SCALE * minute;                               // Minute module value.  
        final int seconds = minute1 / SECOND_SCALE;                                       // Seconds value as integer.
        final int seconds1 = minute1 - SECOND_SCALE * seconds;                           // Seconds module value.  
        final int milliseconds = seconds1;                                                 // Milliseconds value as integer.
        // m_Calendar is shared static state, so the date part is whatever it was last set to, and
        // concurrent callers interfere. Only the time fields affect the SHORT time output.
        m_Calendar.set(Calendar.HOUR, hour2);
        m_Calendar.set(Calendar.AM_PM, amPm);
        m_Calendar.set(Calendar.MINUTE, minute);
        m_Calendar.set(Calendar.SECOND, seconds);
        m_Calendar.set(Calendar.MILLISECOND, milliseconds);
        final Date date = m_Calendar.getTime();
        return (m_TimeInstance.format(date));                                            // Formatted time.
    }
    
    /** Returns the time with the current time format.<br>
     *  Time values are given as follows:<br>
     *  10,000,000 * hour + 100,000 * minute + 1000 * second + millisecond. */
    public static String formatTimeWithSecs(final int time) {
        final int hour = time / HOUR_SCALE;                                               // Hour value as integer.
        final int hour1 = time - HOUR_SCALE * hour;                                      // Hour module value.
        int amPm = Calendar.AM;
        int hour2 = hour;                                                                 // Hour in AM/PM format.
        if(hour > 12) {
            hour2 = hour - 12;
            amPm = Calendar.PM;
        }
        final int minute = hour1 / MINUTE_SCALE;                                          // Minute value as integer.
        final int minute1 = hour1 - MINUTE_SCALE * minute;                               // Minute module value.  
        final int seconds = minute1 / SECOND_SCALE;                                       // Seconds value as integer.
        final int seconds1 = minute1 - SECOND_SCALE * seconds;                           // Seconds module value.  
        final int milliseconds = seconds1;                                                 // Milliseconds value as integer.
        m_Calendar.set(Calendar.HOUR, hour2);
        m_Calendar.set(Calendar.AM_PM, amPm);
        m_Calendar.set(Calendar.MINUTE, minute);
        m_Calendar.set(Calendar.SECOND, seconds);
        m_Calendar.set(Calendar.MILLISECOND, milliseconds);
        final Date date = m_Calendar.getTime();
        return (m_TimeWithSecsInstance.format(date));                                            // Formatted time.
    }
    
    /** Returns the time as string with leading '0's.<br>
     *  Time values are given as follows:<br>
     *  10,000 * hour + 100 * minute + second. */
    public static String timeToString(final int timeVal) {
        String timeValStr = Integer.toString(timeVal);
        // This handles only 4- or 5-digit input. Values below 1000, such as 00:09:59, stay
        // unpadded.
        if(timeValStr.length() == 5) {
            timeValStr = "0" + timeValStr;
        }
        if(timeValStr.length() == 4) {
            timeValStr = "00" + timeValStr;
        }
        return (timeValStr);
    }
    
    /** Converts the given date as string into integers. */
    public static int[] dateToIntArr(final String date) throws NumberFormatException {
        final int length = date.length();
        // Only the first 8 characters are read, and anything after them is ignored.
        if(date.length() < 8) {
            throw new NumberFormatException("Invalid date string, length=" + length);
        }
        int[] yearMonthDay = new int[3];
        yearMonthDay[IDX_DYEAR] = Integer.parseInt(date.substring(0, 4));
        yearMonthDay[IDX_DMONTH] = Integer.parseInt(date.substring(4, 6));
        yearMonthDay[IDX_DDAY] = Integer.parseInt(date.substring(6, 8));
        return (yearMonthDay);
    }
    
    /** Returns the current system time in a human readable format in the format: hh:mm:ss:LLL */
    public static String getDebugTimeString() {
        final Calendar calendar = Calendar.getInstance();
        final int amPm = calendar.get(Calendar.AM_PM);
        int hourOffset = 0;
        if(amPm == Calendar.PM) {
            hourOffset = 12;
        }
        String hour = Integer.toString(calendar.get(Calendar.HOUR) + hourOffset);
        if(hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = Integer.toString(calendar.get(Calendar.MINUTE));
        if(minute.length() == 1) {
            minute = "0" + minute;
        }
        String second = Integer.toString(calendar.get(Calendar.SECOND));
        if(second.length() == 1) {
            second = "0" + second;
        }
        String millis = Integer.toString(calendar.get(Calendar.MILLISECOND));
        // Pads the milliseconds to three digits, so 5 becomes "005" and 45 becomes "045".
        if(millis.length() == 1) {
            millis = "00" + millis;
        }
        if(millis.length() == 2) {
            millis = "0" + millis;
        }
        return new String(hour + ":" + minute + ":" + second + ":" + millis);
    }
    
    /** Returns the date with the current date format.
     *  The date string has the format YYYYMMDD. */
    public static String formatDate(final String date) {
        if(date == null) {
            return "0";
        }
        if(date.length() < 8) {
            return "0";
        }
        final int year = subStringToInt(date, 0, 4);                                      // Year value as integer.
        // subStringToInt takes a length, not an end index, and yields 0 on non-digits. A bad month
        // therefore becomes -1, which GregorianCalendar rolls into the previous year.
        final int month = subStringToInt(date, 4, 2) - 1;                                 // Month value as integer.
        final int day = subStringToInt(date, 6, 2);                                       // Day of month value as integer.
        final Calendar calendar = new GregorianCalendar(year, month, day, 0, 0, 0);
        final Date dateObj = calendar.getTime();
        return (m_DateInstance.format(dateObj));                                        // Formatted date.
    }
    
    /** Converte the given string in the given position with the given length to an integer value.<br> 
     *  @return Returns 0 is the value cannot be converted. */
    public static int subStringToInt(final String st1, final int pos, final int len) {
        final String subs = st1.substring(pos, pos + len);
        int superint = 0;                                                                 // The integer value extracted from the string.
        try {
            superint = Integer.parseInt(subs);
        } catch(final Exception e1) {
        }
        return (superint);
    }
    
    /** Returns the hours part of the given daytime. */
    public static int hoursFromLong(final long timeLong) {
        // The mask keeps the lower 32 bits, where dateTimeToLong stored the time int.
        final int time = (int)(timeLong & 0x00000000ffffffffL);
        final int hour = time / HOUR_SCALE;                                               // Hour value as integer.
        final int hour1 = time - HOUR_SCALE * hour;                                      // Hour module value.
        int hours = hour;                                                                 // Hour in AM/PM format.
        // The 12-hour conversion applies only when the calendar's maximum hour of day is below 23.
        if((m_Calendar.getActualMaximum(Calendar.HOUR_OF_DAY) < 23) && (hours > 12)) {
            hours = hour - 12;
        }
        return hours;
    }
    
    /** Returns the minutes part of the given daytime. */
    public static int minutesFromLong(final long timeLong) {
        final int time = (int)(timeLong & 0x00000000ffffffffL);
        final int hour = time / HOUR_SCALE;                                               // Hour value as integer.
        final int hour1 = time - HOUR_SCALE * hour;                                      // Hour module value.
        final int minutes = hour1 / MINUTE_SCALE;                                         // Minute value as integer.
        return minutes;
    }
    
    /** Returns the time of the given daytime as an integer array.
     *  Index 0 contains the hours, 1 the minutes, 2 the seconds and 3 the milliseconds part of the daytime. */
    public static int[] timeArrFromLong(final long timeLong) {
        final int time = (int)(timeLong & 0x00000000ffffffffL);
        final int hour = time / HOUR_SCALE;                                               // Hour value as integer.
        final int hour1 = time - HOUR_SCALE * hour;                                      // Hour module value.
        final int hours = hour;
        final int minutes = hour1 / MINUTE_SCALE;                                         // Minute value as integer.
        final int minute1 = hour1 - MINUTE_SCALE * minutes;                              // Minute module value. 
        final int seconds = minute1 / SECOND_SCALE;                                       // Seconds value as integer.
        final int seconds1 = minute1 - SECOND_SCALE * seconds;                           // Seconds module value. 
        final int milliseconds = seconds1;                                                 // Milliseconds value as integer.
        int[] timeArr = new int[4];
        timeArr[0] = hours;
        timeArr[1] = minutes;
        timeArr[2] = seconds;
        timeArr[3] = milliseconds;
        return timeArr;
    }
    
    /** Returns the date of the given date-daytime long value as an integer array. */
    public static int[] dateArrFromLong(final long timeLong) {
        // The arithmetic shift returns the date int stored by dateTimeToLong.
        final int date = (int)(timeLong >> 32);
        final int year = date / YEAR_SCALE;                                               // Year value as integer.
        final int yearRest = date - YEAR_SCALE * year;                                   // Year module value. 
        final int month = yearRest / MONTH_SCALE;                                         // Month value as integer.
        final int day = yearRest - MONTH_SCALE * month;                                  // Month module value. 
        int[] dateArr = new int[3];
        dateArr[IDX_DYEAR] = year;
        // The month is stored zero-based for direct use with Calendar.set, unlike the 1-based date
        // int.
        dateArr[IDX_DMONTH] = month - 1;
        dateArr[IDX_DDAY] = day;
        return dateArr;
    }
    
    /** Return the formatted daytime string. */
    public static String formatDateTime(final long timeLong, final String delim) {
        final Calendar cal = longToCalendar(timeLong);
        final int dateI = getDateInt(cal);
        final int timeI = getTimeInt(cal);
        return formatDate(dateI) + delim + formatTime(timeI);
    }
    
    /** Making some internal test calls. */
    public static void main(final String[] par) {
        String st1 = TimeTools.formatDate("20020214");                                   // Format date string.
        System.out.println(st1);
        int date1 = TimeTools.getDateInt();
        System.out.println(date1);
        st1 = TimeTools.formatDate(date1);
        System.out.println(st1);
        int time1 = TimeTools.getTimeInt();
        System.out.println(time1);
        st1 = TimeTools.formatTime(time1);
        System.out.println(st1);
        int time2 = TimeTools.getTimeHHMM();
        System.out.println(time2);
    }
    
    /** Prepends pCh at the left until pString gets the length pLength. */
    public static String addLeadingChars(String pString, final char pCh, final int pLength) {
        int retCurrent = 0;
        final int stringLength = pString.length();
        final int prependLength = pLength - stringLength;
        // A string already at least pLength long is returned unchanged, never truncated.
        if(stringLength < pLength) {                                                      // Check if length is reached?
            final char[] retArr = new char[pLength];
            for(int i = 0; i < prependLength; i++) {
                retArr[retCurrent++] = pCh;
            }
            for(int i = 0; i < stringLength; i++) {
                retArr[retCurrent++] = pString.charAt(i);
            }
            pString = new String(retArr);
        }
        return pString;
    }
    
    /** Appends pCh at the right until pString gets the length pLength. */
    public static String addTrailingChars(String pString, final char pCh, final int pLength) {
        final int stringLength = pString.length();
        if(stringLength < pLength) {
            final char[] retArr = new char[pLength];
            for(int i = 0; i < pLength; i++) {
                if(i < stringLength) {
                    retArr[i] = pString.charAt(i);
                } else {
                    retArr[i] = pCh;
                }
            }
            pString = new String(retArr);
        }
        return pString;
    }
 
    /** Uses addLeadingChars to add leading zeros to pString to make it pLength long. */
    public static String addLeadingZeros(String pString, final int pLength) {
        return addLeadingChars(pString, '0', pLength);
    }

}
// ____________________________________________________________________________
// ________________ End of TimeTools ___________________
// ____________________________________________________________________________
