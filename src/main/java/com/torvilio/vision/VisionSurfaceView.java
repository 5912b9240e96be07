package com.torvilio.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torvilio.vr.VRGLRenderer;
import com.torvilio.vr.VROpenGLInterface;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

/**
 * Draws the visions around the user over the camera preview, as seen from the phone's pose.
 *
 * World coordinates are those of SensorManager.getRotationMatrix: x east, y north, z up, in
 * metres from the world origin; a vision's place is its xRelativeValue, yRelativeValue and
 * zRelativeValue. The camera looks along the phone's -z axis with the phone's +y axis up, which
 * makes the phone's axes the eye axes of OpenGL.
 *
 * The camera rotation (phone to world) is the pose last taken from the accelerometer and
 * magnetometer, followed by the gyroscope turns added since; the camera position is a
 * translation matrix whose element 14 is the height above ground. Every pose change recomputes
 * the view and checks which vision the phone is aimed at; when the aimed index changes, a
 * message captureWhat goes to the handler with visionIndex (the 1-based position in the list last
 * set, 0 for none, as VisionActivity reads it), trackItemId and visionDes.
 */
public class VisionSurfaceView extends GLSurfaceView implements VROpenGLInterface {
	static final String LOG_TAG = "VisionSurfaceView";
	// A vision counts as aimed at when it lies within this angle of the viewing direction.
	private static final double AIM_ANGLE_DEGREES = 10d;
	private static final float NEAR = 0.1f;
	private static final float FAR = 500f;
	private static final float DEFAULT_HEIGHT = 1.5f;
	private static final String IMG_URL = "http://www.vision-server.example/img/getImg.action?visionId=";

	public int width;
	public int height;
	/** 0: the scene fills the view; 1: the scene is drawn in a centred width x height window. */
	public int showStyle = 0;

	private final Handler handler;
	private final int captureWhat;
	private final VRGLRenderer renderer;
	private final Object lock = new Object();

	private final float[] oriEulerRMatrix = new float[16];
	private final float[] gyroRMatrix = new float[16];
	private final float[] cEulerRMatrix = new float[16];
	private final float[] cameraPMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private final float[] targetDirVec = new float[] { 0, 1, 0 };
	private float verticalViewAngle = 60f;
	private volatile List<JSONObject> visonVRObjList = Collections.synchronizedList(new ArrayList<JSONObject>());
	private volatile int aimedIndex = -1;

	private volatile boolean enableReloadTexture = true;
	// Used on the GL thread only.
	private final Map<Integer, Integer> textureIds = new HashMap<Integer, Integer>();

	public VisionSurfaceView(Context context, Handler handler, int captureWhat) {
		super(context);
		this.handler = handler;
		this.captureWhat = captureWhat;
		// Until the sensors report, the phone is taken as held upright and facing north.
		Matrix.setRotateM(oriEulerRMatrix, 0, 90f, 1f, 0f, 0f);
		Matrix.setIdentityM(gyroRMatrix, 0);
		Matrix.setIdentityM(cameraPMatrix, 0);
		cameraPMatrix[14] = DEFAULT_HEIGHT;
		updateOriCameraMatrix();
		updateCameraMatrix();

		// An alpha channel lets the camera preview show through around the visions.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setEGLContextClientVersion(2);
		renderer = new VRGLRenderer(this);
		setRenderer(renderer);
	}

	/**
	 * rotate is a 4x4 matrix from SensorManager.getRotationMatrix (row major, phone to world);
	 * it is kept transposed, in android.opengl.Matrix's column-major order. It takes effect at
	 * the next updateOriCameraRotationMatrix.
	 */
	public void setOriEulerRMatrixWithTranspose(float[] rotate) {
		synchronized (lock) {
			Matrix.transposeM(oriEulerRMatrix, 0, rotate, 0);
		}
	}

	/** Makes the last sensor pose the camera rotation, dropping the gyroscope turns. */
	public void updateOriCameraRotationMatrix() {
		synchronized (lock) {
			Matrix.setIdentityM(gyroRMatrix, 0);
		}
		updateOriCameraMatrix();
		updateCameraMatrix();
	}

	/** Adds a turn of delta[0], delta[1], delta[2] radians about the phone's x, y and z axes. */
	public void updateCameraRotation(float[] delta) {
		synchronized (lock) {
			Matrix.rotateM(gyroRMatrix, 0, (float) Math.toDegrees(delta[0]), 1f, 0f, 0f);
			Matrix.rotateM(gyroRMatrix, 0, (float) Math.toDegrees(delta[1]), 0f, 1f, 0f);
			Matrix.rotateM(gyroRMatrix, 0, (float) Math.toDegrees(delta[2]), 0f, 0f, 1f);
		}
		updateOriCameraMatrix();
		updateCameraMatrix();
	}

