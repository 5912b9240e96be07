/*
 * Follows one acceleration axis sample by sample to find repeating peak and trough swings, decide
 * whether the motion is cyclic, and integrate a correcting displacement across each swing. Per
 * sample, detectMovingMode smooths the acceleration, marks peaks and troughs and times cycles.
 * handleZeroBackCompensationInStepz reads that mark to restart and accumulate
 * compensationSpeedValue and compensationMoveValue. getZeroBackCompensationInStepz then publishes
 * them to the final fields once the smoothed value crosses zero. Nothing accumulates until
 * beginCompensation or restartCompensation sets the begin flag, and handleZeroBackCompensation
 * with getZeroBackCompensation form a separate pair that triggers on speed sign changes instead.
 */
package com.torvilio.util.sp;

import android.util.Log;

public class ZeroBackFalseMoveCompensationOfACCSensor  {

	static final String LOG_TAG ="ZeroBackFalseMoveCompensationOfACCSensor";
	/**
	 * Consecutive in-range cycle lengths that detectMovingMode needs before it reports movingMode
	 * 1.
	 */
	static final int CYCLE_COUNT_THRESHOLD_OF_CYCLE_DETECTOR = 2;
	/**
	 * Capacity of the peak, trough and cycle-length averages; each is filled with pushValue until
	 * getCount reaches it, and with pushFollowingValue afterwards.
	 */
	static final int MOV_AVG_COUNT_OF_CYCLE_DETECTOR = 2;
	static final int CYCLE_LENGTH_DIFF_RANGE_OF_CYCLE_DETECTOR = 3;
	static final int STEP_SMA_COUNT = 100;
	/**
	 * Handler calls tolerated while a trigger stays set: timeout is 1 on the triggering call, so
	 * the fourth consecutive triggered call (timeout 4) restarts instead of integrating.
	 */
	static final int VALID_TRIGGER_TIME_OUT = 3;

	/**
	 * 1 on the sample where a positive peak is found, -1 at a negative trough, otherwise 0;
	 * rewritten on each detector call and read by checkValidTriggerInStepz.
	 */
	private int accValueWavePosType;
	public int movingMode = 0;

	private MovingAverage SMAOfAccAmplitude;
	private MovingAverage SMAOfSpeedAmplitude;
	private MovingAverage SMAOfPeakOfCycleDetector = new MovingAverage(MOV_AVG_COUNT_OF_CYCLE_DETECTOR);
	private MovingAverage SMAOfTroughOfCycleDetector = new MovingAverage(MOV_AVG_COUNT_OF_CYCLE_DETECTOR);
	private MovingAverage SMAOfCLengthOfCycleDetector = new MovingAverage(MOV_AVG_COUNT_OF_CYCLE_DETECTOR);

	private boolean beginCompensation = false;
	private boolean hadValidTrigger = false;
	private boolean hadValidCompensation = false;

	public float compensationSpeedValue = 0;
	public float compensationMoveValue = 0;
	
	public float finalCompensationSpeed = 0;
	public float finalCompensationMove = 0;
	

	private boolean isStepForwardOrBackward = true;
	/**
	 * True when averaged peaks are at least as large as the averaged trough magnitude; it picks
	 * which mark starts a trigger and which zero crossing completes it.
	 */
	private boolean zeroBackFalseMoveDirection = true;
	private boolean isCompletedOfZeroBack = false;

	private boolean hadOneValidAccCycle = false;

	public int cycleLength;
	private int cycleLengthCount;
	public int axisIndex;
	public int continuousCycleCount;
	private int timeout;

	private float sumAccValue;
	private float sumSpeedValue;

	/**
	 * Smoothed acceleration from the latest detector call, together with its predecessor; the
	 * Stepz getter runs its zero-crossing test on this pair.
	 */
	private float filterredValue;
	private float lastFilterredValue;
	private float lastCompSpeed;
	private float preLastCompSpeed;

	private boolean isReverseOfLastValue;

