/*
 * Estimates movement on three axes from accelerometer samples by keeping three parameter sets side
 * by side and choosing which one is the output. Each sample goes through checkMode, which feeds
 * the step detector and the per-axis wave and slow-gliding detectors, integrates the slow-gliding
 * set axis by axis, and moves the step-mode position one unit vector per detected step.
 * updateNormalModeParams loads normal-mode values computed by the caller, and
 * updateFinalMovingPositionParameters then picks a mode, copies state between sets when the mode
 * differs from lastMode, and points mvParamsOfFinalMode at the chosen set.
 */
package com.torvilio.vision;

import android.util.Log;

public class MovingPositionDetector {
	
	private final static String LOG_TAG = "MovingPositionDetector";
	
	private float stepStride = 0.2f;
	
    /**
     * Three independent sets, one per mode; mvParamsOfFinalMode only references one of them, so
     * writes through it change that set.
     */
    public MovingPositionParameters mvParamsOfNormalMode = new MovingPositionParameters();
    public MovingPositionParameters mvParamsOfSlowGlidingMode = new MovingPositionParameters();
    public MovingPositionParameters mvParamsOfStepMode = new MovingPositionParameters();
	
    //当前模式最终使用的参数：normal,SlowGliding 或 Step
    public MovingPositionParameters mvParamsOfFinalMode = mvParamsOfNormalMode;
    
    public StepDetector stepDetector = new StepDetector();
    
    public WaveDetector xWaveDetector = new WaveDetector();
    public WaveDetector yWaveDetector = new WaveDetector();
    public WaveDetector zWaveDetector  = new WaveDetector();
    
    public SlowGlidingModeDetector xSlowGlidingModeDetector = new SlowGlidingModeDetector();
    public SlowGlidingModeDetector ySlowGlidingModeDetector = new SlowGlidingModeDetector();
    public SlowGlidingModeDetector zSlowGlidingModeDetector = new SlowGlidingModeDetector();
    
    private float movingDisplacementInStepMode;
    
    public int mode;   //0: normal 模式
    					//1：SlowGliding 模式
    				   //2：step 模式
    
    private int lastMode;
    
    /**
     * Each slow-gliding detector reads extremes from its own axis's wave detector, so these links
     * must be in place before checkSlowGlidingMode runs.
     */
    public MovingPositionDetector()
    {
    	xSlowGlidingModeDetector.waveDetector = xWaveDetector;
    	ySlowGlidingModeDetector.waveDetector = yWaveDetector;
    	zSlowGlidingModeDetector.waveDetector = zWaveDetector;
    	
    	movingDisplacementInStepMode = 0.0f;
    	
    	mode = 0;
    	lastMode = 0;
    }
    
    public void checkMode(float[] accValues, boolean _isStaticForSpeed, float[] moving, float timestamp)
    {
    	//先做 step 模式检测，再做慢滑动模式检测
    	checkStepMode(accValues);
    	
    	// The slow-gliding detectors update the stage flags that handleMode reads below, so
    	// detection for the sample has to finish before any integration.
    	checkSlowGlidingMode(accValues, _isStaticForSpeed);
    	

    	// The last argument is the axis index, so each call integrates one component, and
    	// timestamp is passed straight in as the interval t.
    	xSlowGlidingModeDetector.handleMode(_isStaticForSpeed, timestamp, mvParamsOfSlowGlidingMode, 0);
    	ySlowGlidingModeDetector.handleMode(_isStaticForSpeed, timestamp, mvParamsOfSlowGlidingMode, 1);
    	zSlowGlidingModeDetector.handleMode(_isStaticForSpeed, timestamp, mvParamsOfSlowGlidingMode, 2);
    	
    	// Stores the caller's array itself rather than a copy; updateAcceleration copies from it
    	// at the end.
    	mvParamsOfStepMode.accValues = accValues;
    	
    	Log.d(LOG_TAG, "checkMode,stepDetector.getStepCount(),0:"+stepDetector.getStepCount());
    
		if (stepDetector.isHaveOneValidStep()) 
        {
    		// Stride times the current run of steps, e.g. 3 steps at 0.2 gives 0.6.
    		movingDisplacementInStepMode = stepStride * stepDetector.getStepCount();
    		// Only the ratio moving[0]/moving[1] matters, so a step adds a unit-length vector:
    		// moving {3, 4} gives theta about 0.6435, xDisp 0.6 and yDisp 0.8; if moving[1] is 0
    		// and moving[0] is positive, theta is pi/2, xDisp 1 and yDisp about 0.
    		double theta = Math.atan(moving[0] / moving[1]);
    		float xDisp = Double.valueOf(Math.sin(theta)).floatValue();
    		float yDisp = Double.valueOf(Math.cos(theta)).floatValue();
    		Log.d(LOG_TAG, "checkMode,theta:"+theta);
    		Log.d(LOG_TAG, "checkMode,xDisp:"+xDisp);
    		Log.d(LOG_TAG, "checkMode,yDisp:"+yDisp);
    		
    		mvParamsOfStepMode.moves[0] = xDisp;
    		mvParamsOfStepMode.moves[1] = yDisp;
    		// Steps do not drive z; it mirrors the slow-gliding z displacement, and the step-mode
    		// speeds are zeroed.
    		mvParamsOfStepMode.moves[2] = mvParamsOfSlowGlidingMode.displacements[2];
    		
    		mvParamsOfStepMode.displacements[0] = mvParamsOfStepMode.displacements[0] + xDisp;
    		mvParamsOfStepMode.displacements[1] = mvParamsOfStepMode.displacements[1] + yDisp;
    		mvParamsOfStepMode.displacements[2] = mvParamsOfSlowGlidingMode.displacements[2];
    		
    		mvParamsOfStepMode.speedValues[0] = 0.0f;
    		mvParamsOfStepMode.speedValues[1] = 0.0f;
    		mvParamsOfStepMode.speedValues[2] = 0.0f;
        }
		else
		{
			// A sample without a step moves nothing on x and y, and the accumulated displacements
			// are left unchanged.
			mvParamsOfStepMode.moves[0] = 0.0f;
    		mvParamsOfStepMode.moves[1] = 0.0f;
    		mvParamsOfStepMode.moves[2] = mvParamsOfSlowGlidingMode.displacements[2];
		}
    	
		Log.d(LOG_TAG, "checkMode,mvParamsOfStepMode.displacements,0:"+mvParamsOfStepMode.displacements[0]
										+", "+mvParamsOfStepMode.displacements[1]+", "+mvParamsOfStepMode.displacements[2]);
    	mvParamsOfStepMode.updateAcceleration();//just record the previous acc
    }
    
