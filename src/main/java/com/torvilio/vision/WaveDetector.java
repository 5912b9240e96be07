/*
 * Counts steps from a stream of sensor readings by finding peaks and troughs. Each doDetecting
 * call scales the reading, and when its direction of change flips it takes the previous value as
 * an extreme; a large swing that roughly matches the previous swing counts as a step. Callers then
 * read the count, this call's flags, the extreme type and the calls since the last step.
 */
package com.torvilio.vision;

import android.hardware.SensorManager;
import android.util.Log;

public class WaveDetector {
	private static final String TAG = "StepDetector";
	
	/**
	 * Minimum swing, in scaled units, between opposite extremes before an extreme is considered;
	 * replaced by setSensitivity.
	 */
	private float   mLimit = 10;
	private float   mLastValues[] = new float[6]; //TODO 6个还是3个有待验证！！！
	private float   mScale[] = new float[2];
	private float   mYOffset;
	private float   mLastDirections[] = new float[6];
	private float   mLastExtremes[][] = { new float[6], new float[6] };
	private float   mLastDiff[] = new float[6];
	/**
	 * Type of the extreme behind the last counted step, or -1; a large extreme of the other type
	 * cannot count and resets it to -1, so counted steps fall on same-type extremes.
	 */
	private int     mLastMatch = -1;
	private int stepCount;
	private int intervalCountOfStep;
	private boolean haveOneValidStep;
	private boolean haveValidExtreme;
	public int isPeekOrTrough;//波峰还是波谷
	

	/**
	 * Maps readings onto a height of 480: offset 240 and, for index 1, 240 / 60 = 4 per unit, so a
	 * reading of 10 becomes 280.
	 */
	public WaveDetector() {
		int h = 480;
		mYOffset = h * 0.5f;
		mScale[0] = h * 0.5f * (1.0f / (SensorManager.STANDARD_GRAVITY * 2));
		mScale[1] = h * 0.5f * (1.0f / (SensorManager.MAGNETIC_FIELD_EARTH_MAX));
		haveOneValidStep = false;
		haveValidExtreme = false;
		stepCount = 0;
		intervalCountOfStep = 0;
	}

	public void setSensitivity(float sensitivity) {
		mLimit = sensitivity;
	}


	public void doDetecting(float value, int index) {
		Log.d(TAG, "doDetecting,value:" + value + ",index," + index);

		haveOneValidStep = false;
		haveValidExtreme = false;
		synchronized (this) 
		{
			int j = 1;
			if (j == 1) {
				int k = 0;
				final float v = mYOffset + value * mScale[j]; //先获取该数据在该画布的像素坐标点
				Log.d(TAG, "doDetecting,v:" + v + ",index," + index);
				Log.d(TAG, "doDetecting,mLastValues[k]:" + mLastValues[k] + ",index," + index);

				//新的数据与上一次数据的变化方向
				float direction = (v > mLastValues[k] ? 1 : (v < mLastValues[k] ? -1 : 0)); 
				Log.d(TAG, "doDetecting,direction:" + direction + ",index," + index);

				Log.d(TAG, "doDetecting,mLastDirections[k]:" + mLastDirections[k] + ",index," + index);

				//新的数据与上一次数值有变化，且新的方向与上一次的不同
				if (direction == -mLastDirections[k] && direction != 0) 
				{
					// Direction changed
					int extType = (direction > 0 ? 0 : 1); // minumum or
					// maximum?
					Log.d(TAG, "doDetecting,extType:" + extType + ",index," + index);

					// Rising now means the previous value was a minimum (type 0); falling means a
					// maximum (type 1).
					mLastExtremes[extType][k] = mLastValues[k];	//极值
					float diff = Math.abs(mLastExtremes[extType][k] - mLastExtremes[1 - extType][k]);
					Log.d(TAG, "doDetecting,diff:" + diff + ",index," + index);

					//曲线起伏大于设定值
					if (diff > mLimit) 
					{
						//当前起伏大于上一次起伏的2/3
						boolean isAlmostAsLargeAsPrevious = diff > (mLastDiff[k] * 2 / 3);
						//当前极值与上一次极点值的3倍的比较！！！
						boolean isPreviousLargeEnough = mLastDiff[k] > (diff / 3);
						boolean isNotContra = (mLastMatch != 1 - extType);
						// With a previous swing of 30, the new swing must lie strictly between 20
						// and 90 to count.
						if (isAlmostAsLargeAsPrevious && isPreviousLargeEnough && isNotContra) 
						{
							//计算已经走的步数 
							Log.i(TAG, "step,index," + index);
							mLastMatch = extType;
							stepCount++;
							haveOneValidStep = true;
							intervalCountOfStep = 0;
						} else {
							mLastMatch = -1;
						}
						haveValidExtreme = true;
						isPeekOrTrough = extType;//波峰还是波谷
					}
					// Stored even below the limit, so the next test compares against the latest
					// swing.
					mLastDiff[k] = diff;
				}
				
				//更新上一次的变化方向和值
				mLastDirections[k] = direction;
				mLastValues[k] = v;
			}
		}
		// Counts calls since the last step; it is 1 right after a step call.
		intervalCountOfStep++;
		Log.d(TAG, "doDetecting,intervalCountOfStep:" + (intervalCountOfStep));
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
