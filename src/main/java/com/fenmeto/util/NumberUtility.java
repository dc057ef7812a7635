/*
 * Static helpers that format doubles as currency, plain numbers or percentages in the default
 * locale, draw random values between two bounds, and do small arithmetic on boxed values. Every
 * random maker goes through one private helper that scales Math.random(), and the integer-type
 * makers cast its double result. No state is shared between calls.
 */
package com.fenmeto.util;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class NumberUtility
{
	public static String formatAsCurrency(double number, int decimals) {
		NumberFormat nf = NumberFormat.getCurrencyInstance();
		// Setting both the minimum and the maximum fixes the fraction digits at exactly decimals,
		// so with 2 a value of 3 is padded to two decimals.
		nf.setMaximumFractionDigits(decimals);
		nf.setMinimumFractionDigits(decimals);

		return nf.format(number);
	}

	public static String formatAsNumber(double number, int decimals) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(decimals);
		nf.setMinimumFractionDigits(decimals);

		return nf.format(number);
	}

	public static String formatAsPercentage(double number, int decimals) {
		// The percent format multiplies by 100, so 0.125 with decimals 1 prints as 12.5 percent.
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMaximumFractionDigits(decimals);
		nf.setMinimumFractionDigits(decimals);

		return nf.format(number);
	}

	public static double makeRandomDouble( double lowerBound, double upperBound )	{
	    return random(lowerBound,upperBound);
	}

	public static float makeRandomFloat( float lowerBound, float upperBound )	{
	    return (float)random(lowerBound,upperBound);
	}

	/**
	 * The cast truncates, so with positive bounds the upper bound is never returned: bounds 1 and
	 * 3 yield only 1 or 2.
	 */
	public static int makeRandomInt( int lowerBound, int upperBound )	{
	    return (int)random(lowerBound,upperBound);
	}

	public static Number makeRandomNumber( Number lowerBound, Number upperBound )	{
	    return new Double(random(lowerBound.doubleValue(),upperBound.doubleValue()));
	}

	public static short makeRandomShort( short lowerBound, short upperBound )	{
	    return (short)random(lowerBound,upperBound);
	}

	private static double random( double lowerBound, double upperBound )	{
	    double dr = 0.0D;
	    dr = Math.random();
	    // Math.random() is in [0,1), so the result lies in [lowerBound, upperBound); 0.5 with
	    // bounds 10 and 20 gives 15.
	    dr = dr * (upperBound - lowerBound) + lowerBound;
	    return dr;
	}
	
	/**
	 * 
	 * @param value
	 * @return true if the input string passed in is a numeric.<br/>
	 *         false if it is not numeric
	 */
	public static boolean isNumeric(String value) {
	    // The whole string must be digits with an optional leading minus, so "+5", "1.5" and ""
	    // are not numeric.
	    boolean numeric = value.matches("([0-9]+|\\-[0-9]+)");
	    return numeric;
	}
	
	/**
	 * Returns the average for an array of numbers.
	 * 
	 * @param numbers
	 * @return
	 */
	public static Number average(Number[] numbers) {
		Double sum = 0.0;
		for (Number number : numbers) {
			sum += number.doubleValue();
		}

		// An empty array gives 0.0 / 0, which is NaN.
		Double avg = (sum / numbers.length);
		return avg;
	}

	/**
	 * Negate a number
	 * 
	 * @param number
	 * @return
	 */
	public static Double negate(final Double number) {
		if (number != null) {
			BigDecimal amount = new BigDecimal(number.doubleValue()).negate();
			return amount.doubleValue();
		}
		return null;
	}

	
	/**
	 * Calculates percentage variance of a value compared to a base which is supposed to be 100%
	 * 
	 * @param currentValue
	 * @param previousValue
	 * @return
	 */
	public static Double calculatePercentageVariance(final Double currentValue, final Double previousValue) {
		if (previousValue != null ) {
			// Current 120 against previous 100 gives 0.2 * 100 = 20.
			Double percentageVariance = (currentValue - previousValue) / previousValue;
			return percentageVariance * 100;
		} 
		return 100D;
	}
	
	
	public static Double getValueAsPercentageOfTotal(final Double value, final Double total) {
		if ( total != null ) {
			// Yields value percent of total: total 200 and value 10 give 20.
			return (total / 100) * value;
		} else {
			return null;
		}
	}
}