    public void checkSlowGlidingMode(float[] accValues, boolean _isStaticForSpeed)
    {
    	mvParamsOfSlowGlidingMode.accValues = accValues;
    	
    	xWaveDetector.doDetecting(accValues[0], 0);
    	yWaveDetector.doDetecting(accValues[1], 1);
    	zWaveDetector.doDetecting(accValues[2], 2);
    	
    	xSlowGlidingModeDetector.doDetecting(_isStaticForSpeed);
    	ySlowGlidingModeDetector.doDetecting(_isStaticForSpeed);
    	zSlowGlidingModeDetector.doDetecting(_isStaticForSpeed);
    }
    
    public void checkStepMode(float[] accValues)
    {
    	stepDetector.doDetecting(accValues);
    }
    
    public void updateNormalModeParams(float[] accValues, float[] lastAccValues, float[] speedValues,
    		float[] lastSpeedValues, float[] moves, float[] displacements)
    {
		// Displacements, moves and both speed arrays are copied element by element, but the two
		// acceleration arrays are taken by reference, so this set then shares them with the
		// caller.
		mvParamsOfNormalMode.displacements[0] = displacements[0];
		mvParamsOfNormalMode.displacements[1] = displacements[1];
		mvParamsOfNormalMode.displacements[2] = displacements[2];
		
		mvParamsOfNormalMode.moves[0] = moves[0];
		mvParamsOfNormalMode.moves[1] = moves[1];
		mvParamsOfNormalMode.moves[2] = moves[2];
		
		mvParamsOfNormalMode.lastSpeedValues[0] = lastSpeedValues[0];
		mvParamsOfNormalMode.lastSpeedValues[1] = lastSpeedValues[1];
		mvParamsOfNormalMode.lastSpeedValues[2] = lastSpeedValues[2];
		
		mvParamsOfNormalMode.speedValues[0] = speedValues[0];
		mvParamsOfNormalMode.speedValues[1] = speedValues[1];
		mvParamsOfNormalMode.speedValues[2] = speedValues[2];
		
		mvParamsOfNormalMode.lastAccValues = lastAccValues;
		mvParamsOfNormalMode.accValues = accValues;
    }
    
    public void updateFinalMovingPositionParameters()
    {
    	// Slow gliding needs all three axes in that mode, then step mode, then normal; e.g. x and
    	// y slow gliding but not z, with step mode on, gives 2.
    	if (xSlowGlidingModeDetector.isInMode && ySlowGlidingModeDetector.isInMode && zSlowGlidingModeDetector.isInMode)
		{
			mode = 1;	
    	}
    	else if (stepDetector.isInStepMode)
    	{
    		mode = 2;
    	}
    	else
    	{
    		mode = 0;
    	}
    	
        //备份和恢复数组
        if (!(lastMode == 0 && mode != 0))
        {
        	if (lastMode == 1 && mode != 1)
        	{
        		mvParamsOfNormalMode.copy(mvParamsOfSlowGlidingMode);
        		if (!stepDetector.isInStepMode)
        			mvParamsOfStepMode.copy(mvParamsOfSlowGlidingMode);
        	}
        	else if (lastMode == 2 && mode != 2)
        	{
        		mvParamsOfNormalMode.copy(mvParamsOfStepMode);
        		mvParamsOfSlowGlidingMode.copy(mvParamsOfStepMode);
        	}
        }
        
        // The output reference changes only when mode differs from lastMode; otherwise it keeps
        // the set it already held.
        if ((!(lastMode == 0) && mode == 0))
        {
        	mvParamsOfFinalMode = mvParamsOfNormalMode;
        }
        else if (!(lastMode == 1) && mode == 1)
        {
        	//handle slowGliding mode
        	mvParamsOfFinalMode = mvParamsOfSlowGlidingMode;
        }
        else if (!(lastMode == 2) && mode == 2)
        {
        	//handle step mode
        	mvParamsOfFinalMode = mvParamsOfStepMode;
        }
        
    }
    
	public float getStepStride() {
		return stepStride;
	}

	public void setStepStride(float stepStride) {
		this.stepStride = stepStride;
	}
}