	private float meanAccValue = 0;
	private float meanSpeedValue = 0;
	/**
	 * Slope sign of the smoothed value: 1 rising, -1 falling, 0 flat.
	 */
	private int direction;

	public float maxFAccValue = 0;
	public float minFAccValue = 0;
	public float maxSpeedValue = 0;
	public float minSpeedValue = 0;

	/**
	 * Cycle timer switch: it is toggled off at a peak that follows a trough, and the same call
	 * stores cycleLengthCount as cycleLength and switches it back on.
	 */
	private boolean enableCountForCycleLength = false;

	private boolean hadValidPeak = false;
	private boolean hadValidTrough = false;
	private float validPeakAccValue = 0;
	private float validTroughAccValue = 0;
	private float validPeakSpeedValue = 0;
	private float validTroughSpeedValue = 0;

	public ZeroBackFalseMoveCompensationOfACCSensor(){
	}
	
	public void beginCompensation() {
		beginCompensation = true;
	}

	/**
	 * Trapezoid-integrates the negated speed into compensationMoveValue while a trigger is set. On
	 * the triggering call lastSpeed lies on the other side of zero and is replaced by 0: speed
	 * 0.2, lastSpeed -0.1 and interval 0.01 give move = -(0.2+0)/2*0.01 = -0.001.
	 */
	public void handleZeroBackCompensation(float speed, float lastSpeed, float intervalInSec) {
		if (beginCompensation) {
			checkValidTrigger(speed, lastSpeed);
			if (!hadValidTrigger) {
				timeout = 0;
			} else {
				timeout++;
			}

			if (timeout > VALID_TRIGGER_TIME_OUT) {
				Log.d(LOG_TAG, "handleZeroBackCompensation,time out");
				restartCompensation();
			} else if (hadValidTrigger) {

				float speedIteration = 0;
				if (isReverseOfLastValue) {
					speedIteration = 0;
				} else {
					speedIteration = lastSpeed;
				}

				compensationMoveValue = compensationMoveValue + -1 * ((speed + speedIteration) / 2) * intervalInSec;
				Log.d(LOG_TAG, "handleZeroBackCompensation,compensationMoveValue:" + compensationMoveValue);
			}
		}
	}

	public void checkValidTrigger(float speed, float lastSpeed) {

		// A sign change counts even from an exact zero (lastSpeed 0, speed 0.1), and each trigger
		// restarts the move integral at 0. hadValidTrigger is cleared only by
		// getZeroBackCompensation or clear.
		if ((speed > 0 && lastSpeed <= 0) || ((speed < 0 && lastSpeed >= 0))) {
			hadValidTrigger = true;
			compensationMoveValue = 0;
			isReverseOfLastValue = true;
		} else {
			isReverseOfLastValue = false;
		}

	}

	/**
	 * Publishes the integral only when compensation has begun, a trigger is pending and zv is
	 * true; success consumes the trigger, while any other call zeroes the final fields and returns
	 * 0.
	 */
	public float getZeroBackCompensation(boolean zv) {
		Log.d(LOG_TAG, "getZeroBackCompensation,beginCompensation:" + beginCompensation);
		Log.d(LOG_TAG, "getZeroBackCompensation,hadValidTrigger:" + hadValidTrigger);
		Log.d(LOG_TAG, "getZeroBackCompensation,isNotMoving:" + zv);
		if (beginCompensation && hadValidTrigger && zv) {
			Log.d(LOG_TAG, "getZeroBackCompensation,had ZeroBackCompensation");
			hadValidCompensation = true;
			hadValidTrigger = false;
			Log.d(LOG_TAG, "getZeroBackCompensation,compensationMoveValue:" + compensationMoveValue);
			finalCompensationSpeed = compensationSpeedValue;
			finalCompensationMove = compensationMoveValue;
			return compensationMoveValue;
		} else {
			Log.d(LOG_TAG, "getZeroBackCompensation,compensationMoveValue,zero");
			hadValidCompensation = false;
			finalCompensationSpeed = 0;
			finalCompensationMove = 0;
			return 0;
		}
	}

