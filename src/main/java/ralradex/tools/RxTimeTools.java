package ralradex.tools;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Converts between Calendar values and the rx integer forms: dates as yyyyMMdd ints, times as
 * HHmmssSSS ints, and the two packed into one long by dateTimeToLong. Calendar instances come from
 * Calendar.getInstance, so they use the default time zone and locale.
 */
public class RxTimeTools {
    private RxTimeTools() {}

    public static final int  IDX_DYEAR = 0;
    public static final int IDX_DMONTH = 1;
    public static final int  IDX_DDAY = 2;

    /**
     * Time digits are HH mmm SS mmm: 14:30:15.250 becomes 14*10000000 + 30*100000 + 15*1000 + 250
     * = 143015250.
     */
    public static final int  HOUR_SCALE	  = 10000000;
    public static final int  MINUTE_SCALE = 100000;
    public static final int  SECOND_SCALE = 1000;

    // for date calculations
    public static final int  YEAR_SCALE   = 10000;
    public static final int  MONTH_SCALE  = 100;

    public static final int  TIME_HHMM_SCALE = 100;

    /**
     * Packs a date in yyyyMMdd form into the high 32 bits and a time in HHmmssSSS form into the
     * low 32 bits. The time is at most 235959999, so it is non-negative and below 2^31 and never
     * carries into the date. Example: date 20020121 with time 143015250 (14:30:15.250) gives
     * (20020121 << 32) + 143015250.
     */
    public static long dateTimeToLong(int date, int time) {
        return (((long)date) << 32) + time;
    }

    /**
     * Builds current time stamp.
     *
     * @return      Current time stamp string.
     */
    public static String getTimeStamp() {
        Calendar  rightNow = Calendar.getInstance();
        int pm = 0;
        if( rightNow.get(rightNow.AM_PM) == rightNow.PM ) {
            pm = 12;
        }
        String strYear = Integer.toString( rightNow.get(rightNow.YEAR) );
        String strMonth = Integer.toString( rightNow.get(rightNow.MONTH) + 1 );
        String strDay = Integer.toString( rightNow.get(rightNow.DAY_OF_MONTH) );

        String strHour = Integer.toString( rightNow.get(rightNow.HOUR) + pm );
        String strMinute = Integer.toString( rightNow.get(rightNow.MINUTE) );
        String strSecond = Integer.toString( rightNow.get(rightNow.SECOND) );

        int nMinLen = 2;
        strMonth = StrTools.addLeadingZeros( strMonth, nMinLen );
        strDay = StrTools.addLeadingZeros( strDay, nMinLen );
        strHour = StrTools.addLeadingZeros( strHour, nMinLen );
        strMinute = StrTools.addLeadingZeros( strMinute, nMinLen );
        strSecond = StrTools.addLeadingZeros( strSecond, nMinLen );

        return new String(strYear + strMonth + strDay + "_" + strHour + strMinute + strSecond );
    }

    /**
     * Build a date string from the actual date
     */
    public static String getDateString() {
        Calendar  rightNow = Calendar.getInstance();
        return getDateString(rightNow);
    }

    public static String getDateString(Calendar  rightNow) {
        String strYear = Integer.toString( rightNow.get(rightNow.YEAR) );
        String strMonth = Integer.toString( rightNow.get(rightNow.MONTH) + 1 );
        String strDay = Integer.toString( rightNow.get(rightNow.DAY_OF_MONTH) );

        int nMinLen = 2;
        strMonth = StrTools.addLeadingZeros( strMonth, nMinLen );
        strDay = StrTools.addLeadingZeros( strDay, nMinLen );

        return new String(strYear + strMonth + strDay);
    }

    /**
     * Build a time string from the actual time
     */
    public static String getTimeString() {
        Calendar  rightNow = Calendar.getInstance();
        return getTimeString(rightNow);
    }

