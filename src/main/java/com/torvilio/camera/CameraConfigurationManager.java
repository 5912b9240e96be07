package com.torvilio.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;

import com.torvilio.util.CamParaUtil;

import java.util.List;

/**
 * Reads the screen size, picks the preview size that matches the screen's shape, and applies it
 * to the camera with the portrait display orientation (90 degrees) that the app uses.
 */
final class CameraConfigurationManager {
	private static final String TAG = "CameraConfigurationManager";
	// Preview frames narrower than this are too coarse to read a code from.
	private static final int MIN_PREVIEW_WIDTH = 640;

	private final Context context;
	private Point screenResolution;
	private Point cameraResolution;

	CameraConfigurationManager(Context context) {
		this.context = context;
	}

	/**
	 * Camera sizes are landscape (width is the long side); the screen is portrait, so the ratio
	 * compared is screen height / width.
	 */
	void initFromCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenResolution = new Point(dm.widthPixels, dm.heightPixels);
		Log.d(TAG, "Screen resolution: " + screenResolution);
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		Camera.Size size;
		if (sizes != null && sizes.size() > 0) {
			float rate = (float) Math.max(dm.widthPixels, dm.heightPixels) / (float) Math.min(dm.widthPixels, dm.heightPixels);
			size = CamParaUtil.getInstance().getPropPreviewSize(sizes, rate, MIN_PREVIEW_WIDTH);
		} else {
			size = parameters.getPreviewSize();
		}
		cameraResolution = new Point(size.width, size.height);
		Log.d(TAG, "Camera resolution: " + cameraResolution);
	}

	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		if (cameraResolution != null) {
			parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		try {
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
			Log.w(TAG, "setParameters failed: " + e.getMessage());
		}
		// The screen is portrait and the camera sensor landscape.
		camera.setDisplayOrientation(90);
	}

	Point getScreenResolution() {
		return screenResolution;
	}

	Point getCameraResolution() {
		return cameraResolution;
	}
}
