package com.fenmeto.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Simple utility to determine day differences between two dates
 * 
 *
 */
public class DateUtility {

	/**
	 * Shared instance used only for isLeapYear, which reads no mutable state.
	 */
	static GregorianCalendar  gregorianCalendar = new GregorianCalendar();
	
	/**
	 * Returns the number of days between two dates, ABSOLUTE means that on the result is 
	 * always positive
	 * 
	 * @param from
	 * @param to
	 * @return
	 */
	public static int dayDiffAbsolute(Date from, Date to) {
		return Math.abs(dayDiff(from, to));
	}
	
	/**
	 * Returns the difference of two dates taking into account if one date
	 * is before or after from the other date
	 * 
	 * @param from the first date
	 * @param to the second date
	 * @return the number of days from the first date to the second, negative if from is after to
	 */
	public static int dayDiff(Date from, Date to) {
		// Counts calendar day boundaries in the default time zone and ignores time of day. The
		// sign follows the order of the arguments.
		boolean invert = false;
		if (from.after(to)) {
			invert = true;
			Date tmp;
			tmp = from;
			from = to;
			to = tmp;
		}		
		Calendar fromCal = Calendar.getInstance();
		Calendar toCal = Calendar.getInstance();
		fromCal.setTime(from);
		toCal.setTime(to);
		// Zero-based day of year, e.g. 10 July 1999 is 190.
		int fromtotal = fromCal.get(Calendar.DAY_OF_YEAR) - 1;
		int tototal = toCal.get(Calendar.DAY_OF_YEAR) - 1;
		
		//set from and to to be day 1 of the year
		fromCal.add(Calendar.DATE, fromtotal * -1);
		toCal.add(Calendar.DATE, tototal * -1);

		//add up all the days in all the years between
		int fromyear = fromCal.get(Calendar.YEAR);
		int toyear = toCal.get(Calendar.YEAR);
		// Adds the length of each year from the earlier year up to, but not including, the later
		// one. E.g. 10/07/1999 to 10/07/2001 gives 190+365+366-190=731.
		for(; fromyear < toyear; fromyear++) {
			if (isLeapYear(fromyear)) {
				tototal += 366;
			} else {
				tototal += 365;
			}
		}
		
		tototal -= fromtotal;
		
		if (invert) {
			tototal = tototal * -1;
		}
		
		return tototal;
	}