    public static String getTimeString(Calendar  rightNow) {
        int pm = 0;
        if( rightNow.get(rightNow.AM_PM) == rightNow.PM ) {
            pm = 12;
        }
        String strHour = Integer.toString( rightNow.get(rightNow.HOUR) + pm );
        String strMinute = Integer.toString( rightNow.get(rightNow.MINUTE) );
        String strSecond = Integer.toString( rightNow.get(rightNow.SECOND) );

        int nMinLen = 2;
        strHour = StrTools.addLeadingZeros( strHour, nMinLen );
        strMinute = StrTools.addLeadingZeros( strMinute, nMinLen );
        strSecond = StrTools.addLeadingZeros( strSecond, nMinLen );

        return new String(strHour + strMinute + strSecond);
    }

    public static String getDateTimeString() {
        return new String(getDateString() + "  " + getTimeString());
    }

    /**
     * Builds diffence between two dates in days. Scaling of the parameters: year month day will be: 20020121
     *
     * @param src Source date in year month day
     * @param des Destination date in year month day
     * @return Differnece in days
     */
    public static int getDateDiff(int src, int des) {
        int src_years,src_months, src_dates;
        int des_years,des_months, des_dates;

        // example date 20020121
        src_years  = src/YEAR_SCALE;							// 2002
        src_months = (src - src_years*YEAR_SCALE)/MONTH_SCALE;	// 01
        src_dates  = src-src_years*YEAR_SCALE-src_months*MONTH_SCALE;	// 21

        des_years  = des/YEAR_SCALE;							// 2002
        des_months = (des - des_years*YEAR_SCALE)/MONTH_SCALE;	// 01
        des_dates  = des-des_years*YEAR_SCALE-des_months*MONTH_SCALE; // 21

        Calendar source = Calendar.getInstance();
        Calendar target = Calendar.getInstance();

        // clear resets the time fields to midnight; otherwise both calendars would carry the
        // current time of day.
        source.clear();
        target.clear();

        // Month values starts by 0, not by 1
        source.set(src_years,src_months - 1,src_dates);
        target.set(des_years,des_months - 1,des_dates);

        long s = source.getTimeInMillis();
        long d = target.getTimeInMillis();

        if (s > d)
            s = s - d;
        else
            s = d - s;

        long msperday = 24L*3600L*1000L;

        long days = s / msperday;

        return (int)days;
    }

    /**
     * Adds hours, minutes and seconds to the given date and time and returns a new date in rx style.
     *
     * @param dateTimeSrc - date and time (as long)
     * @param hoursToAdd - hours to add
     * @param minutesToAdd - minutes to add
     * @param secondsToAdd - seconds to add
     *
     * @return New date and time in rx style.
     */
    public static long addToDateTime(long dateTimeSrc, int hoursToAdd, int minutesToAdd, int secondsToAdd) {

        // create new calendar with date and time
        Calendar source = longToCalendar(dateTimeSrc);

        long sourceMs = source.getTimeInMillis();						// get ms of calendar entry

        // add ms to date
        long addMs = (60*hoursToAdd + minutesToAdd) * 60 + secondsToAdd;// convert to seconds
        addMs *= 1000;                                                  // convert seconds to ms
        long ms = sourceMs + addMs;

        source.setTimeInMillis(ms);	// set new time

        // convert calendar to rx time and date and return
        int time = getTimeInt(source);
        int date = getDateInt(source);
        return dateTimeToLong(date, time);
    }

    /**
     * Returs the date of the next day.
     * @param dateSrc - todays date in rx style (as int)
     * @return tomorrows date in rx style (as int)
     */
    public static int getNextDate(int dateSrc) {

        // The time word is zero, so the calendar starts at 00:00:00.000.
        long dateAsLong = ((long)dateSrc) << 32;						// convert date as int to "date as long"

        Calendar source = longToCalendar(dateAsLong);					// create calendar from long

        source.add(Calendar.DAY_OF_MONTH, 1);							// set new date

        // convert calendar to rx date and return
        return getDateInt(source);
    }

