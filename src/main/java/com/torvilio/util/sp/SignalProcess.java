/*
 * Static float helpers: first-order smoothing for a scalar or the first three entries of an array,
 * a gravity-removal step that keeps a running three-axis estimate, and inclusive range tests.
 */
package com.torvilio.util.sp;

public class SignalProcess {

	private static final float ALPHA = 0.8f; 
	
		public static float lowPass(float lastValue, float value, float alpha) {
			// Weights the new value by alpha: lastValue 10, value 20 and alpha 0.3 give 13; alpha
			// 1 returns value, alpha 0 returns lastValue.
			return lastValue * (1.0f - alpha) + value * alpha;
		}
		
		public static float[] lowPass(float[] lastValue, float[] value, float alpha) {
			// Overwrites value in place and returns that same array.
			value[0] = lastValue[0] * (1.0f - alpha) + value[0] * alpha;
			value[1] = lastValue[1] * (1.0f - alpha) + value[1] * alpha;
			value[2] = lastValue[2] * (1.0f - alpha) + value[2] * alpha;
			return value;
		}
	 
		/**
		 * Updates gravity in place with ALPHA, so the caller keeps the same array between samples;
		 * gravity 0 and input 10 give gravity 2 and output 8.
		 */
		public static float[] highPass(float[] gravity, float[] eventValues) {
	         
	        float[] filteredValues = new float[3];
	 
	        gravity[0] = ALPHA * gravity[0] + (1 - ALPHA) * eventValues[0];
	        gravity[1] = ALPHA * gravity[1] + (1 - ALPHA) * eventValues[1];
	        gravity[2] = ALPHA * gravity[2] + (1 - ALPHA) * eventValues[2];
	 
	        filteredValues[0] = eventValues[0] - gravity[0];
	        filteredValues[1] = eventValues[1] - gravity[1];
	        filteredValues[2] = eventValues[2] - gravity[2];

	        return filteredValues;
		 
		}
		
		public static boolean isInRange(float input,float rangeLow,float rangeHigh){	
			return (input <= rangeHigh && input >= rangeLow);
		}
		
		/**
		 * Inclusive at both ends: middle 5 with range 2 accepts 3 through 7.
		 */
		public static boolean isInSymRange(float input,float middleValue,float range){	
			return (input <= middleValue + range && input >= middleValue - range);
		}
		
}
