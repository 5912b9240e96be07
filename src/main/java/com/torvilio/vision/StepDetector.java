/*
 * Finds steps in accelerometer samples by turning each sample into one scaled, averaged value and
 * watching for reversals in its direction. Each reversal marks the previous value as a minimum or
 * maximum. A step counts when the swing between the latest minimum and maximum exceeds mLimit and
 * is close in size to the previous swing. The per-call flags report only the current sample, while
 * stepCount and isInStepMode depend on steps arriving on consecutive calls.
 */
package com.torvilio.vision;

import android.hardware.SensorManager;
import android.util.Log;

public class StepDetector {
	
	private final static String TAG = "StepDetector";
	private static final int THRESHOLD_STEP_MODE = 2;
    private float mLimit = 10;
    private float mLastValues[] = new float[3*2];
    private float mScale[] = new float[2];
    private float mYOffset;
    private float[] mLastDirections = new float[3*2];
    private float[][] mLastExtremes = {new float[3*2], new float[3*2]};
    private float[] mLastDiff = new float[3*2];
    private int mLastMatch = -1;
    private int stepCount;
    private int intervalCountOfStep;
    private int continuousCountOfStep;
    
    private boolean haveOneValidStep;//是否有一个有效peek-trough或trough-peek波
    private boolean haveValidExtreme; //是否有一个极值
    
    public int isPeekOrTrough;
    
    public boolean isInStepMode;

    
    public StepDetector() {
        int h = 480;
        mYOffset = h * 0.5f;
        // With h at 480 the offset is 240, and mScale[1] is -240 divided by
        // MAGNETIC_FIELD_EARTH_MAX, i.e. -4 for that constant's value of 60.
        mScale[0] = - (h * 0.5f * (1.0f / (SensorManager.STANDARD_GRAVITY * 2)));
        mScale[1] = - (h * 0.5f * (1.0f / (SensorManager.MAGNETIC_FIELD_EARTH_MAX)));
        
        haveOneValidStep = false;
        haveValidExtreme = false;
        stepCount = 0;
        intervalCountOfStep = 0;
        continuousCountOfStep = 0;
        isInStepMode = false;
    }

    public void setSensitivity(float sensitivity) {
        mLimit = sensitivity;
    }

	public void doDetecting(float[] accValues) 
    {   
    	
		Log.d(TAG, "doDetecting,values,0:"+accValues[0]+", "+accValues[1]+", "+accValues[2]);
		
		// Cleared on each call, so the getters report only what this sample produced.
		haveOneValidStep = false;
		haveValidExtreme = false;
			
		synchronized (this) 
        {
                    // j is fixed at 1, so mScale[1] is always the factor, and k at 0 means only
                    // the first slot of each array is used.
                    int j = (1);
                    if (j == 1) 
                    {
                            float vSum = 0;
                            for (int i=0 ; i<3 ; i++) 
                            {
                            	final float v = mYOffset + accValues[i] * mScale[j];
                                vSum += v;
                            }
                            int k = 0;
                            // E.g. accelerations 0, 0 and 9 with scale -4 give v = 240 - 4 * 3 =
                            // 228; a swing of mLimit 10 in v equals a swing of 2.5 in the mean
                            // acceleration.
                            float v = vSum / 3;
                            
                            Log.d(TAG, "doDetecting,v:"+v);
                            Log.d(TAG, "doDetecting,mLastValues[k]:"+mLastValues[k]);
                            
                            float direction = (v > mLastValues[k] ? 1 : (v < mLastValues[k] ? -1 : 0));
                            
                            Log.d(TAG, "doDetecting,direction:"+direction);
                            Log.d(TAG, "doDetecting,mLastDirections[k]:"+mLastDirections[k]);
                            
                            // A reversal needs a non-zero direction opposite the last one; a flat
                            // sample stores 0, so the next change after it is not a reversal.
                            if (direction == - mLastDirections[k] && direction != 0) 
                            {
                                // Direction changed
                                int extType = (direction > 0 ? 0 : 1); // minimum or maximum?
                                
                                Log.d(TAG, "doDetecting,extType:"+extType);
                                
                                mLastExtremes[extType][k] = mLastValues[k];
                                float diff = Math.abs(mLastExtremes[extType][k] - mLastExtremes[1 - extType][k]);
                                
                                Log.d(TAG, "doDetecting,diff:"+diff);
                                
                                if (diff > mLimit) 
                                {
                                	
                                    // E.g. previous swing 30 and new swing 25: 25 > 20 and 30 >
                                    // 8.3, so both tests pass; a new swing of 15 fails the first.
                                    // At the first reversal mLastDiff is still 0, so no step is
                                    // counted.
                                    boolean isAlmostAsLargeAsPrevious = diff > (mLastDiff[k]*2/3);
                                    boolean isPreviousLargeEnough = mLastDiff[k] > (diff/3);
                                    boolean isNotContra = (mLastMatch != 1 - extType);
                                    
                                    //上面3个条件判定通过是判定一山峰或山谷的标准，如果连续两个山峰或连续两个山谷就是不正常的
                                    if (isAlmostAsLargeAsPrevious && isPreviousLargeEnough && isNotContra) 
                                    {
                                            Log.i(TAG, "step");
                                            mLastMatch = extType;
                                            stepCount++;
                                    		haveOneValidStep = true;
                                    		intervalCountOfStep = 0;
                                    } 
                                    else 
                                    {
                                        mLastMatch = -1;
                                    }
                                }
                                
                                // The extreme type and swing are recorded on every reversal, even
                                // when the swing is not above mLimit.
                                haveValidExtreme = true;
                                isPeekOrTrough = extType;
                                mLastDiff[k] = diff;
                            }
                            mLastDirections[k] = direction;
                            mLastValues[k] = v;
                 
                    }
        }
		
		// Reset to 0 inside a step call and then incremented, so it reads 1 right after a step.
		intervalCountOfStep++;
		Log.d(TAG, "doDetecting,intervalCountOfStep:"+intervalCountOfStep);
		
		if (haveOneValidStep)
		{
			continuousCountOfStep++;
		}
		else 
		{
			// Any call without a step clears the run and stepCount; e.g. steps on two consecutive
			// calls give step mode, and the next call without a step drops both counts to 0.
			continuousCountOfStep = 0;
			stepCount = 0;
		}
		
		if (continuousCountOfStep >= THRESHOLD_STEP_MODE)
			isInStepMode = true;
		else
			isInStepMode = false;
    }

	public int getStepCount() {
		return stepCount;
	}

	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}
	
	public int getIntervalCountOfStep() {
		return intervalCountOfStep;
	}

	public boolean isHaveOneValidStep() {
		return haveOneValidStep;
	}

	public boolean isHaveValidExtreme() {
		return haveValidExtreme;
	}

	public int getIsPeekOrTrough() {
		return isPeekOrTrough;
	}

}
