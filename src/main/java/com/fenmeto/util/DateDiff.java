/*
 * Computes the calendar difference between two dates as years, months and days, with negative
 * parts when the first date is later. The Date overloads convert to Calendars in the default time
 * zone and all reach the Calendar version, which subtracts the date fields and borrows as in
 * manual subtraction; toString and toNiceString render the result, and main feeds sample cases to
 * test.
 */
package com.fenmeto.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateDiff {
	private int d_y;
	private int d_m;
	private int d_d;
	private DateDiff(int d_y, int d_m, int d_d) {
		this.d_y = d_y;
		this.d_m = d_m;
		this.d_d = d_d;
	}
	
	/**
	 * Shared result for no difference; the fields are only set in the constructor, so it cannot
	 * change.
	 */
	public static final DateDiff ZERO = new DateDiff(0,0,0);
	
	public int getYears() {
		return d_y;
	}
	
	public int getMonths() {
		return d_m;
	}
	
	public int getDays() {
		return d_d;
	}
	
	public boolean zero() {
		if (d_y == 0 && d_m == 0 && d_d == 0 ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * diff negates all three parts together, so any negative part marks a pair given in reverse
	 * order.
	 */
	public boolean negative() {
		if (d_y < 0 || d_m < 0 || d_d < 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Also true for ZERO.
	 */
	public boolean positive() {
		return !negative();
	}

	@Override
	public String toString() {
		return d_y+" year(s), "+d_m+" month(s) and "+d_d+" day(s)";
	}
	
	/**
	 * Joins the non-zero parts with signs dropped, e.g. 1,2,3 gives "1 year, 2 months and 3 days",
	 * 1,0,3 gives "1 year and 3 days" and 0,0,1 gives "1 day".
	 */
	public String toNiceString() {
		if (zero()) {
			return "0 days";
		}
		int _d_y = Math.abs(this.d_y);
		int _d_m = Math.abs(this.d_m);
		int _d_d = Math.abs(this.d_d);
		return 
				(_d_y == 0 ? "" : _d_y+" year"+(_d_y == 1 ? "" : "s"))+
				(_d_y != 0 && _d_m != 0 && _d_d != 0 ? ", " : (_d_y != 0 && _d_m != 0 ? " and " : ""))+
				(_d_m == 0 ? "" : _d_m+" month"+(_d_m == 1 ? "" : "s"))+
				((_d_y == 0 && _d_m == 0) || _d_d == 0 ? "" : " and ")+
				(_d_d == 0 ? "" : _d_d+" day"+(_d_d == 1 ? "" : "s"));
	}
	
	/**
	 * Uses the default time zone and locale, so the fields read later depend on them.
	 */
	public static Calendar Date2Cal(java.util.Date date) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(date);
		return cal;
	}
	
	public static DateDiff diff(Date earlier, Date later) {
		return diff(Date2Cal(earlier),Date2Cal(later));
	}
	
	public static DateDiff diff(Calendar earlier, Date later) {
		return diff(earlier,Date2Cal(later));
	}
	
	public static DateDiff diff(Date earlier, Calendar later) {
		return diff(Date2Cal(earlier),later);
	}

	public static DateDiff diff(Calendar earlier, Calendar later) {
		boolean reverseFlag = false;
		// Only the date fields are compared after this, so two times on the same day give 0,0,0 in
		// either order.
		if(earlier.getTimeInMillis() > later.getTimeInMillis()){
			// swap so the calculation runs forwards, then negate the result
			reverseFlag = true;
			Calendar _t = earlier;
			earlier = later;
			later = _t;
		}
		
		int lFromYear  = earlier.get(Calendar.YEAR);
		int lFromMonth = earlier.get(Calendar.MONTH);
		int lFromDay   = earlier.get(Calendar.DATE);
		int lToYear    = later.get(Calendar.YEAR);
		int lToMonth   = later.get(Calendar.MONTH);
		int lToDay     = later.get(Calendar.DATE);
	
		int lYearDiff  = lToYear - lFromYear;
		int lMonthDiff = lToMonth - lFromMonth;
		int lDayDiff   = lToDay - lFromDay;
	
		// Borrows a month, counting the days of the month before later, or earlier's day when that
		// month is shorter. E.g. 10 Jan 2005 to 9 Jan 2006 gives a day part of -1+31=30 and a month
		// part of -1. The year borrow below then gives 0, 11, 30; 31 Jan to 1 Mar gives 0, 1, 1.
		if (lDayDiff < 0) {
			lMonthDiff--;
			Calendar lTemp = new GregorianCalendar();
			lTemp.setTime(later.getTime());
			lTemp.add(Calendar.MONTH, -1);
			lDayDiff += Math.max(lTemp.getActualMaximum(Calendar.DAY_OF_MONTH), lFromDay);
		}
		
		// E.g. Dec 2005 to Feb 2006 gives a month part of 1-11=-10, so a year is borrowed to give
		// 0 years and 2 months.
		if (lMonthDiff < 0) {
			lYearDiff--;
			lMonthDiff += 12;
		}
		
		// Negating every part makes a reversed call the mirror of the forward one, e.g. 0,0,2
		// becomes 0,0,-2.
		return (reverseFlag ?
					new DateDiff(-lYearDiff,-lMonthDiff,-lDayDiff) :
				    new DateDiff(lYearDiff,lMonthDiff,lDayDiff));
	}
	
	/**
	 * Same-day pairs with different times expect zero, and the 2005 to 2006 pairs exercise day and
	 * year borrowing.
	 */
	public static void main(String[] args) throws Exception {
		Calendar d1 = GregorianCalendar.getInstance();
		d1.set(2006,Calendar.JANUARY,16,1,14,31);
		Calendar d2 = GregorianCalendar.getInstance();
		d2.set(2006,Calendar.JANUARY,16,19,14,31);
		Calendar d3 = GregorianCalendar.getInstance();
		d3.set(2006,Calendar.JANUARY,18,8,49,15);
		Calendar d4 = GregorianCalendar.getInstance();
		d4.set(2005,Calendar.JANUARY,10,19,14,31);
		Calendar d5 = GregorianCalendar.getInstance();
		d5.set(2006,Calendar.JANUARY,9,8,49,15);
		Calendar d6 = GregorianCalendar.getInstance();
		d6.set(2006,Calendar.JANUARY,10,21,4,5);
		Calendar d7 = GregorianCalendar.getInstance();
		d7.set(2006,Calendar.JANUARY,11,7,41,35);
		
		test(d1,d2,0,0,0);
		test(d2,d1,0,0,0);
		test(d1,d3,0,0,2);
		test(d3,d1,0,0,-2);
		test(d2,d3,0,0,2);
		test(d3,d2,0,0,-2);
		
		test(d4,d4,0,0,0);
		test(d4,d5,0,11,30);
		test(d4,d6,1,0,0);
		test(d4,d7,1,0,1);

	}
	
	/**
	 * Prints a pass or fail line comparing diff(a, b) with the expected parts; a failure does not
	 * throw.
	 */
	public static void test(Calendar a, Calendar b, int y, int m, int d) {
		DateDiff dd = diff(a,b);
		System.out.println("Test diff "+a.getTime()+" to "+b.getTime()+" is "+dd+( (dd.getYears() == y && dd.getMonths() == m && dd.getDays() == d)? 
				" passed.": " failed should be "+y+","+m+","+d+".")
		);
	}

}
