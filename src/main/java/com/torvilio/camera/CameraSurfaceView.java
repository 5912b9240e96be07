/*
 * Shows the camera preview on a SurfaceView whose surface lifecycle drives the shared
 * CameraInterface camera. Whenever the surface is created or changed and a camera is open, it
 * attaches its holder, starts the preview and triggers autofocus; destroying the surface only
 * logs.
 */
package com.torvilio.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

@SuppressLint("NewApi")
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "CameraSurfaceView";
	SurfaceHolder mSurfaceHolder;
	Context mContext;
	CameraInterface mCameraInterface;

	/**
	 * Registers itself as the holder callback so the surface events below drive the preview; the
	 * push-buffers type is a deprecated setting the annotation silences.
	 */
	@SuppressWarnings("deprecation")
	public CameraSurfaceView(Context context) {
		super(context);
		
		mContext = context;
		mSurfaceHolder = getHolder();
		mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated...");
		if(CameraInterface.getInstance(mContext).getmCamera()!=null) {
			try {
				CameraInterface.getInstance(mContext).getmCamera().setPreviewDisplay(mSurfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			CameraInterface.getInstance(mContext).getmCamera().startPreview();
			CameraInterface.getInstance(mContext).getmCamera().autoFocus(
					CameraInterface.getInstance(mContext).autoFocusCallback);
		}
	}

	/**
	 * Repeats the surfaceCreated steps on every format or size change; an IOException from
	 * setPreviewDisplay is printed and the preview is started anyway.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(TAG, "surfaceChanged...");
		if(CameraInterface.getInstance(mContext).getmCamera()!=null) {
			try {
				CameraInterface.getInstance(mContext).getmCamera().setPreviewDisplay(mSurfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
			CameraInterface.getInstance(mContext).getmCamera().startPreview();
			CameraInterface.getInstance(mContext).getmCamera().autoFocus(
					CameraInterface.getInstance(mContext).autoFocusCallback);
		}
	}

	/**
	 * The camera is neither stopped nor released here; that is left to CameraInterface's
	 * doStopPreview or doStopCamera.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed...");
	}

    public SurfaceHolder getSurfaceHolder(){
        return mSurfaceHolder;
    }
}
