/*
 * Holds three-axis acceleration, speed and displacement for one tracker and integrates them with
 * the trapezoid rule: speed grows by the mean of the current and previous acceleration times t,
 * and displacement grows by the mean of the current and previous speed times t. For each sample
 * the calls go velocity, then displacement, then acceleration, because each step reads a previous
 * value that the next step overwrites. The Comp variants do the same for a single axis index.
 */
package com.torvilio.vision;

public class MovingPositionParameters {
	
	public float[] totalDisplacements = {0.0f, 0.0f, 0.0f};
	public float[] displacements = {0,0,0};	//每xyz 轴上的位移
    public float[] moves = {0, 0, 0};	//每xyz 轴上的移动
    
    public float[] lastSpeedValues = {0, 0, 0};		//每个轴上的上一次的速度
    public float[] speedValues = {0, 0, 0};		//每个轴上的速度
    public float[] lastAccValues = {0, 0, 0};	//每个轴上的上一次的加速度
    public float[] accValues = {0, 0, 0};		//每个轴上的加速度
    
    public MovingPositionParameters()
    {
    }

    //t为两次更新间的时间间隔
	public void updateVelocity(float t, boolean _isStatic) {
		lastSpeedValues[0] = speedValues[0];
		lastSpeedValues[1] = speedValues[1];
		lastSpeedValues[2] = speedValues[2];
		if (!_isStatic)
		{
		   // E.g. acc 1.0, previous 0.0, t 0.5: speed rises by 0.25.
		   speedValues[0] += (accValues[0] + lastAccValues[0])/2*t;
		   speedValues[1] += (accValues[1] + lastAccValues[1])/2*t;
		   speedValues[2] += (accValues[2] + lastAccValues[2])/2*t;
    	} 
    	else 
    	{
			// A static sample zeroes speed, but lastSpeedValues keeps the old value, so the next
			// displacement still adds half of it times t.
			speedValues[0] = 0.0f;
			speedValues[1] = 0.0f;
			speedValues[2] = 0.0f;
		}
	}
	
	public void updateDisplacement(float t)
	{
		// E.g. speed 0.25, previous 0.0, t 0.5: move 0.0625, which is added to the running
		// displacement.
		moves[0] = (speedValues[0] + lastSpeedValues[0])/2*t;
		moves[1] = (speedValues[1] + lastSpeedValues[1])/2*t;
		moves[2] = (speedValues[2] + lastSpeedValues[2])/2*t;
		displacements[0] = displacements[0] + moves[0];
		displacements[1] = displacements[1] + moves[1];
		displacements[2] = displacements[2] + moves[2];		
	}
	
	public void updateAcceleration()  //just record the previous acc
    {
    	lastAccValues[0] = accValues[0];
    	lastAccValues[1] = accValues[1];
    	lastAccValues[2] = accValues[2];
    }
	
	public void updateVelocityComp(float t, boolean _isStatic, int axesIndex)
	{
		lastSpeedValues[axesIndex] = speedValues[axesIndex];
		if (!_isStatic)
		   speedValues[axesIndex] += (accValues[axesIndex] + lastAccValues[axesIndex])/2*t;
    	else 
    		speedValues[axesIndex] = 0.0f;
	}
	
	public void updateDisplacementComp(float t, int axesIndex)
	{
		float move = (speedValues[axesIndex] + lastSpeedValues[axesIndex])/2*t;
		displacements[axesIndex] = displacements[axesIndex] + move;
	}
	
	public void updateAccelerationComp(int axesIndex) //just record the previous acc
    {
    	lastAccValues[axesIndex] = accValues[axesIndex];
    }
	
	/**
	 * A null source does nothing. moves is not copied, and values are written element by element
	 * into this object's existing arrays.
	 */
	public void copy(MovingPositionParameters mvPosParams)
	{
		if (mvPosParams != null)
		{
			totalDisplacements[0] = mvPosParams.totalDisplacements[0];
			totalDisplacements[1] = mvPosParams.totalDisplacements[1];
			totalDisplacements[2] = mvPosParams.totalDisplacements[2];
			displacements[0] = mvPosParams.displacements[0];
			displacements[1] = mvPosParams.displacements[1];
			displacements[2] = mvPosParams.displacements[2];
			lastSpeedValues[0] = mvPosParams.lastSpeedValues[0];
			lastSpeedValues[1] = mvPosParams.lastSpeedValues[1];
			lastSpeedValues[2] = mvPosParams.lastSpeedValues[2];
			speedValues[0] = mvPosParams.speedValues[0];
			speedValues[1] = mvPosParams.speedValues[1];
			speedValues[2] = mvPosParams.speedValues[2];
			lastAccValues[0] = mvPosParams.lastAccValues[0];
			lastAccValues[1] = mvPosParams.lastAccValues[1];
			lastAccValues[2] = mvPosParams.lastAccValues[2];
			accValues[0] = mvPosParams.accValues[0];
			accValues[1] = mvPosParams.accValues[1];
			accValues[2] = mvPosParams.accValues[2];
		}
	}
	
}