	/**
	 * Triggers on the mark set by the latest detector call: a peak when the direction flag is
	 * true, a trough otherwise. Each matching extreme resets both integrals, so accumulation
	 * always starts from the newest one.
	 */
	public void checkValidTriggerInStepz(float speed, float lastSpeed) {

		if (zeroBackFalseMoveDirection) {
			if (accValueWavePosType == 1) {
				hadValidTrigger = true;
				compensationSpeedValue = 0;
				compensationMoveValue = 0;
				isReverseOfLastValue = true;
			} else {
				isReverseOfLastValue = false;
			}
		} else {
			if (accValueWavePosType == -1) {
				hadValidTrigger = true;
				compensationSpeedValue = 0;
				compensationMoveValue = 0;
				isReverseOfLastValue = true;
			} else {
				isReverseOfLastValue = false;
			}
		}

	}

	public void checkValidZeroCrossingOfAccInStepz(float AccValue, float lastAccValue) {

		// Latches completion when the smoothed value crosses zero downward (after a peak) or
		// upward (after a trough); the flag stays set until a publish or clear, even without a
		// trigger.
		if (zeroBackFalseMoveDirection) {
			if (AccValue < 0 && lastAccValue >= 0) {
				isCompletedOfZeroBack = true;
			}
		} else {
			if (AccValue > 0 && lastAccValue <= 0) {
				isCompletedOfZeroBack = true;
			}
		}
	}

	/**
	 * Integrates twice, one sample behind: lastCompSpeed is the negated acceleration step computed
	 * at the end of the previous call, and it is added to compensationSpeedValue before the speed
	 * trapezoid updates the move.
	 */
	public void handleZeroBackCompensationInStepz(float speed, float lastSpeed, float accValue,float lastAccValue, float intervalInSec) {
		if (beginCompensation) {

			Log.d(LOG_TAG, "handleZeroBackCompensationInStepz,hadOneValidAccCycle:" + hadOneValidAccCycle);
			Log.d(LOG_TAG, "handleZeroBackCompensationInStepz,cycleLength:" + cycleLength);
			Log.d(LOG_TAG, "handleZeroBackCompensationInStepz,sumAccValue:" + sumAccValue);
			Log.d(LOG_TAG, "handleZeroBackCompensationInStepz,sumSpeedValue:" + sumSpeedValue);
			if (speed > maxSpeedValue) {
				maxSpeedValue = speed;
			}
			if (speed < minSpeedValue) {
				minSpeedValue = speed;
			}

			// hadOneValidAccCycle is set by the detector, so the sums and extrema are cleared on
			// the first handler call after a completed cycle, discarding the speed extrema just
			// updated above.
			if (hadOneValidAccCycle) {
				sumAccValue = 0;
				sumSpeedValue = 0;
				hadOneValidAccCycle = false;

				maxFAccValue = 0;
				minFAccValue = 0;
				maxSpeedValue = 0;
				minSpeedValue = 0;
			}

			checkValidTriggerInStepz(speed, lastSpeed);
			Log.d(LOG_TAG, "handleZeroBackCompensationInStepz,hadValidTrigger:" + hadValidTrigger);
			if (!hadValidTrigger) {
				timeout = 0;
			} else {
				timeout++;
			}

			if (timeout > VALID_TRIGGER_TIME_OUT) {
				Log.d(LOG_TAG, "handleZeroBackCompensationInStepz,time out");
				restartCompensation();
			} else {
				// Trace with compensationSpeedValue 0, lastCompSpeed -0.01 and interval 0.02:
				// speedIteration is 0, speed becomes -0.01, and move grows by (-0.01+0)/2*0.02 =
				// -0.0001.
				float speedIteration = 0;
				if (hadValidTrigger) {
					speedIteration = compensationSpeedValue;
					compensationSpeedValue = compensationSpeedValue + lastCompSpeed;
					compensationMoveValue = compensationMoveValue + ((compensationSpeedValue + speedIteration) / 2)
							* intervalInSec;

					Log.d(LOG_TAG, "handleZeroBackCompensationInStepz,speed:" + speed);
					Log.d(LOG_TAG, "handleZeroBackCompensationInStepz,lastSpeed:" + lastSpeed);
					Log.d(LOG_TAG, "handleZeroBackCompensationInStepz,compensationMoveValue:" + compensationMoveValue);
				}
				preLastCompSpeed = lastCompSpeed;

				float lastAccValueTrickForRectFilter = 0;
				// On a sign change the current sample is treated as 0, so the step covers only the
				// side of lastAccValue: lastAcc 0.4, acc -0.2 and interval 0.02 give
				// -(0+0.4)/2*0.02 = -0.004; without a crossing, acc 0.6 gives -(0.6+0.4)/2*0.02 =
				// -0.01.
				if ((accValue < 0 && lastAccValue >= 0)|| ((accValue > 0 && lastAccValue <= 0))) {
					lastAccValueTrickForRectFilter = 0;
				} else {
					lastAccValueTrickForRectFilter = accValue;
				}
				lastCompSpeed = -1 * ((lastAccValueTrickForRectFilter + lastAccValue) / 2) * intervalInSec;
			}

		}

	}

