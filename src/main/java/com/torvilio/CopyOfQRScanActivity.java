/*
 * Full-screen camera preview activity: onResume opens the camera on a background thread, and
 * CameraInterface reports back through cameraHasOpened, which posts a message so the main-thread
 * handler can add a CameraSurfaceView to camera_wrap and start the preview at the screen's aspect
 * rate. onPause stops the camera and removes the view, so the next open builds a fresh surface.
 * The add_vision image opens AboutUS, and Back starts MainActivity and finishes this one.
 * autoFocus and the polling GetPictureThread request focus through one shared callback that
 * records the result in isFocusing.
 */
package com.torvilio;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvilio.camera.CameraInterface;
import com.torvilio.camera.CameraSurfaceView;
import com.torvilio.util.DisplayUtil;

import java.text.DecimalFormat;

public class CopyOfQRScanActivity extends BaseFragmentActivity implements CameraInterface.CamOpenOverCallback, View.OnClickListener {
	private CameraSurfaceView surfaceView = null;
	private final String LOG_TAG = "QRScanActivity";
	/**
	 * Message codes for the handler: HAS_OPENED_CAMERA attaches the surface and starts the
	 * preview, while UP_CAMERA_SURFACEVIEW is only logged.
	 */
	private final int HAS_OPENED_CAMERA = 1;
	private final int UP_CAMERA_SURFACEVIEW = 2;
	private LinearLayout camera_wrap;
	private Thread openThread;
	private SurfaceHolder holder;
	private Camera camera;
	private String capturePath;
	private CameraInterface cameraInterface;
	/**
	 * Stays -1 until initViewParams sets it from DisplayUtil in onCreate; it is passed to
	 * doStartPreview.
	 */
	float previewRate = -1f;
	DecimalFormat df = new DecimalFormat("#.#");
	private boolean isFocusing = false;
	/**
	 * Created during field initialization on the main thread, so messages sent from the
	 * camera-opening thread are handled where views may be changed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("---------------msg:" + msg.what);
			switch (msg.what) {
			case HAS_OPENED_CAMERA:
				System.out.println("---------------surfaceView:"
						+ surfaceView);
				camera = cameraInterface.getmCamera();
				// surfaceView is null after onPause, so a new view is built and added each time
				// the camera reopens; an existing one is reused.
				if (surfaceView == null) {
					surfaceView = new CameraSurfaceView(CopyOfQRScanActivity.this);
					LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					camera_wrap.addView(surfaceView, ll);
				}
				System.out.println("---------------surfaceView:"
						+ surfaceView);
				holder = surfaceView.getSurfaceHolder();
				cameraInterface.doStartPreview(holder, previewRate);
				break;
			case UP_CAMERA_SURFACEVIEW:
				System.out.println("---------------surfaceView:2");
				
				break;
				
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate does the base setup (display metrics, user restore) first;
		// requestWindowFeature must come before setContentView.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_camera);
		initUI();
		// camera_wrap and previewRate must be set here, before any camera callback reaches the
		// handler.
		initViewParams();
		cameraInterface = CameraInterface.getInstance(this);
		ImageView add_vision = (ImageView) findViewById(R.id.add_vision);
		add_vision.setOnClickListener(this);
		LinearLayout camera_wrap = (LinearLayout) findViewById(R.id.camera_wrap);
		camera_wrap.setVisibility(View.VISIBLE);
	}

	private void initUI() {
		camera_wrap = (LinearLayout) findViewById(R.id.camera_wrap);
	}

	private void initViewParams() {
		previewRate = DisplayUtil.getScreenRate(CopyOfQRScanActivity.this);
	}

	public void taskPicSuc() {
		Log.i(LOG_TAG, "taskPicSuc--------");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "------------------------onActivityResult-------------"
				+ "requestCode:" + requestCode);
		System.out.println("--------ADD_VISION_SUC resultCode:" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.i(LOG_TAG, "------------------------onResume-------------");
		// Opens only when no camera is held; the open runs on a new thread so onResume returns at
		// once, and completion arrives via cameraHasOpened.
		if (cameraInterface.getmCamera() == null) {
			cameraInterface.setCamOpenOverCallback(this);
			cameraInterface.setNeedAutoFocus(true);
			openThread = new Thread() {
				@Override
				public void run() {
					cameraInterface.doOpenCamera(0);
				}
			};
			openThread.start();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		// Dropping surfaceView here is what makes the handler build a new view on the next open.
		cameraInterface.doStopCamera();
		camera_wrap.removeView(surfaceView);
		surfaceView = null;
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i(LOG_TAG, "------------------------onStop-------------");

		super.onStop();

	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		System.out.println("---------click v:" + v.getId());
		switch (v.getId()) {
		case R.id.add_vision:
			Intent intent = new Intent();
			intent.setClass(CopyOfQRScanActivity.this, AboutUS.class);
			startActivity(intent);
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and never reaches the base class, so its long-press exit dialog
		// does not appear on this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Cancels any focus in progress before starting a new one, and does nothing when no camera is
	 * open.
	 */
	public void autoFocus(long timeStamp) {
		if (cameraInterface != null && cameraInterface.getmCamera() != null) {
			cameraInterface.getmCamera().cancelAutoFocus();
			cameraInterface.getmCamera().autoFocus(autoFocusCallback);
		}

	}

	/**
	 * isFocusing ends true after a successful focus and false after a failed one.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Log.i(LOG_TAG, "聚焦---autoFocusCallback----");
			isFocusing = true;
			if (success) {
				Log.i(LOG_TAG, "聚焦成功...");
			} else {
				// 聚焦失败显示的字样
				Log.i(LOG_TAG, "聚焦失败...");
				isFocusing = false;
			}
		}
	};

	@Override
	public void cameraHasOpened() {
		// Forwards the notification to the handler, so view work happens on the main thread
		// whatever thread calls this.
		Message msg = new Message();
		msg.what = HAS_OPENED_CAMERA;
		handler.sendMessage(msg);
	}

	@Override
	public void cameraHasClosed() {

	}
	/**
	 * Loops every 5 seconds until interrupted, refocusing only while a camera exists and is
	 * previewing; an interrupt during sleep restores the flag so the while test ends the loop.
	 */
	class GetPictureThread implements Runnable {
		@Override
		public void run() {
			Log.i(LOG_TAG, "GetPictureThread---------");
			while (!Thread.currentThread().isInterrupted()) {
			Camera camera=cameraInterface.getmCamera();
			boolean isPreview=cameraInterface.isPreviewing();
			Log.i(LOG_TAG, "GetPictureThread----camera:"+camera);
			Log.i(LOG_TAG, "GetPictureThread----isPreview:"+isPreview);
			Log.i(LOG_TAG, "GetPictureThread----isFocusing:"+isFocusing);
			if(camera!=null&&isPreview){
			cameraInterface.getmCamera().cancelAutoFocus();
			cameraInterface.getmCamera().autoFocus(autoFocusCallback);
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
		        Thread.currentThread().interrupt(); 
			}
		}
		}
	}

	@Override
	public void getCameraSizeSuc() {
		// Posts UP_CAMERA_SURFACEVIEW, which the handler only logs.
		Message msg = new Message();
		msg.what = UP_CAMERA_SURFACEVIEW;
		handler.sendMessage(msg);
	}
}
