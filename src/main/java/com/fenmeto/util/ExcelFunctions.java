package com.fenmeto.util;

public class ExcelFunctions {

	public static void main(String[] args) {
		System.out.println(calcPV(0.005833333333333334d,60,10000));
	}
	
	/**
	 * Present value of a series of payments.
	 * 
	 * @param rate Interest rate per period
	 * @param nPer Number of periods
	 * @param pmt  Payment per period
	 * @param fv   Future value
	 * @param Type true if payments are made at the beginning of each period
	 * @return
	 */
	public static double calcPV(double rate,double nPer, double pmt, double fv, boolean Type) {
		double ann = Math.pow((1.0D + rate), nPer);
		// Payments made at the start of each period are compounded one extra period through the (1
		// + rate) factor.
		return (fv + pmt * (1.0D + (Type ? rate : 0.0D)) * ((ann - 1.0D) / rate)) / ann;
	}
	
	/**
	 * 
	 * @param rate
	 * @param nPer
	 * @param pmt
	 * @return
	 */
	public static double calcPV(double rate,double nPer, double pmt) {
		double pv = 0;
		double ann = Math.pow((1.0D + rate), nPer);
		// Always treats payments as made at the start of a period, with a future value of zero. A
		// rate of zero gives 0/0, which is NaN.
		pv = pv + pmt*(1+rate)*((ann-1.0D)/rate);
		pv = pv/ann;
		return pv;
	}

}