	/** Places the camera at position (x, y, z metres from the world origin). */
	public void updateOriCameraPosition(float[] position) {
		synchronized (lock) {
			Matrix.setIdentityM(cameraPMatrix, 0);
			Matrix.translateM(cameraPMatrix, 0, position[0], position[1], position[2]);
		}
		updateCameraMatrix();
	}

	/** Recomputes the camera rotation: the sensor pose followed by the gyroscope turns. */
	public void updateOriCameraMatrix() {
		synchronized (lock) {
			Matrix.multiplyMM(cEulerRMatrix, 0, oriEulerRMatrix, 0, gyroRMatrix, 0);
		}
	}

	/**
	 * Recomputes the view from the camera's rotation and position, and the viewing direction,
	 * then checks which vision is aimed at.
	 */
	public void updateCameraMatrix() {
		synchronized (lock) {
			float[] cameraWorld = new float[16];
			Matrix.multiplyMM(cameraWorld, 0, cameraPMatrix, 0, cEulerRMatrix, 0);
			Matrix.invertM(viewMatrix, 0, cameraWorld, 0);
			float[] dir = new float[4];
			Matrix.multiplyMV(dir, 0, cEulerRMatrix, 0, new float[] { 0, 0, -1, 0 }, 0);
			targetDirVec[0] = dir[0];
			targetDirVec[1] = dir[1];
			targetDirVec[2] = dir[2];
		}
		checkAimedVision();
	}

