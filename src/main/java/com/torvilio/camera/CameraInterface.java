/*
 * Wraps the legacy android.hardware.Camera API in one shared instance that opens a camera,
 * configures and runs its preview, takes pictures and releases the camera. Callers get it through
 * getInstance, register a CamOpenOverCallback, open a camera with doOpenCamera, then start a
 * preview on a SurfaceHolder or SurfaceTexture before doTakePicture will act. mCamera and
 * isPreviewing are the shared state the methods check. The picture callbacks stop the preview,
 * save a rotated bitmap through FileUtil, then either restart the preview or close the camera
 * depending on taskPicType, and report back through the listener.
 */
package com.torvilio.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.torvilio.util.CamParaUtil;
import com.torvilio.util.FileUtil;
import com.torvilio.util.ImageUtil;

import java.io.IOException;
import java.lang.reflect.Method;

@SuppressLint("NewApi") public class CameraInterface {
    private static final String TAG = "CameraInterface";
    /**
     * Logs the facing and focal length of camera index 0 only when focus succeeds on API 14 or
     * later; a failure just prints the flag. It is package-visible so CameraSurfaceView can pass
     * it to autoFocus.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback(){

        public void onAutoFocus(boolean success, Camera camera) {
            System.out.println("--------------onAutoFocus,success:" + success);
            if(success) {
                if(Build.VERSION.SDK_INT >= 14) {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(0, cameraInfo);
                    Log.i("CameraInterface", (new StringBuilder("cameraInfo,facing:")).append(cameraInfo.facing).toString());
                    Log.i("CameraInterface", (new StringBuilder("getFocalLength:")).append(camera.getParameters().getFocalLength()).toString());
                }
            }
        }

    };
    /**
     * Used only when shutterSound is 0; any other value sends a null shutter callback to
     * takePicture.
     */
    Camera.ShutterCallback shutterCallback0 = new Camera.ShutterCallback(){

        public void onShutter() {
            Log.i("CameraInterface", "myShutterCallback:onShutter...");
        }

    };
    Camera.PictureCallback mRawCallback = new Camera.PictureCallback(){

        public void onPictureTaken(byte data[], Camera camera) {
            Log.i("CameraInterface", "myRawCallback:onPictureTaken...");
        }

    };
    /**
     * Fallback capture handler, chosen for taskPicType 2 and for every capture while savePath is
     * null; it saves through FileUtil.saveBitmap without a path and then restarts the preview.
     */
    Camera.PictureCallback mJpegPictureCallback2 = new Camera.PictureCallback(){

        public void onPictureTaken(byte data[], Camera camera) {
            Log.i("CameraInterface", "myJpegCallback:onPictureTaken...");
            Bitmap b = null;
            // The preview is stopped only when JPEG bytes arrived; with null data b stays null,
            // nothing is saved, and startPreview still runs below.
            if(null != data) {
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
                mCamera.stopPreview();
                isPreviewing = false;
            }
            if(null != b) {
                // Rotates by 90 before saving, the same angle initCamera gives
                // setDisplayOrientation.
                Bitmap rotaBitmap = ImageUtil.getRotateBitmap(b, 90F);
                FileUtil.saveBitmap(rotaBitmap);
            }
            // Restarting the preview sets isPreviewing true again, which doTakePicture needs
            // before it will take another shot.
            mCamera.startPreview();
            isPreviewing = true;
            camOpenOverCallback.taskPicSuc();
        }

    };
    /**
     * Chosen for taskPicType 1 when savePath is set: it saves to savePath and keeps the camera
     * open with the preview running again.
     */
    Camera.PictureCallback mJpegPictureCallback1 = new Camera.PictureCallback(){

        public void onPictureTaken(byte data[], Camera camera) {
            Log.i("CameraInterface", "myJpegCallback:onPictureTaken...");
            Bitmap b = null;
            if(null != data) {
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
                mCamera.stopPreview();
                isPreviewing = false;
            }
            if(null != b) {
                Bitmap rotaBitmap = ImageUtil.getRotateBitmap(b, 90F);
                FileUtil.saveBitmap(rotaBitmap, savePath);
            }
            mCamera.startPreview();
            isPreviewing = true;
            camOpenOverCallback.taskPicSuc();
        }

    };
    /**
     * Chosen for taskPicType 0 when savePath is set: it saves to savePath and then releases the
     * camera.
     */
    Camera.PictureCallback mJpegPictureCallback0 = new Camera.PictureCallback(){

        public void onPictureTaken(byte data[], Camera camera) {
            Log.i("CameraInterface", "myJpegCallback:onPictureTaken...");
            Bitmap b = null;
            if(null != data) {
                b = BitmapFactory.decodeByteArray(data, 0, data.length);
                mCamera.stopPreview();
                isPreviewing = false;
            }
            if(null != b) {
                Bitmap rotaBitmap = ImageUtil.getRotateBitmap(b, 90F);
                FileUtil.saveBitmap(rotaBitmap, savePath);
            }
            // doStopCamera releases the camera and fires cameraHasClosed before taskPicSuc runs,
            // so listeners see the close first; another capture needs doOpenCamera and a new
            // preview.
            doStopCamera();
            isPreviewing = false;
            camOpenOverCallback.taskPicSuc();
        }

    };
    /**
     * Receives the camera for a one-time initFromCameraParameters and again on each SurfaceHolder
     * preview start.
     */
    private final CameraConfigurationManager configManager;
    /**
     * Set the first time doStartPreview(SurfaceHolder) runs with an open camera; no method here
     * clears it, so later cameras skip initFromCameraParameters.
     */
    private boolean initialized;
    private final Context context;
    private Camera mCamera;
    private Camera.Parameters mParams;
    /**
     * Gate for doTakePicture; set when a preview is started here and cleared by doStopPreview,
     * doStopCamera, the SurfaceTexture toggle and the capture callbacks.
     */
    private boolean isPreviewing;
    @SuppressWarnings("unused")
    private float mPreviwRate;
    /**
     * Single shared instance; the context from the first getInstance call is kept and later
     * contexts are ignored.
     */
    private static CameraInterface mCameraInterface;
    /**
     * When null, doTakePicture ignores taskPicType and uses mJpegPictureCallback2.
     */
    private String savePath;
    /**
     * Off by default; when true, initCamera switches to continuous-video focus if the camera lists
     * that mode.
     */
    private boolean needAutoFocus;
    private int shutterSound;
    /**
     * 0 saves to savePath and closes the camera, 1 saves to savePath and resumes the preview, 2
     * saves without a path; any other value leaves the JPEG callback null.
     */
    private int taskPicType;
    /**
     * doOpenCamera and the three JPEG callbacks call it without a null check, so it must be set
     * before them; only doStopCamera checks for null.
     */
    private CamOpenOverCallback camOpenOverCallback;

