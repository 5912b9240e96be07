/*
 * Watches one axis for a three-stage pattern: a change from static to moving, then a first valid
 * extreme from the wave detector, then an extreme of the opposite type. isInMode holds only while
 * all three stages are set, and any static sample, or a repeat of a stage's extreme type, clears
 * every stage. handleMode integrates this axis of a shared parameter set and holds its speed at
 * zero while static or in the mode.
 */
package com.torvilio.vision;

import android.util.Log;

public class SlowGlidingModeDetector {

	private static final String LOG_TAG = "SlowGlidingModeDetector";
	public WaveDetector waveDetector;
	public boolean lastIsNoMovingForSpeed;
	public boolean hadStaticStageOfSlowGliding = false;
	public boolean hadFirMaxStageOfSlowGliding = false;
	public boolean hadSecMaxStageOfSlowGliding = false;
	public int peekOrTroughInFirMaxStage = -1;
	
    public boolean isInMode;
    
    public void doDetecting(boolean _isStaticForSpeed)
    {
    	// Checked before lastIsNoMovingForSpeed is updated, so this stage is set only on the first
    	// moving sample after a static one.
    	if (lastIsNoMovingForSpeed && !_isStaticForSpeed)
			hadStaticStageOfSlowGliding = true;
    	
    	lastIsNoMovingForSpeed = _isStaticForSpeed;
    	
    	if (_isStaticForSpeed)
    	{
    		hadStaticStageOfSlowGliding = false;
    		hadFirMaxStageOfSlowGliding = false;
    		hadSecMaxStageOfSlowGliding = false;
    		peekOrTroughInFirMaxStage = -1;
    	}
    	
    	if (!_isStaticForSpeed && hadStaticStageOfSlowGliding && waveDetector.isHaveValidExtreme())
    	{
    		// The first extreme after the static stage fixes the type the first stage expects; the
    		// second stage then needs 1 minus that type.
    		if (peekOrTroughInFirMaxStage == -1)
    		    peekOrTroughInFirMaxStage = waveDetector.getIsPeekOrTrough();
    		if (waveDetector.getIsPeekOrTrough() == peekOrTroughInFirMaxStage)
    		{
    			// A second extreme of the first type restarts detection; e.g. types 0, 1, 0 enter
    			// the mode on the 1 and clear it on the second 0.
    			if (hadFirMaxStageOfSlowGliding)
    			{
    				hadStaticStageOfSlowGliding = false;
        			hadFirMaxStageOfSlowGliding = false;
        			hadSecMaxStageOfSlowGliding = false;
        			peekOrTroughInFirMaxStage = -1;
    			}
    			else 
    				hadFirMaxStageOfSlowGliding = true;
    		}
    	}
    	
    	if (hadStaticStageOfSlowGliding && hadFirMaxStageOfSlowGliding && waveDetector.isHaveValidExtreme()
    			&& waveDetector.getIsPeekOrTrough() == 1-peekOrTroughInFirMaxStage)
    	{
    		if (hadSecMaxStageOfSlowGliding)
    		{
    			hadStaticStageOfSlowGliding = false;
    			hadFirMaxStageOfSlowGliding = false;
    			hadSecMaxStageOfSlowGliding = false;
    			peekOrTroughInFirMaxStage = -1;
    		}
    		else 
    			hadSecMaxStageOfSlowGliding = true;
    	}
    	
    	isInMode = hadStaticStageOfSlowGliding && hadFirMaxStageOfSlowGliding && hadSecMaxStageOfSlowGliding;
    }

    public void handleMode(boolean _isStaticForSpeed, float timestamp, MovingPositionParameters mvParamsOfMode, int axesIndex)
    {
    	Log.d(LOG_TAG, "handleMode,hadStaticStageOfSlowGliding:"+hadStaticStageOfSlowGliding);
    	Log.d(LOG_TAG, "handleMode,hadPeekStageOfSlowGliding:"+hadFirMaxStageOfSlowGliding);
    	Log.d(LOG_TAG, "handleMode,hadTroughStageOfSlowGliding:"+hadSecMaxStageOfSlowGliding);
    	
    	// Speed integrates only while moving with the pattern incomplete; once all three stages
    	// hold, this axis is treated as static.
    	if (!_isStaticForSpeed && (!hadStaticStageOfSlowGliding || !hadFirMaxStageOfSlowGliding || !hadSecMaxStageOfSlowGliding)) 
    	{
    		mvParamsOfMode.updateVelocityComp(timestamp, false, axesIndex);
        }
        else 
    	{
    		mvParamsOfMode.updateVelocityComp(timestamp, true, axesIndex);
    	}
    	
    	Log.d(LOG_TAG, "checkMode,mvParamsOfMode.speedValues,0:"+mvParamsOfMode.speedValues[0]+", "+mvParamsOfMode.speedValues[1]+", "+mvParamsOfMode.speedValues[2]);
        
    	mvParamsOfMode.updateDisplacementComp(timestamp, axesIndex);

    	Log.d(LOG_TAG, "checkMode,mvParamsOfMode.displacements,0:"
    			+mvParamsOfMode.displacements[0]+", "
				+mvParamsOfMode.displacements[1]+", "
				+mvParamsOfMode.displacements[2]);

    	mvParamsOfMode.updateAccelerationComp(axesIndex);
    }
}
