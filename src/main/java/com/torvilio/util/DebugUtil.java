package com.torvilio.util;

import android.util.Log;

public class DebugUtil {

	
	/**
	 * Treats matrix as column-major with step columns and logs one line per row. Example: with
	 * step 4, row 1 reads indices 1, 5, 9 and 13.
	 */
	public static void printMatrix(float[] matrix, int length,
			int step, String matrixName ,String site,String tag) {
		for (int i = 0; i < step; i++) {
			StringBuilder sb = new StringBuilder();
			sb.append(site + "," + matrixName + "," + i + ":");
			for (int j = 0; j < step; j++) {
				sb.append(matrix[j * step + i] + ", ");
			}
			
		    // Drops the trailing ", " left by the last element.
		    Log.i(tag, sb.toString().substring(0,sb.toString().length() - 2));
		  
		}
	}
}
