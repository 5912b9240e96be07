/*
 * Separates gravity from raw accelerometer samples with an exponential low-pass filter. The caller
 * owns the three-element gravity array and must pass the same one on every call, because it
 * carries the filter state.
 */
package com.torvilio.util;

public class SensorProcessUtil {
	

	    /**
	     * Weight of the previous gravity estimate, so each new sample adds 20%. Example: gravity 0
	     * and a sample of 10 give gravity 2 and output 8; a second 10 gives 3.6 and 6.4.
	     */
	    private static final float ALPHA = 0.8f;
	    
	    // Low-pass filters gravity in place and returns the acceleration with gravity removed
	    public static float[] highPass(float[] gravity,float [] linear_acceleration_values ) {
	 
	        gravity[0] = ALPHA * gravity[0] + (1 - ALPHA) * linear_acceleration_values[0];
	        gravity[1] = ALPHA * gravity[1] + (1 - ALPHA) * linear_acceleration_values[1];
	        gravity[2] = ALPHA * gravity[2] + (1 - ALPHA) * linear_acceleration_values[2];
	 
	        // Uses the gravity just updated above, so the output includes the current sample's
	        // share.
	        float x = linear_acceleration_values[0] - gravity[0];
	        float y = linear_acceleration_values[1] - gravity[1];
	        float z = linear_acceleration_values[2] - gravity[2];
	        float[] linear_acceleration_values_out = new float[3];
	        linear_acceleration_values_out[0] = x;
	        linear_acceleration_values_out[1] = y;
	        linear_acceleration_values_out[2] = z;
	        return linear_acceleration_values_out;
	    }

	}