	/**
	 * Publishes the Stepz integrals once compensation has begun, a trigger is pending and the zero
	 * crossing was seen; the crossing test reads the smoothed pair stored by the detector. Success
	 * clears the trigger and the completion flag.
	 */
	public void getZeroBackCompensationInStepz(float accValue, float lastAccValue) {
		Log.d(LOG_TAG, "getZeroBackCompensationInStepz,beginCompensation:" + beginCompensation);
		Log.d(LOG_TAG, "getZeroBackCompensationInStepz,hadValidTrigger:" + hadValidTrigger);

		checkValidZeroCrossingOfAccInStepz(filterredValue, lastFilterredValue);

		Log.d(LOG_TAG, "getZeroBackCompensationInStepz,isCompletedOfZeroBack:" + isCompletedOfZeroBack);
		if (beginCompensation && hadValidTrigger && isCompletedOfZeroBack) {
			Log.d(LOG_TAG, "getZeroBackCompensationInStepz,had ZeroBackCompensation");
			hadValidCompensation = true;
			hadValidTrigger = false;
			isCompletedOfZeroBack = false;
			Log.d(LOG_TAG, "getZeroBackCompensationInStepz,compensationMoveValue:" + compensationMoveValue);
			finalCompensationSpeed = compensationSpeedValue;
			finalCompensationMove = compensationMoveValue;
		} else {
			Log.d(LOG_TAG, "getZeroBackCompensationInStepz,compensationMoveValue,zero");
			hadValidCompensation = false;
			finalCompensationSpeed = 0;
			finalCompensationMove = 0;
		}
	}

	/**
	 * Peak and trough tracker with the same turning-point rules as detectMovingMode, but it judges
	 * the sign on the current smoothed value and feeds no averages or mode output.
	 */
	private void checkCycleOfStep(float accValue, float lastAccValue) {

		lastFilterredValue = filterredValue;
		int lastDir = direction;
		// lowPass blends the two raw samples, not the previous output: lastAcc 1.0 and acc 0.0
		// give 0.7.
		filterredValue = SignalProcess.lowPass(lastAccValue, accValue, 0.3f);

		if (filterredValue > maxFAccValue) {
			maxFAccValue = filterredValue;
		}
		if (filterredValue < minFAccValue) {
			minFAccValue = filterredValue;
		}
		accValueWavePosType = 0;

		if (filterredValue > lastFilterredValue) {
			direction = 1;
		} else if (filterredValue < lastFilterredValue) {
			direction = -1;
		} else {
			direction = 0;
		}

		if (lastDir != direction) {

			// A peak is a turn from rising to falling or flat, or from flat to falling; every
			// other change of direction is handled as a possible trough below.
			if ((lastDir == 1 && (direction == -1 || direction == 0)) || (lastDir == 0 && direction == -1)) {

				if (filterredValue > 0) {

					if (hadValidTrough) {

						enableCountForCycleLength = !enableCountForCycleLength;

						hadOneValidAccCycle = true;
						hadValidTrough = false;
					}
					hadValidPeak = true;
					accValueWavePosType = 1;

				}
			} else {

				if (filterredValue < 0) {
					hadValidTrough = true;
					accValueWavePosType = -1;
				}
			}
		}

		// Cycle length counts the samples between successive peak-after-trough events, excluding
		// the event sample: events ten samples apart give 9.
		if (enableCountForCycleLength) {
			cycleLengthCount++;

		} else {
			cycleLength = cycleLengthCount;
			cycleLengthCount = 0;
			enableCountForCycleLength = true;

		}
	}

