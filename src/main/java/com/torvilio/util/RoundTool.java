/*
 * Rounds a double to a given number of decimal places with a BigDecimal rounding mode.
 */
package com.torvilio.util;

import java.math.BigDecimal;

public class RoundTool {

	public static void main(String[] args){
		// Scale 0 with the four modes prints 2.0, 1.0, 1.0 and 1.0.
		System.out.println(round(1.2255,0,BigDecimal.ROUND_CEILING));
		System.out.println(round(1.555,0,BigDecimal.ROUND_DOWN));
		System.out.println(round(1.4,0,BigDecimal.ROUND_HALF_UP));
		System.out.println(round(1.255,0,BigDecimal.ROUND_FLOOR));
	}
	
	public static double round(double v, int scale,int roundingMode) {
		// valueOf uses the double's shortest decimal string, so 1.255 is rounded as written rather
		// than as its binary approximation.
		BigDecimal bd = BigDecimal.valueOf(v);
		return bd.setScale(scale, roundingMode).doubleValue();
	}

	public static String roundStr(double v, int scale,int roundingMode) {
		BigDecimal bd = BigDecimal.valueOf(v);
		// Keeps trailing zeros: roundStr(1.5, 2, ROUND_HALF_UP) gives "1.50".
		return bd.setScale(scale, roundingMode).toString();
	}
	
}