    /**
     * Builds diffence between two date+time in seconds.
     *
     * @param srcdt Source date+time in rx style (as long)
     * @param desdt Destination date+time in rx style (as long)
     * @return Differnece in seconds
     */
    public static double getSecDiff(long srcdt, long desdt) {

        Calendar source = longToCalendar(srcdt);
        Calendar target = longToCalendar(desdt);

        long s = source.getTimeInMillis();
        long d = target.getTimeInMillis();

        s -= d;

        return ((double)s) / 1000;
    }

    /**
     * Add a number of seconds to a date/time
     * @param srcdt Source
     * @param secstoadd Number of seconds to add
     * @return new Date/Time
     */
    public static long addSecsToLong(long srcdt, double secstoadd) {
        Calendar source = longToCalendar(srcdt);

        long mt = source.getTimeInMillis();

        // The compound assignment narrows back to long, so fractions of a millisecond are dropped.
        mt += secstoadd * 1000;

        source.setTimeInMillis(mt);

        int time = getTimeInt(source);
        int date = getDateInt(source);
        return dateTimeToLong(date, time);
    }

    /**
     * Builds a calendar in the default time zone from a packed date and time. It calls clear first
     * so no field left over from the current instant leaks into the result.
     */
    public static Calendar longToCalendar(long srcdt) {
        int src_years,src_months, src_dates;
        int src_hours, src_minutes,src_seconds, src_mseconds;


        int [] dates = dateArrFromLong(srcdt);

        src_years = dates[IDX_DYEAR];
        src_months = dates[IDX_DMONTH];
        src_dates = dates[IDX_DDAY];


        int [] times = timeArrFromLong(srcdt);

        src_hours = times[0];
        src_minutes = times[1];
        src_seconds = times[2];
        src_mseconds = times[3];

        Calendar source = Calendar.getInstance();

        source.clear();
        source.set(src_years,src_months,src_dates, src_hours, src_minutes,src_seconds);
        // set(y,m,d,h,min,s) does not touch milliseconds, so they are set separately.
        source.set(Calendar.MILLISECOND, src_mseconds);

        return source;
    }

    /**
     * Build an integer date from the actual date
     */
    public static int getDateInt() {
        Calendar  rightNow = Calendar.getInstance();
        return getDateInt(rightNow);
    }

    public static int getDateInt(Calendar  rightNow) {
        return   YEAR_SCALE*  rightNow.get(rightNow.YEAR) +
                MONTH_SCALE*( rightNow.get( rightNow.MONTH) + 1 ) +
                rightNow.get( rightNow.DAY_OF_MONTH );
    }

    /**
     * Returns the date that lies the given number of days before now; a negative count gives a
     * date in the future.
     */
    public static int getDateInt( int dayslessthantoday) {

        Calendar  rightNow = Calendar.getInstance();

        long ms = rightNow.getTimeInMillis();

        ms -= ((long)dayslessthantoday)*24*60*60*1000;      // substract number of days;

        rightNow.setTimeInMillis(ms);

        return getDateInt(rightNow);

    }

    /**
     * Build an integer time from the actual time
     */
    public static int getTimeInt() {
        Calendar  rightNow = Calendar.getInstance();
        return getTimeInt(rightNow);
    }

