/*
 * Degree helpers for astrological angles. They convert between decimal degrees and degree/minute
 * forms, average angles around the circle, wrap angles into 0–360 or −180–180, and measure
 * distances against an orb.
 */
package com.pelnedor.AstroTab.util;

public class MathHelper {
	/**
	 * Returns {degrees, minutes, sign}, rounded to the nearest minute and the sign +1 for zero.
	 * For example, 12.51 gives {12, 31, 1}, since 0.51*60 = 30.6, and 37.9999 gives {38, 0, 1}.
	 */
	public static int[] getSexadecimal(double pFloat) {
		int ret[] = new int[3];
		if(pFloat < 0){
			ret[2]=-1;
		}else{
			ret[2]=+1;
		}
		int minutes=(int)Math.round(Math.abs(pFloat)*60);
		ret[0]=minutes/60;
		ret[1]=minutes%60;
		return ret;
	}
	
	/**
	 * Truncates to one decimal, then writes the tenths as minutes in the hundredths place. For
	 * example, 12.57 becomes 12.5, then 12 + 0.5*60/100, giving 12.3, to be read as 12°30'.
	 */
	public static Number getFloatSexadecimal(float pFloat){
		pFloat = (float)(Math.floor(pFloat*10)/10);
		double decimal = pFloat-Math.floor(pFloat);
		pFloat=(int)Math.floor(pFloat);
		pFloat=(float)(pFloat+(decimal*60)/100);	
		return (float)(Math.floor(pFloat*100)/100);
	}
	
	public static double getFloat(int pDegre, int pMinute, boolean pIsNegative){
		double ret = pDegre;
		ret+=(pMinute/60.0);
		if(pIsNegative) ret=-ret;
		return ret;
	}

	/**
	 * Sums unit vectors so that wraparound is handled: 350 and 10 average to 0, not 180. An empty
	 * call gives atan2(0,0), which is 0.
	 */
	public static double angleAvr(double... pArg2) {
		double a=0, b=0;
		for(double angle : pArg2){
			a+=Math.sin(Math.toRadians(angle));
			b+=Math.cos(Math.toRadians(angle));
		}
		double moyRad = Math.atan2(a,b);
		return angleMod(Math.toDegrees(moyRad));
	}
	
	/**
	 * Corrects by only one turn, so the input must lie in [−360, 720). For example, 370 gives 10,
	 * but 800 gives 440.
	 */
	public static double angleMod(double pAngle){
		// 0<=>360
		if (pAngle < 0.0) pAngle += 360.0;
	    	pAngle = (pAngle >= 360.0) ? pAngle - 360.0 : pAngle;
	    	return pAngle;
	 }
	
	/**
	 * Also corrects by one turn only, so the input must lie in [−540, 540). For example, 190 gives
	 * −170.
	 */
	public static double angleModNeg(double pAngle){
		// -180<=>180
	  	if (pAngle < -180.0) pAngle += 360.0;
	  	pAngle = (pAngle >= 180.0) ? pAngle - 360.0 : pAngle;
	  	return pAngle;
	}

	/**
	 * Compares the wrapped values directly, so angles on either side of 0 are not near: 359 and 1
	 * differ by 358.
	 */
	public static boolean isNear(double pAngle1, double pAngle2, int pPrecision) {
		return (Math.abs(angleMod(pAngle1)-angleMod(pAngle2))<pPrecision);
	}

	/**
	 * Returns the signed gap from pAngle1 to the nearer edge of the orb window around pAngle2. For
	 * example, with 100, 90 and orb 5: diffDown = 100−95 = 5, diffUp = 100−85 = 15, so the result
	 * is 5.
	 */
	public static double getDiff(double pAngle1, double pAngle2, int pOrb) {
		double diffDown = MathHelper.angleModNeg(pAngle1-MathHelper.angleMod(0+pOrb+pAngle2));
		double diffUp = MathHelper.angleModNeg(pAngle1-MathHelper.angleMod(0-pOrb+pAngle2));
		return closestToZero(diffDown, diffUp);
	}
	
	/**
	 * On a tie in absolute value, pVal1 is returned.
	 */
	public static double closestToZero(double pVal1, double pVal2){
		double absDiff = Math.min(Math.abs(pVal1), Math.abs(pVal2));
		return (absDiff!=Math.abs(pVal1))?pVal2:pVal1;
	}

	/**
	 * Uses floor, so negative angles round down: −5 with precision 10 gives −1.
	 */
	public static int multiple(int pAngle, int pPrecision) {
		float nbAngle = (float)pAngle / (float)pPrecision;
		return (int) Math.floor(nbAngle);
	}

}