	/**
	 * Uses the same turning-point logic, but the sign test uses lastFilterredValue, the sample
	 * where the slope turned, and each accepted peak or trough is fed into its average. After two
	 * consecutive cycles of valid length it sets movingMode to 1 and picks the compensation
	 * direction.
	 */
	public int detectMovingMode(float accValue, float lastAccValue) {

		lastFilterredValue = filterredValue;
		int lastDir = direction;
		filterredValue = SignalProcess.lowPass(lastAccValue, accValue, 0.3f);

		if (filterredValue > maxFAccValue) {
			maxFAccValue = filterredValue;
		}
		if (filterredValue < minFAccValue) {
			minFAccValue = filterredValue;
		}
		accValueWavePosType = 0;

		if (filterredValue > lastFilterredValue) {
			direction = 1;
		} else if (filterredValue < lastFilterredValue) {
			direction = -1;
		} else {
			direction = 0;
		}

		boolean isValidOfamplitude = false;
		boolean isValidCycleLength = false;
		if (lastDir != direction) {

			if ((lastDir == 1 && (direction == -1 || direction == 0)) || (lastDir == 0 && direction == -1)) {

				if (lastFilterredValue > 0) {
					isValidOfamplitude = true;

					if (SMAOfPeakOfCycleDetector.getCount() >= MOV_AVG_COUNT_OF_CYCLE_DETECTOR) {
						SMAOfPeakOfCycleDetector.pushFollowingValue(lastFilterredValue);
					} else {
						SMAOfPeakOfCycleDetector.pushValue(lastFilterredValue);
					}
				}

				if (isValidOfamplitude) {

					if (hadValidTrough) {

						enableCountForCycleLength = !enableCountForCycleLength;

						hadOneValidAccCycle = true;
						hadValidTrough = false;
					}
					hadValidPeak = true;
					accValueWavePosType = 1;

				}
			} else {

				if (lastFilterredValue < 0) {
					isValidOfamplitude = true;

					if (SMAOfTroughOfCycleDetector.getCount() >= MOV_AVG_COUNT_OF_CYCLE_DETECTOR) {
						SMAOfTroughOfCycleDetector.pushFollowingValue(lastFilterredValue);
					} else {
						SMAOfTroughOfCycleDetector.pushValue(lastFilterredValue);
					}
				}

				if (isValidOfamplitude) {

					hadValidTrough = true;
					accValueWavePosType = -1;
				}
			}
		}

		Log.d(LOG_TAG, "detectMovingMode,accValueWavePosType:" + accValueWavePosType);
		Log.d(LOG_TAG, "detectMovingMode,hadOneValidAccCycle:" + hadOneValidAccCycle);

		if (enableCountForCycleLength) {
			cycleLengthCount++;
			// A cycle running past twice the average length breaks the streak before it even ends:
			// with average 20, the 41st counted sample resets continuousCycleCount.
			if (cycleLengthCount > (SMAOfCLengthOfCycleDetector.getValue() * 2)) {

				continuousCycleCount = 0;
			}
		} else {
			cycleLength = cycleLengthCount;
			cycleLengthCount = 0;
			enableCountForCycleLength = true;

			if (SMAOfCLengthOfCycleDetector.getCount() >= MOV_AVG_COUNT_OF_CYCLE_DETECTOR) {

				// With the average as both centre and range, any length from 0 to twice the
				// average passes, so average 20 accepts 0 to 40. Lengths stored while getCount is
				// below 2 only fill the average and reset the streak.
				if (SignalProcess.isInSymRange(cycleLength, SMAOfCLengthOfCycleDetector.getValue(),SMAOfCLengthOfCycleDetector.getValue())) {
					isValidCycleLength = true;
				}

				SMAOfCLengthOfCycleDetector.pushFollowingValue(cycleLength);
			} else {
				SMAOfCLengthOfCycleDetector.pushValue(cycleLength);
			}

			if (isValidCycleLength) {
				continuousCycleCount++;
			} else {
				continuousCycleCount = 0;
			}

			Log.d(LOG_TAG, "detectMovingMode,SMAOfCLengthOfCycleDetector.getValue():" + SMAOfCLengthOfCycleDetector.getValue());
			Log.d(LOG_TAG, "detectMovingMode,isValidCycleLength:" + isValidCycleLength);
			Log.d(LOG_TAG, "detectMovingMode,continuousCycleCount:" + continuousCycleCount);
		}

		Log.d(LOG_TAG, "detectMovingMode,cycleLengthCount:" + cycleLengthCount);
		Log.d(LOG_TAG, "detectMovingMode,cycleLength:" + cycleLength);

		if (continuousCycleCount >= CYCLE_COUNT_THRESHOLD_OF_CYCLE_DETECTOR) {
			movingMode = 1;
			// Compares the magnitudes of the averaged peaks (positive) and troughs (negative).
			if (SMAOfPeakOfCycleDetector.getValue() >= Math.abs(SMAOfTroughOfCycleDetector.getValue())) {

				zeroBackFalseMoveDirection = true;
			} else {

				zeroBackFalseMoveDirection = false;
			}
				 
		} else {

			movingMode = 0;
		}
		Log.d(LOG_TAG, "detectMovingMode,movingMode:" + movingMode);
		return movingMode;
	}

