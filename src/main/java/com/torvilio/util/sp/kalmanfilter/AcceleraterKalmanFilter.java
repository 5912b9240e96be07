package com.torvilio.util.sp.kalmanfilter;

/**
 * A Kalman filter for a three-axis sensor, one independent constant-state filter per axis:
 * the state is the true value, the process noise Q lets it drift, and each measurement in inY
 * has noise R. Set inY, call doKalmanFilter(), then read the estimate from Getx().
 */
public class AcceleraterKalmanFilter {
	private static final int DIMENSION = 3;
	/** Process noise variance: how far the true value may move between two samples. */
	private static final double Q = 0.001;
	/** Measurement noise variance of one sensor sample. */
	private static final double R = 0.1;

	/** The latest measurement, one value per axis. */
	public float[] inY = new float[DIMENSION];
	private final double[] x = new double[DIMENSION];
	private final double[] p = new double[DIMENSION];
	private boolean hasEstimate;

	/** Starts the recursion again: the next measurement becomes the first estimate. */
	public void initInputOfRecursionInKalmanFilter() {
		for (int i = 0; i < DIMENSION; i++) {
			x[i] = 0;
			p[i] = 1;
		}
		hasEstimate = false;
	}

	public void doKalmanFilter() {
		for (int i = 0; i < DIMENSION; i++) {
			if (!hasEstimate) {
				x[i] = inY[i];
				p[i] = R;
				continue;
			}
			// Predict: the state stays, its uncertainty grows by Q.
			double pPredicted = p[i] + Q;
			// Update: blend in the measurement by the Kalman gain.
			double k = pPredicted / (pPredicted + R);
			x[i] = x[i] + k * (inY[i] - x[i]);
			p[i] = (1 - k) * pPredicted;
		}
		hasEstimate = true;
	}

	public StateVector Getx() {
		return new StateVector(x.clone());
	}

	/** The filtered values, one per axis. */
	public static class StateVector {
		private final double[] values;

		StateVector(double[] values) {
			this.values = values;
		}

		public double value(int i) {
			return values[i];
		}
	}
}
