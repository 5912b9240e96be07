package com.torvilio.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * The scanner's camera: opens it on a preview surface, hands single preview frames and autofocus
 * results to a Handler, and knows the square on screen where codes are read.
 */
public final class CameraManager {
	private static final String TAG = "CameraManager";
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private static CameraManager cameraManager;

	private final CameraConfigurationManager configManager;
	private Camera camera;
	private Rect framingRect;
	private boolean initialized;
	private boolean previewing;
	private final OneShotCallback previewCallback = new OneShotCallback();
	private final OneShotCallback autoFocusCallback = new OneShotCallback();

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.configManager = new CameraConfigurationManager(context);
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No camera");
			}
			camera.setPreviewDisplay(holder);
			if (!initialized) {
				initialized = true;
				configManager.initFromCameraParameters(camera);
			}
			configManager.setDesiredCameraParameters(camera);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewCallback.setHandler(null, 0);
			autoFocusCallback.setHandler(null, 0);
			previewing = false;
		}
	}

	/**
	 * The next preview frame goes to handler as message what, with arg1 and arg2 the frame's width
	 * and height and obj its NV21 bytes.
	 */
	public void requestPreviewFrame(Handler handler, int what) {
		if (camera != null && previewing) {
			previewCallback.setHandler(handler, what);
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * Focuses once; the result reaches handler as message what some time after focusing ends, so
	 * the caller can focus again.
	 */
	public void requestAutoFocus(Handler handler, int what) {
		if (camera != null && previewing) {
			autoFocusCallback.setHandler(handler, what);
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				Log.w(TAG, "autoFocus failed: " + e.getMessage());
			}
		}
	}

	/**
	 * The centred square on screen, five eighths of the shorter side, inside which codes are read;
	 * null until the camera has been opened.
	 */
	public Rect getFramingRect() {
		Point screen = configManager.getScreenResolution();
		if (framingRect == null && screen != null) {
			int side = Math.min(screen.x, screen.y) * 5 / 8;
			int left = (screen.x - side) / 2;
			int top = (screen.y - side) / 2;
			framingRect = new Rect(left, top, left + side, top + side);
		}
		return framingRect;
	}

	/**
	 * The framing square in the coordinates of a width x height preview frame. The frame is landscape
	 * and shown turned 90 degrees clockwise on a portrait screen, so frame x runs down the screen
	 * and frame y runs from the screen's right edge to its left.
	 */
	private Rect getFramingRectInPreview(int width, int height) {
		Rect rect = getFramingRect();
		Point screen = configManager.getScreenResolution();
		if (rect == null) {
			return null;
		}
		if (screen.y > screen.x && width > height) {
			return new Rect(rect.top * width / screen.y, height - rect.right * height / screen.x,
					rect.bottom * width / screen.y, height - rect.left * height / screen.x);
		}
		return new Rect(rect.left * width / screen.x, rect.top * height / screen.y,
				rect.right * width / screen.x, rect.bottom * height / screen.y);
	}

	/**
	 * The luminance of the part of the frame under the framing square, or of the whole frame when
	 * the square is not known.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview(width, height);
		if (rect == null || rect.left < 0 || rect.top < 0 || rect.right > width || rect.bottom > height
				|| rect.width() <= 0 || rect.height() <= 0) {
			rect = new Rect(0, 0, width, height);
		}
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
	}

	/** Hands the next preview frame or autofocus result, once, to the handler set last. */
	final class OneShotCallback implements Camera.PreviewCallback, Camera.AutoFocusCallback {
		private Handler handler;
		private int what;

		void setHandler(Handler handler, int what) {
			this.handler = handler;
			this.what = what;
		}

		private Handler takeHandler() {
			Handler target = handler;
			handler = null;
			return target;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Handler target = takeHandler();
			if (target != null && data != null) {
				Camera.Size size = camera.getParameters().getPreviewSize();
				target.obtainMessage(what, size.width, size.height, data).sendToTarget();
			}
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Handler target = takeHandler();
			if (target != null) {
				target.sendMessageDelayed(target.obtainMessage(what, success), AUTO_FOCUS_INTERVAL_MS);
			}
		}
	}
}
