package com.torvilio.util.sp;

/**
 * Simple moving average over a window of the last windowSize values. pushValue appends while the
 * window fills; pushFollowingValue slides it, dropping the oldest value.
 */
public class MovingAverage {
	private final float[] window;
	private int start;
	private int count;
	private float sum;

	public MovingAverage(int windowSize) {
		window = new float[windowSize];
	}

	public int getCount() {
		return count;
	}

	public void pushValue(float value) {
		if (count >= window.length) {
			pushFollowingValue(value);
			return;
		}
		window[(start + count) % window.length] = value;
		count++;
		sum += value;
	}

	public void pushFollowingValue(float value) {
		if (count > 0) {
			sum -= window[start];
			start = (start + 1) % window.length;
			count--;
		}
		pushValue(value);
	}

	/** The mean of the values in the window, 0 when it is empty. */
	public float getValue() {
		return count == 0 ? 0 : sum / count;
	}
}