	public void determineStepForwardOrBackward() {
		// Only axis index 2 copies the direction flag; other axes keep the previous
		// forward/backward value.
		switch (axisIndex) {
		case 2:
			if (zeroBackFalseMoveDirection) {
				isStepForwardOrBackward = true;
			} else {
				isStepForwardOrBackward = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Re-arms accumulation and zeroes the extrema only; the trigger, timeout and both integrals
	 * keep their values.
	 */
	public void restartCompensation() {
		beginCompensation = true;

		maxFAccValue = 0;
		minFAccValue = 0;
		maxSpeedValue = 0;
		minSpeedValue = 0;
	}

	public void closeCompensation() {
		beginCompensation = false;
	}

	/**
	 * Resets the compensation state and the cycle streak, but keeps the averages, smoothed values,
	 * direction, timeout and cycle counters.
	 */
	public void clear() {
		beginCompensation = false;
		hadValidTrigger = false;
		hadValidCompensation = false;
		isCompletedOfZeroBack = false;
		compensationSpeedValue = 0;
		compensationMoveValue = 0;

		finalCompensationSpeed = 0;
		finalCompensationMove = 0;

		continuousCycleCount = 0;
		cycleLength = 0;

		maxFAccValue = 0;
		minFAccValue = 0;
		maxSpeedValue = 0;
		minSpeedValue = 0;
	}

	public boolean getHadValidCompensation() {
		return hadValidCompensation;
	}

	public float getFilterredValue() {
		return filterredValue;
	}

	public boolean isHadValidTrigger() {
		return hadValidTrigger;
	}

	public float getCompensationValue() {
		return compensationMoveValue;
	}

	public boolean isStepForwardOrBackward() {
		return isStepForwardOrBackward;
	}

	public void setStepForwardOrBackward(boolean stepForwardOrBackward) {
		this.isStepForwardOrBackward = stepForwardOrBackward;
	}

	public boolean isZeroBackFalseMoveDirection() {
		return zeroBackFalseMoveDirection;
	}

	public void setZeroBackFalseMoveDirection(boolean zeroBackFalseMoveDirection) {
		this.zeroBackFalseMoveDirection = zeroBackFalseMoveDirection;
	}
}