    /**
     * Listener the camera owner registers to hear when the camera opens, closes, and when a
     * capture has been saved.
     */
    public interface CamOpenOverCallback {
        void cameraHasOpened();
        void getCameraSizeSuc();
        void cameraHasClosed();
        void taskPicSuc();
    }

    /**
     * Private so getInstance is the only way in; the configuration manager is built once here with
     * the same context.
     */
    private CameraInterface(Context context) {
        isPreviewing = false;
        mPreviwRate = -1F;
        needAutoFocus = false;
        shutterSound = 0;
        taskPicType = 0;
        this.context = context;
        configManager = new CameraConfigurationManager(context);
    }

    public Camera getmCamera() {
        return mCamera;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public boolean isPreviewing() {
        return isPreviewing;
    }

    public int getShutterSound() {
        return shutterSound;
    }

    public void setShutterSound(int shutterSound) {
        this.shutterSound = shutterSound;
    }

    public int getTaskPicType() {
        return taskPicType;
    }

    public void setTaskPicType(int taskPicType) {
        this.taskPicType = taskPicType;
    }

    public void setCamOpenOverCallback(CamOpenOverCallback camOpenOverCallback) {
        this.camOpenOverCallback = camOpenOverCallback;
    }

    /**
     * Synchronized so that concurrent first calls still build a single instance.
     */
    public static synchronized CameraInterface getInstance(Context context) {
        if(mCameraInterface == null)
            mCameraInterface = new CameraInterface(context);
        return mCameraInterface;
    }

    /**
     * Opens the default camera. If Camera.open throws, the message is printed, mCamera keeps its
     * previous value, and cameraHasOpened is still called, so listeners must check getmCamera for
     * null.
     */
    public void doOpenCamera() {
        Log.i("CameraInterface", "Camera open....");
        try {
            mCamera = Camera.open();
        }
        catch(Exception e) {
            System.out.println(e.getMessage());
        }
        Log.i("CameraInterface", "Camera open over....");
        camOpenOverCallback.cameraHasOpened();
    }

    /**
     * Before API 9 the count is taken as 1. With several cameras index i is opened; with exactly
     * one the default camera opens and i is ignored; with none the method returns without
     * notifying. For example, a device reporting 2 cameras with i = 1 opens camera 1.
     */
    public void doOpenCamera(int i) {
        Log.i("CameraInterface", (new StringBuilder("Camera open....i:")).append(i).toString());
        int mNCount = 1;
        if(Build.VERSION.SDK_INT >= 9)
            mNCount = Camera.getNumberOfCameras();
        if(mNCount > 1) {
            mCamera = Camera.open(i);
        } else {
            if(mNCount != 1)
                return;
            mCamera = Camera.open();
        }
        Log.i("CameraInterface", "Camera open over....");
        camOpenOverCallback.cameraHasOpened();
    }

    /**
     * Attaches the holder and applies configManager's settings, reading the camera's parameters
     * once on first use. It does not call startPreview; CameraSurfaceView's surface callbacks
     * start it on the same camera. If a preview is already running it is only stopped.
     */
    public void doStartPreview(SurfaceHolder mSurfaceHolder, float previewRate) {
        Log.i("CameraInterface", (new StringBuilder("doStartPreview...,isPreviewing:")).append(isPreviewing).append("--initialized:").append(initialized).toString());
        if(isPreviewing) {
            mCamera.stopPreview();
        } else if(mCamera != null) {
            try {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            if(!initialized) {
                initialized = true;
                configManager.initFromCameraParameters(mCamera);
            }
            configManager.setDesiredCameraParameters(mCamera);
            isPreviewing = true;
        }
    }

    /**
     * Works as a toggle: a running preview is stopped and the call ends; otherwise the texture is
     * attached and initCamera configures and starts the preview. An IOException from
     * setPreviewTexture is printed and setup continues.
     */
    public void doStartPreview(SurfaceTexture surface, float previewRate) {
        Log.i("CameraInterface", "doStartPreview...");
        if(isPreviewing) {
            mCamera.stopPreview();
            isPreviewing = false;
            return;
        }
        if(mCamera != null) {
            try {
                mCamera.setPreviewTexture(surface);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            initCamera(previewRate);
        }
    }

    /**
     * Stops any running preview, reattaches the holder, then restarts and refocuses; isPreviewing
     * becomes true only if setPreviewDisplay did not throw.
     */
    public void doRestartPreview(SurfaceHolder mSurfaceHolder, float previewRate) {
        Log.i("CameraInterface", "doRestartPreview...");
        if(isPreviewing) {
            mCamera.stopPreview();
        }
        Log.i("CameraInterface", (new StringBuilder("doRestartPreview,mCamera:")).append(mCamera).toString());
        if(mCamera != null) {
            try {
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.startPreview();
                mCamera.autoFocus(autoFocusCallback);
                isPreviewing = true;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the preview callback before stopping so no further frames are delivered; the camera
     * stays open for doRestartPreview.
     */
    public void doStopPreview() {
        Log.i("CameraInterface", "doStopPreview...");
        if(mCamera != null) {
            if(isPreviewing) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                isPreviewing = false;
            }
            Log.i("CameraInterface", (new StringBuilder("doStopPreview,mCamera:")).append(mCamera).toString());
        }
    }

    /**
     * Does nothing without an open camera. previewRate is passed with 800 to CamParaUtil to pick
     * the picture and preview sizes from the supported lists.
     */
    private void initCamera(float previewRate) {
        Log.i("CameraInterface", (new StringBuilder("-------initCamera--h----previewRates:")).append(previewRate).toString());
        if(mCamera != null) {
            mParams = mCamera.getParameters();
            mParams.setPictureFormat(256);
            android.hardware.Camera.Size pictureSize = CamParaUtil.getInstance().getPropPictureSize(mParams.getSupportedPictureSizes(), previewRate, 800);
            mParams.setPictureSize(pictureSize.width, pictureSize.height);
            android.hardware.Camera.Size previewSize = CamParaUtil.getInstance().getPropPreviewSize(mParams.getSupportedPreviewSizes(), previewRate, 800);
            Log.i("CameraInterface", (new StringBuilder("initCamera,previewSize,previewRate ")).append(previewRate).toString());
            Log.i("CameraInterface", (new StringBuilder("initCamera,previewSize,width ")).append(previewSize.width).toString());
            Log.i("CameraInterface", (new StringBuilder("initCamera,previewSize,height ")).append(previewSize.height).toString());
            mParams.setPreviewSize(previewSize.width, previewSize.height);
            // Continuous-video focus is set only when needAutoFocus is true and the camera lists
            // that mode; otherwise the current focus mode stays.
            if(needAutoFocus && mParams.getSupportedFocusModes().contains("continuous-video"))
                mParams.setFocusMode("continuous-video");
            // A rejected parameter set is logged and setup goes on, so the preview starts with
            // whatever parameters the camera still holds.
            try {
                mCamera.setParameters(mParams);
            }
            catch(RuntimeException e) {
                Log.d("CameraInterface", (new StringBuilder("mCamera.setParameters(mParams),e.getMessage():")).append(e.getMessage()).toString());
            }
            // Smooth zoom to level 3 runs only when both zoom and smooth zoom are supported.
            if(mParams.isZoomSupported() && mParams.isSmoothZoomSupported())
            {
				mCamera.startSmoothZoom(3);
			}
            if(Build.VERSION.SDK_INT >= 14) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(0, cameraInfo);
                Log.i("CameraInterface", (new StringBuilder("cameraInfo,facing:")).append(cameraInfo.facing).toString());
                Log.i("CameraInterface", (new StringBuilder("getFocalLength:")).append(mParams.getFocalLength()).toString());
                // getFocusDistances fills three values, so the array must have length 3.
                float[] focusDistances = new float[3];
                mParams.getFocusDistances(focusDistances);
                Log.i("CameraInterface", (new StringBuilder("getFocusDistances:")).append(focusDistances[0]).append("--").append(focusDistances[1]).append("--").append(focusDistances[2]).toString());
            }
            Log.i("CameraInterface", (new StringBuilder("getHorizontalViewAngle:")).append(mParams.getHorizontalViewAngle()).toString());
            Log.i("CameraInterface", (new StringBuilder("getVerticalViewAngle:")).append(mParams.getVerticalViewAngle()).toString());
            // Rotates the preview by 90 degrees, the same angle the capture callbacks rotate saved
            // bitmaps by.
            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();
            // autoFocus comes after startPreview because the Camera API only focuses while a
            // preview is running.
            mCamera.autoFocus(autoFocusCallback);
            isPreviewing = true;
            mPreviwRate = previewRate;
            // Parameters are re-read so the log shows the sizes the camera actually applied, which
            // can differ when setParameters was rejected.
            mParams = mCamera.getParameters();
            Log.i("CameraInterface", (new StringBuilder("\u6700\u7EC8\u8BBE\u7F6E:PreviewSize--With = ")).append(mParams.getPreviewSize().width).append("Height = ").append(mParams.getPreviewSize().height).toString());
            Log.i("CameraInterface", (new StringBuilder("\u6700\u7EC8\u8BBE\u7F6E:PictureSize--With = ")).append(mParams.getPictureSize().width).append("Height = ").append(mParams.getPictureSize().height).toString());
        }
    }

    /**
     * Invokes setDisplayOrientation through reflection with an int argument; any exception, such
     * as the method being absent, is swallowed and the orientation stays unchanged.
     */
    protected void setDisplayOrientation(int angle)
    {
        try
        {
            Method method = mCamera.getClass().getMethod("setDisplayOrientation", new Class[] {
                Integer.TYPE
            });
            if(method != null)
                method.invoke(mCamera, new Object[] {
                    Integer.valueOf(angle)
                });
        }
        catch (Exception exception) { }
    }

    /**
     * No-op when no camera is open. Otherwise it clears the preview callback, stops and releases
     * the camera, resets the preview state, and reports cameraHasClosed if a listener is set.
     */
    public void doStopCamera() {
        if(mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            isPreviewing = false;
            mPreviwRate = -1F;
            mCamera.release();
            mCamera = null;
            if(camOpenOverCallback != null)
                camOpenOverCallback.cameraHasClosed();
        }
    }

    /**
     * Acts only while a preview runs on an open camera. savePath decides the route: null always
     * uses mJpegPictureCallback2; otherwise taskPicType picks the callback, e.g. savePath set with
     * taskPicType 1 gives mJpegPictureCallback1. No raw callback is passed.
     */
    public void doTakePicture() {
        System.out.println("-----------doTakePicture");
        System.out.println((new StringBuilder("-----------isPreviewing:")).append(isPreviewing).toString());
        System.out.println((new StringBuilder("-----------mCamera:")).append(mCamera).toString());
        if(isPreviewing && mCamera != null)
        {
            Log.i("CameraInterface", (new StringBuilder("doTakePicture,savePath:")).append(savePath).toString());
            android.hardware.Camera.ShutterCallback mShutterCallback = null;
            if(shutterSound == 0)
                mShutterCallback = shutterCallback0;
            android.hardware.Camera.PictureCallback mJpegPictureCallback = null;
            if(taskPicType == 0)
                mJpegPictureCallback = mJpegPictureCallback0;
            else
            if(taskPicType == 1)
                mJpegPictureCallback = mJpegPictureCallback1;
            else
            if(taskPicType == 2)
                mJpegPictureCallback = mJpegPictureCallback2;
            if(null != savePath)
                mCamera.takePicture(mShutterCallback, null, mJpegPictureCallback);
            else
                mCamera.takePicture(mShutterCallback, null, mJpegPictureCallback2);
        }
    }

    public boolean isNeedAutoFocus() {
        return needAutoFocus;
    }

    /**
     * Takes effect the next time initCamera runs; a running preview keeps its focus mode.
     */
    public void setNeedAutoFocus(boolean needAutoFocus) {
        this.needAutoFocus = needAutoFocus;
    }


}
