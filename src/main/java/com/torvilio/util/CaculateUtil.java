/*
 * Geometry helpers for three-component vectors: the angle between two vectors in degrees, and the
 * straight-line distance between two points. Only indices 0 to 2 are read, so longer arrays work
 * and shorter ones throw.
 */
package com.torvilio.util;

public class CaculateUtil {

	
	public static double caculateVectorAngle(float[] float1,float[] float2){
	       
	       // The products are computed in float before being widened to double.
	       double dot = float1[0]*float2[0] + float1[1]*float2[1] + float1[2]*float2[2]; 
	       double a = Math.sqrt(float1[0]*float1[0]+float1[1]*float1[1]+float1[2]*float1[2]); 
	       double b = Math.sqrt(float2[0]*float2[0]+float2[1]*float2[1]+float2[2]*float2[2]); 
           // Clamping stops rounding error from pushing the cosine just past ±1, where acos would
           // return NaN. Example: (1,0,0) and (0,1,0) give dot 0, and acos(0) is 90 degrees. A
           // zero vector makes this 0/0, which stays NaN.
           double bi =  Math.max(-1.0, Math.min(1.0, dot / (a*b)));        
           return Math.acos(bi)*180/Math.PI ;
	  } 
	
    public static double caculateVectorDistance(double[] d1,double[] d2){  
        double p1 = d1[0]-d2[0];  
        double p2 = d1[1]-d2[1]; 
        double p3 = d1[2]-d2[2];
        return Math.sqrt(p1*p1 + p2*p2+p3*p3);  
    }   
	  
    /**
     * Example: (0,0,0) and (3,4,0) give sqrt(9+16) = 5.
     */
    public static double caculateVectorDistance(float[] d1,float[] d2){  
        double p1 = d1[0]-d2[0];  
        double p2 = d1[1]-d2[1]; 
        double p3 = d1[2]-d2[2];
        return Math.sqrt(p1*p1 + p2*p2+p3*p3);  
    }   
	
}