	private void checkAimedVision() {
		float[] position = getCameraPositionVector();
		float[] dir = getTargetDirVec();
		int bestIndex = -1;
		double bestAngle = AIM_ANGLE_DEGREES;
		JSONObject bestObj = null;
		synchronized (visonVRObjList) {
			for (int i = 0; i < visonVRObjList.size(); i++) {
				JSONObject obj = visonVRObjList.get(i);
				double dx = obj.optDouble("xRelativeValue", Double.NaN) - position[0];
				double dy = obj.optDouble("yRelativeValue", Double.NaN) - position[1];
				double dz = obj.optDouble("zRelativeValue", Double.NaN) - position[2];
				double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
				if (Double.isNaN(distance) || distance < 1e-3) {
					continue;
				}
				double cos = (dx * dir[0] + dy * dir[1] + dz * dir[2]) / distance;
				double angle = Math.toDegrees(Math.acos(Math.max(-1d, Math.min(1d, cos))));
				if (angle <= bestAngle) {
					bestAngle = angle;
					bestIndex = i;
					bestObj = obj;
				}
			}
		}
		if (bestIndex != aimedIndex) {
			aimedIndex = bestIndex;
			if (handler != null) {
				Message message = handler.obtainMessage(captureWhat);
				Bundle bundle = new Bundle();
				bundle.putInt("visionIndex", bestIndex + 1);
				bundle.putInt("trackItemId", bestObj == null ? 0 : bestObj.optInt("trackItemId"));
				bundle.putString("visionDes", bestObj == null ? "" : bestObj.optString("description"));
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}

	public void setCameraVerticalViewAngle(float angle) {
		if (angle > 1f && angle < 179f) {
			synchronized (lock) {
				verticalViewAngle = angle;
			}
		}
	}

	public float[] getCameraPMatrix() {
		synchronized (lock) {
			return cameraPMatrix.clone();
		}
	}

	public void setCameraPMatrix(float[] matrix) {
		synchronized (lock) {
			System.arraycopy(matrix, 0, cameraPMatrix, 0, 16);
		}
		updateCameraMatrix();
	}

	/** The camera's x, y and z in metres from the world origin. */
	public float[] getCameraPositionVector() {
		synchronized (lock) {
			return new float[] { cameraPMatrix[12], cameraPMatrix[13], cameraPMatrix[14] };
		}
	}

	/** The camera rotation, phone to world, as a column-major 4x4 matrix. */
	public float[] getcEulerRMatrix() {
		synchronized (lock) {
			return cEulerRMatrix.clone();
		}
	}

	/** The unit viewing direction in world coordinates: east, north and up parts. */
	public float[] getTargetDirVec() {
		synchronized (lock) {
			return targetDirVec.clone();
		}
	}

	public void setVisonVRObjList(List<JSONObject> visonVRObjList) {
		this.visonVRObjList = visonVRObjList;
		checkAimedVision();
	}

	public List<JSONObject> getVisonVRObjList() {
		return visonVRObjList;
	}

	/** Loads the vision photos again at the next frame, as after the view was re-attached. */
	public void setEnableReloadTexture(boolean enableReloadTexture) {
		this.enableReloadTexture = enableReloadTexture;
	}

	@Override
	public void drawScene(GL10 gl) {
		GLES20.glClearColor(0f, 0f, 0f, 0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		Vision3DModel model = renderer.getVision3DModel();
		if (model == null) {
			return;
		}
		if (enableReloadTexture) {
			enableReloadTexture = false;
			textureIds.clear();
		}
		float[] view = new float[16];
		float[] position;
		float fovy;
		int aimed;
		synchronized (lock) {
			System.arraycopy(viewMatrix, 0, view, 0, 16);
			position = new float[] { cameraPMatrix[12], cameraPMatrix[13], cameraPMatrix[14] };
			fovy = verticalViewAngle;
			aimed = aimedIndex;
		}
		List<JSONObject> objs;
		synchronized (visonVRObjList) {
			objs = new ArrayList<JSONObject>(visonVRObjList);
		}

		int surfaceWidth = getWidth();
		int surfaceHeight = getHeight();
		int vw = width > 0 && width < surfaceWidth ? width : surfaceWidth;
		int vh = height > 0 && height < surfaceHeight ? height : surfaceHeight;
		if (vw <= 0 || vh <= 0) {
			return;
		}
		int vx = (surfaceWidth - vw) / 2;
		int vy = (surfaceHeight - vh) / 2;
		GLES20.glViewport(vx, vy, vw, vh);
		if (showStyle == 1) {
			// The record view is a darkened window in the middle of the preview.
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			GLES20.glScissor(vx, vy, vw, vh);
			GLES20.glClearColor(0f, 0f, 0f, 0.3f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		}
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		float[] projection = new float[16];
		Matrix.perspectiveM(projection, 0, fovy, (float) vw / (float) vh, NEAR, FAR);
		float[] viewProjection = new float[16];
		Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);

		for (int i = 0; i < objs.size(); i++) {
			JSONObject obj = objs.get(i);
			float x = (float) obj.optDouble("xRelativeValue", Double.NaN);
			float y = (float) obj.optDouble("yRelativeValue", Double.NaN);
			float z = (float) obj.optDouble("zRelativeValue", Double.NaN);
			if (Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(z)) {
				continue;
			}
			float dx = position[0] - x;
			float dy = position[1] - y;
			float distance = (float) Math.sqrt(dx * dx + dy * dy + (position[2] - z) * (position[2] - z));
			// A photo stands upright and turns to face the camera; far ones are drawn larger so
			// they stay visible.
			float size = Math.max(1f, distance * 0.15f);
			float[] modelMatrix = new float[16];
			Matrix.setIdentityM(modelMatrix, 0);
			Matrix.translateM(modelMatrix, 0, x, y, z);
			Matrix.rotateM(modelMatrix, 0, (float) Math.toDegrees(Math.atan2(dx, -dy)), 0f, 0f, 1f);
			Matrix.rotateM(modelMatrix, 0, 90f, 1f, 0f, 0f);
			Matrix.scaleM(modelMatrix, 0, size * 0.75f, size, 1f);
			float[] mvp = new float[16];
			Matrix.multiplyMM(mvp, 0, viewProjection, 0, modelMatrix, 0);

			int textureId = loadTexture(obj.optInt("id"));
			float[] rgba;
			if (i == aimed) {
				rgba = textureId != 0 ? new float[] { 1f, 0.75f, 0.4f, 1f } : new float[] { 1f, 0.55f, 0.1f, 0.9f };
			} else {
				rgba = textureId != 0 ? new float[] { 1f, 1f, 1f, 0.9f } : new float[] { 0.2f, 0.6f, 1f, 0.75f };
			}
			model.draw(mvp, textureId, rgba);
		}
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/**
	 * The GL texture of a vision's photo, loaded on first use; 0 when it cannot be had, in which
	 * case the vision is drawn in a plain colour and not fetched again until a reload.
	 */
	private int loadTexture(int visionId) {
		Integer cached = textureIds.get(visionId);
		if (cached != null) {
			return cached;
		}
		int textureId = 0;
		try {
			Bitmap bitmap = ImageLoader.getInstance().loadImageSync(IMG_URL + visionId + "&size=400_400",
					new ImageSize(256, 256));
			if (bitmap != null) {
				int[] ids = new int[1];
				GLES20.glGenTextures(1, ids, 0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				textureId = ids[0];
			}
		} catch (RuntimeException e) {
			Log.w(LOG_TAG, "loadTexture," + visionId + ":" + e.getMessage());
		}
		textureIds.put(visionId, textureId);
		return textureId;
	}
}