	/**
	 * Returns if the provided date is in the past, present or future
	 * @param date 
	 * @return 0 if the date is today, 1 if the date is in the future and -1 if the date is in the past
	 */
	public static int isToday(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		int nowDay = now.get(Calendar.DATE);
		int nowMonth = now.get(Calendar.MONTH);
		int nowYear = now.get(Calendar.YEAR);
		int thenDay = then.get(Calendar.DATE);
		int thenMonth = then.get(Calendar.MONTH);
		int thenYear = then.get(Calendar.YEAR);
		if (nowDay == thenDay && nowMonth == thenMonth && nowYear == thenYear) {
			return 0;
		} else if (now.getTime().before(then.getTime())) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Cleaner method to determine if year is leap year without instantiated gregorian calendar all the time
	 * @param year The number
	 */
	public static boolean isLeapYear(int year) {
		return (DateUtility.gregorianCalendar.isLeapYear(year));
	}
	
	public static Date getLatestTime(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Ends at 23:59:59.000, so an instant later within that final second is after the result.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	public static Date getEarliestTime(Date date) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}	
	
	public static void main(String[] args) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(
					"dd/MM/yyyy");
			Date from = format.parse("10/07/1999");
			Date to = format.parse("10/07/2001");
			System.out.println(dayDiff(from,to));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public static int getOverLapDays(Date startDate1,Date endDate1, Date startDate2,Date endDate2 ){
		// Both ranges count whole days inclusively, e.g. 1-10 Jan and 5-20 Jan overlap by 6.
		// Ranges sharing one day give 1.
		if(startDate1.after(endDate2) || startDate2.after(endDate1))
			return 0;
		
		Date start = startDate1;
		Date end = endDate1;
		if(startDate1.before(startDate2)) start = startDate2;
		if(endDate1.after(endDate2)) end = endDate2;
		
		return dayDiff(start,end) + 1;
	}
	
	/**
	 * Midnight at the start of the following day.
	 */
	public static Date getNextStartDate(Date endDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(endDate);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		
		return getEarliestTime(calendar.getTime());
	}
	
	/**
	 * 23:59:59 of the previous day.
	 */
	public static Date getPreviousEndDate(Date startDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		
		return getLatestTime(calendar.getTime());
	}
	
    /**
	 * Converts a date from the servers default time zone to the users time zone
	 * @param base the date to be shifted
	 * @param timeZone the target timezone
	 * @return the date in the new timezone
	 */
    public static Date getDateInTimezone(Date base, String timeZone) {
    	TimeZone zone = TimeZone.getTimeZone(timeZone);
    	return getDateInTimezone(base, zone);
    }
    
    /**
	 * Converts a date from the servers default time zone to the users time zone
	 * @param base the date to be shifted
	 * @param zone the target timezone
	 * @return the date in the new timezone
	 */
    public static Date getDateInTimezone(Date base, TimeZone zone) {
    	return getDateInTimezone(base, TimeZone.getDefault(), zone);
    }
    
    /**
	 * Converts a date from one time zone to another
	 * @param base the date to be shifted
	 * @param baseZone the current timezone
	 * @param target the target timezone
	 * @return the date in the new timezone
	 */
    public static Date getDateInTimezone(Date base, TimeZone baseZone, TimeZone target) {
    	Calendar cal = Calendar.getInstance();
		cal.setTime(base);
		// Both offsets are taken at the base instant, so daylight saving applies as of that
		// moment.
		int sysOffset = baseZone.getOffset(base.getTime());
		int userOffset = target.getOffset(base.getTime());
		sysOffset = sysOffset * -1;
		int offset = userOffset + sysOffset;
		// Shifts the instant so that, read in baseZone, it shows target's wall-clock time. E.g.
		// base at UTC and target at +02:00 adds two hours. The result is a different instant.
		cal.add(Calendar.MILLISECOND, offset);
		return cal.getTime();
    }
    
    public static boolean isSameDay(Date d1, Date d2) {
    	if (d1 != null && d2 != null) {
    		Calendar c1 = Calendar.getInstance();
    		Calendar c2 = Calendar.getInstance();
    		c1.setTime(d1);
    		c2.setTime(d2);
    		if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && 
    				c1.get(Calendar.MONTH) == c2.get( Calendar.MONTH )&& 
    				c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)) {
    			return true;
    		} else {
    			return false;
    		}
    	} else {
    		return false;
    	}
    }
    
    /**
     * True when d2 falls on the day before the same date one month after d1, e.g. 15 Jan pairs
     * with 14 Feb. Times of day are ignored.
     */
    public static boolean isFullMonthDiff(Date d1, Date d2) {
    	if (d1 != null && d2 != null) {
			Calendar c1 = Calendar.getInstance();
			c1.setTime(d1);
			c1.add(Calendar.MONTH, 1);
			c1.add(Calendar.DAY_OF_MONTH, -1);
			if (isSameDay(c1.getTime(), d2)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}	
    }
    
    public static int getMonthDays(Date d) {
    	if (d != null) {
    		Calendar c1 = Calendar.getInstance();
    		c1.setTime(d);
    		c1.set(Calendar.DAY_OF_MONTH, 1);
    		Calendar c2 = Calendar.getInstance();
    		c2.setTime(d);
    		c2.set(Calendar.DAY_OF_MONTH, 1);
    		c2.add(Calendar.MONTH, 1);
    		c2.add(Calendar.DAY_OF_MONTH, -1);
    		// Inclusive count from the first to the last day of the month, e.g. February 2004
    		// gives 29.
    		return dayDiff(c1.getTime(), c2.getTime()) + 1;
    	} else {
    		return 0;
    	}
    }
}