    /**
     * Gets the current date and time in ISO 8601 form with the UTC offset, e.g.
     * 2011-01-12T14:05:09+02:00
     */
    public static String getISO8601DateTime() {
        return java.time.OffsetDateTime.now().withNano(0)
            .format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Formats a date as ISO 8601, e.g. 20110112 gives 2011-01-12.
     *
     * @param date date as yyyyMMdd
     * @return the date as yyyy-MM-dd, or an empty string for a date of 0 or less
     */
    public static String formatISO8601Date(int date) {
        if (date <= 0)
            return "";
        return String.format("%04d-%02d-%02d", date / YEAR_SCALE, (date % YEAR_SCALE) / MONTH_SCALE, date % MONTH_SCALE);
    }

    /**
     * Converts a date and time given in another time zone to this computer's time zone and
     * formats both as formatDate and formatTime do.
     *
     * @param date date as yyyyMMdd in the given zone
     * @param time time in the HOUR_SCALE layout in the given zone
     * @param timezoneId zone ID of the values, e.g. "UTC"; null or unknown IDs count as UTC
     * @return { formatted local date, formatted local time }
     */
    public static String[] formatDateAndTimeToLocalTimezone(int date, int time, String timezoneId) {
        Calendar src = Calendar.getInstance(TimeZone.getTimeZone(timezoneId != null ? timezoneId : "UTC"));
        src.clear();
        src.set(date / YEAR_SCALE, (date % YEAR_SCALE) / MONTH_SCALE - 1, date % MONTH_SCALE,
                time / HOUR_SCALE, (time % HOUR_SCALE) / MINUTE_SCALE, (time % MINUTE_SCALE) / SECOND_SCALE);
        src.set(Calendar.MILLISECOND, time % SECOND_SCALE);
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(src.getTimeInMillis());
        return new String[] { formatDate(getDateInt(local)), formatTime(getTimeInt(local)) };
    }

    /**
     * Formats a time as DICOM TM with seconds, e.g. 14:05:09 gives "140509".
     *
     * @param time time in the HOUR_SCALE layout
     * @return the time as HHMMSS
     */
    public static String formatDICOMTimeWithSecs(int time) {
        return String.format("%02d%02d%02d", time / HOUR_SCALE, (time % HOUR_SCALE) / MINUTE_SCALE,
                (time % MINUTE_SCALE) / SECOND_SCALE);
    }

    public static RxDateTime getRxDateTime() {
        Calendar  rightNow = Calendar.getInstance();
        return new RxDateTime(getDateInt(rightNow), getTimeInt(rightNow), rightNow.getTimeInMillis());
    }

    /**
     * Gets the current date and time
     *
     * @return current date and time in rx style (as long)
     */
    public static long getDateTime() {
        Calendar  rightNow = Calendar.getInstance();

        int time = getTimeInt(rightNow);
        int date = getDateInt(rightNow);
        return dateTimeToLong(date, time);
    }

    public static int getTimeWithoutMilliseconds( int time ) {
        return time/SECOND_SCALE;
    }

    public static double  secondsToMilliseconds( double sec) {
        return sec*SECOND_SCALE;
    }

    public static int addMilliseconds( int time ) {
        return time*SECOND_SCALE;
    }

    public static int getCurrentYear() {
        Calendar cal = Calendar.getInstance();
        return cal.get( cal.YEAR );
    }

    /**
     * Calculates the age of the person in years based on the birthdate. Assuming the date format in Romexis is "yyyyMMdd".
     * Age = y=0 in the first year; y=1 in the second year etc.
     *
     * @param dateOfBirth date of birth as yyyyMMdd
     * @return age
     */
    public static int getAge(int dateOfBirth) {

        int today = getDateInt();

        int age = (today - dateOfBirth) / 10000; // years as int

        return age;
    }

    /**
     * Calculates the "age" of the person in months based on the birthdate. Assuming the date format in Romexis is "yyyyMMdd".
     * Age = months since birthdate.
     *
     * @param birth date of birth as yyyyMMdd
     * @return age
     */
    public static int getAgeInMonths(int birth) {

        int today = getDateInt();

        // % 10000 / 100 takes the MM digits out of yyyyMMdd.
        int years = (today / 10000) - (birth / 10000);
        int months = ((today % 10000) / 100) - ((birth % 10000) / 100);

        if (months < 0) { // if current month < birthmonth -> reduce one year
            years--;
            months += 12;
        }
        // A month counts only once its day of month reaches the birth day.
        return years * 12 + months - (today % 100 < birth % 100 ? 1 : 0);

    }


    /**
     * Build an integer time from a time
     */
    public static int getTimeInt(Calendar  rightNow) {
        // HOUR runs 0-11, so 12 is added for PM to get 0-23. The result uses the HOUR_SCALE layout
        // with milliseconds included.
        int pm = 0;
        if( rightNow.get(rightNow.AM_PM) == rightNow.PM ) {
            pm = 12;
        }
        return    HOUR_SCALE*(rightNow.get(rightNow.HOUR) + pm)
                + MINUTE_SCALE*rightNow.get(rightNow.MINUTE)
                + SECOND_SCALE*rightNow.get(rightNow.SECOND)
                +              rightNow.get(rightNow.MILLISECOND);
    }


    /**
     * Returns the current time as HHmm with a 24-hour value, for example 1430 for 2:30 PM.
     */
    public static int getTimeHHMM() {

        Calendar  rightNow = Calendar.getInstance();

        int pm = 0;

        if( rightNow.get(rightNow.AM_PM) == rightNow.PM ) {
            pm = 12;
        }

        int hour   = rightNow.get(rightNow.HOUR) + pm;
        int minute = rightNow.get(rightNow.MINUTE);

        return (100 * hour + minute);
    }


    public static Calendar getCalendar(int date) {
        int year = date/10000;
        date -= year*10000;
        int month = date/100;
        int day = date - month*100;

        month--;	// Month values starts by 0, not by 1

        GregorianCalendar gc = new GregorianCalendar(
                year,
                month,
                day,
                0,0,0);
        return gc;
    }

    //------------------------------------------------------------------------
    private static DateFormat m_DateInstance = DateFormat.getDateInstance(DateFormat.SHORT);
    private static DateFormat m_TimeInstance = DateFormat.getTimeInstance(DateFormat.SHORT);
    private static DateFormat m_TimeWithSecsInstance = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    /**
     * Shared by formatTime, formatTimeWithSecs and hoursFromLong. Only the time fields are
     * overwritten, so the date part stays at whatever it was when the class loaded.
     */
    private static Calendar m_Calendar = Calendar.getInstance();

    public static String formatDate(int date)
    {
        int year = date/YEAR_SCALE;
        date -= year*YEAR_SCALE;
        int month = date/MONTH_SCALE;
        int day = date - month*MONTH_SCALE;

        month--;	// Month values starts by 0, not by 1

        GregorianCalendar gc = new GregorianCalendar(
                year,
                month,
                day,
                0,0,0);
        Date d = gc.getTime();
        return m_DateInstance.format(d);
    }

    /*************************
     * Returns the short formatted date without the year field
     *************************/
    public static String formatDateWithoutYear(int date)
    {
        int year = date/YEAR_SCALE;
        date -= year*YEAR_SCALE;
        int month = date/MONTH_SCALE;
        int day = date - month*MONTH_SCALE;

        month--;	// Month values starts by 0, not by 1

        GregorianCalendar gc = new GregorianCalendar(
                year,
                month,
                day,
                0,0,0);
        Date d = gc.getTime();

        StringBuffer des = new StringBuffer();
        FieldPosition fp = new FieldPosition(DateFormat.YEAR_FIELD);
        m_DateInstance.format(d, des, fp);

        int bi = fp.getBeginIndex();
        int ei = fp.getEndIndex();

        String ret;

        // bi is 0 when the year leads the pattern.
        if (bi == 0)
            ret = des.substring(ei+1, des.length());
        else
            ret = des.substring(0, bi-1);

        return ret;
    }

    public static String formatTime(int time)
    {
        // The hour is converted back to 12-hour form plus an AM/PM flag, as the HOUR and AM_PM
        // fields expect.
        int hour = time/HOUR_SCALE;
        time -= hour*HOUR_SCALE;
        int ampm = 0;
        if( hour > 12 ) {
            hour -= 12;
            ampm = 1;
        }

        int minute = time/MINUTE_SCALE;
        time -= minute*MINUTE_SCALE;
        int second = time/SECOND_SCALE;
        time -= second*SECOND_SCALE;
        int millisec = time;

        m_Calendar.set(Calendar.HOUR, hour);                      // 12-hour format
        m_Calendar.set(Calendar.AM_PM, ampm);                     // set to AM or PM time
        m_Calendar.set(Calendar.MINUTE, minute);
        m_Calendar.set(Calendar.SECOND, second);
        m_Calendar.set(Calendar.MILLISECOND, millisec);

        Date d = m_Calendar.getTime();
        return m_TimeInstance.format(d);
    }


    public static String formatTimeWithSecs(int time)	{
        int hour = time/HOUR_SCALE;
        time -= hour*HOUR_SCALE;
        int ampm = 0;
        if( hour > 12 ) {
            hour -= 12;
            ampm = 1;
        }

        int minute = time/MINUTE_SCALE;
        time -= minute*MINUTE_SCALE;
        int second = time/SECOND_SCALE;
        time -= second*SECOND_SCALE;
        int millisec = time;

        m_Calendar.set(Calendar.HOUR, hour);                      // 12-hour format
        m_Calendar.set(Calendar.AM_PM, ampm);                     // set to AM or PM time
        m_Calendar.set(Calendar.MINUTE, minute);
        m_Calendar.set(Calendar.SECOND, second);
        m_Calendar.set(Calendar.MILLISECOND, millisec);

        Date d = m_Calendar.getTime();
        return m_TimeWithSecsInstance.format(d);
    }


    /*************************
     * timeToString
     *
     * Converts an integer value of the time into a String value of 6 digits.
     * In this structure, the first two digits are the hour (0 to 24h).
     * The two next digits are the minute and the two last digits are
     * the seconds.
     *
     * Note: In case the value has 5 or 4 digits, one or two zeros are added to the
     *       beginning so that the String is 6 digits.
     *
     * @param time
     * @return Time as String value with 6 digits.
     */
    public static String timeToString(int time)
    {
        String st = Integer.toString(time);
        if (st.length() == 5)
            st = "0" + st;
        if (st.length() == 4)
            st = "00" + st;
        return st;
    }

    /**
     * Reads yyyyMMdd from the first 8 characters. The month stays 1-based, and any characters
     * after the eighth are ignored. Non-digit text throws NumberFormatException.
     */
    public static int [] dateToIntArr(String strDate) throws NumberFormatException {
        int len = strDate.length();
        if (strDate.length() < 8) {
            throw new NumberFormatException("Invalid date string, length=" + len);
        }

        int [] iarr = new int[3];

        iarr[IDX_DYEAR]	 = Integer.parseInt(strDate.substring(0,4));
        iarr[IDX_DMONTH] = Integer.parseInt(strDate.substring(4,6));
        iarr[IDX_DDAY]	 = Integer.parseInt(strDate.substring(6,8));

        return iarr;
    }

    /**
     * Build a string from time with milliseconds
     */
    public static String getDebugTimeString() {
        Calendar  rightNow = Calendar.getInstance();

        int pm = 0;
        if( rightNow.get(rightNow.AM_PM) == rightNow.PM ) {
            pm = 12;
        }
        String strHour = Integer.toString( rightNow.get(rightNow.HOUR) + pm );
        if (strHour.length() == 1)	strHour = "0" + strHour;
        String strMinute = Integer.toString( rightNow.get(rightNow.MINUTE) );
        if (strMinute.length() == 1)	strMinute = "0" + strMinute;
        String strSecond = Integer.toString( rightNow.get(rightNow.SECOND) );
        if (strSecond.length() == 1)	strSecond = "0" + strSecond;
        String strMS = Integer.toString( rightNow.get(rightNow.MILLISECOND) );
        if (strMS.length() == 1)	strMS = "00" + strMS;
        if (strMS.length() == 2)	strMS = "0" + strMS;

        return new String(strHour + ":" + strMinute + ":" + strSecond + ":" + strMS);
    }

    public static String formatDate(String strDate)
    {
        // A null or short input returns "0" instead of throwing.
        if (strDate == null || strDate.length() < 8) {
            return "0";		// Avoid java.lang.StringIndexOutOfBoundsException
        }

        // Seek year, month, day:
        int year  = subStringToInt( strDate, 0, 4 );
        int month = subStringToInt( strDate, 4, 2 ) - 1;	// Month values starts by 0, not by 1
        int day   = subStringToInt( strDate, 6, 2 );

        GregorianCalendar gc = new GregorianCalendar(
                year,
                month,
                day,
                0,0,0);

        Date date = gc.getTime();
        return m_DateInstance.format(date);
    }

    /****************************************
     * subStringToInt
     *
     * Returns a subinteger from String
     *
     ****************************************/
    public static int subStringToInt( String str, int nBeg, int nLen ) {
        String ss = str.substring( nBeg, nBeg+nLen );
        int nVal = 0;
        try
        {
            nVal = Integer.parseInt( ss );
        }catch( Exception e ) {}
        return nVal;
    }

    /****************************************
     * hoursFromLong
     *
     * Returns hours from a time
     *
     ****************************************/
    public static int hoursFromLong( long datetime ) {

        // The mask keeps the low 32 bits without sign extension.
        int time = (int)(datetime & 0x00000000FFFFFFFFL); // get time (low word)

        int hour = time/HOUR_SCALE;

        time -= hour*HOUR_SCALE;

        // Folds the hour into the 1-12 range only when the calendar's day has fewer than 24 hours.
        if( m_Calendar.getActualMaximum(Calendar.HOUR_OF_DAY) < 23 ) {
            if( hour > 12 ) {                                   // 12-h mode -> ampm needed
                hour -= 12;
            }
        }

        return hour;
    }

    /****************************************
     * minutesFromLong
     *
     * Returns minutes from a time
     *
     ****************************************/
    public static int minutesFromLong( long datetime ) {

        int time = (int)(datetime & 0x00000000FFFFFFFFL); // get time (low word)

        int hour = time/HOUR_SCALE;
        time -= hour*HOUR_SCALE;

        return time/MINUTE_SCALE;
    }

    /**
     * Splits the low word into {hour, minute, second, millisecond}. Example: 143015250 gives {14,
     * 30, 15, 250}.
     */
    public static int [] timeArrFromLong(long datetime) {
        int time = (int)(datetime & 0x00000000FFFFFFFFL); // get time (low word)

        int hour = time/HOUR_SCALE;
        time -= hour*HOUR_SCALE;

        int minute = time/MINUTE_SCALE;
        time -= minute*MINUTE_SCALE;

        int second = time/SECOND_SCALE;
        time -= second*SECOND_SCALE;

        int msecond = time;

        int[] times = new int[4];

        times[0] = hour;
        times[1] = minute;
        times[2] = second;
        times[3] = msecond;

        return times;
    }

    /**
     * Splits the high word into year, month and day. The month is returned zero-based (January is
     * 0), ready for Calendar.set, unlike dateToIntArr, which returns it as written. Example:
     * 20020121 gives {2002, 0, 21}.
     */
    public static int [] dateArrFromLong(long datetime) {
        int src = (int)(datetime >> 32);	// get date (high word)

        int src_years = src/YEAR_SCALE;

        int i = src_years*YEAR_SCALE;
        int j = src - i;
        int src_months = j/MONTH_SCALE;

        i = src_months*MONTH_SCALE;
        j = j - i;
        int src_dates = j;

        int[] times = new int[3];

        times[IDX_DYEAR] = src_years;
        // longToCalendar relies on this zero-based month.
        times[IDX_DMONTH] = src_months-1;
        times[IDX_DDAY] = src_dates;

        return times;
    }


    /**
     * Routes the packed value through a calendar so that the date and time ints are rebuilt from
     * its fields before they are formatted.
     */
    public static String formatDateTime(long datetime, String separator) {

        Calendar source = longToCalendar(datetime);

        int date = getDateInt(source);
        int time = getTimeInt(source);

        return formatDate(date) + separator + formatTime(time);
    }

    /* MAIN: testing ----------------------------------------------------------- */

    public static void main(String[] args) {

        String str = formatDate("20020214");
        System.out.println(str);

        int date = RxTimeTools.getDateInt();
        System.out.println(date);
        System.out.println(RxTimeTools.formatDate(date));

        int time = RxTimeTools.getTimeInt();
        System.out.println(time);
        System.out.println(RxTimeTools.formatTime(time));


        System.out.println(getTimeHHMM());
    }

}
