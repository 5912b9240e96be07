package com.torvilio.decoder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torvilio.QRScanActivity;
import com.torvilio.camera.CameraManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the scan for QRScanActivity: starts the preview, hands preview frames one at a time to a
 * decode thread, keeps the camera focusing, and passes the first code read to
 * activity.handleDecode. A frame with no readable code is followed by the next one.
 */
public final class CaptureActivityHandler extends Handler {
	private static final String TAG = "CaptureActivityHandler";

	static final int AUTO_FOCUS = 1;
	static final int DECODE = 2;
	static final int DECODE_SUCCEEDED = 3;
	static final int DECODE_FAILED = 4;
	static final int QUIT = 5;

	private static final int STATE_PREVIEW = 0;
	private static final int STATE_SUCCESS = 1;
	private static final int STATE_DONE = 2;

	private final QRScanActivity activity;
	private final DecodeThread decodeThread;
	private int state;

	/**
	 * decodeFormats null reads QR codes only; characterSet null lets the reader guess.
	 */
	public CaptureActivityHandler(QRScanActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.activity = activity;
		decodeThread = new DecodeThread(decodeFormats, characterSet);
		decodeThread.start();
		state = STATE_SUCCESS;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case AUTO_FOCUS:
			// Focusing goes on for as long as the scan is in preview.
			if (state == STATE_PREVIEW) {
				CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
			}
			break;
		case DECODE_SUCCEEDED:
			Log.d(TAG, "Got decode succeeded message");
			state = STATE_SUCCESS;
			activity.handleDecode((Result) message.obj);
			break;
		case DECODE_FAILED:
			state = STATE_PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
			break;
		}
	}

	public void quitSynchronously() {
		state = STATE_DONE;
		CameraManager.get().stopPreview();
		Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		// Results still queued for a scan that has ended are dropped.
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}

	private void restartPreviewAndDecode() {
		if (state == STATE_SUCCESS) {
			state = STATE_PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
			CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
			activity.drawViewfinder();
		}
	}

	/**
	 * A thread with its own looper that decodes the frames sent to its handler and reports each
	 * outcome to the activity's handler.
	 */
	final class DecodeThread extends Thread {
		private final MultiFormatReader multiFormatReader = new MultiFormatReader();
		private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
		private Handler handler;

		DecodeThread(Vector<BarcodeFormat> decodeFormats, String characterSet) {
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			if (decodeFormats == null || decodeFormats.isEmpty()) {
				hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
			} else {
				hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
			}
			if (characterSet != null) {
				hints.put(DecodeHintType.CHARACTER_SET, characterSet);
			}
			multiFormatReader.setHints(hints);
		}

		Handler getHandler() {
			try {
				handlerInitLatch.await();
			} catch (InterruptedException e) {
				// continue
			}
			return handler;
		}

		@Override
		public void run() {
			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					switch (message.what) {
					case DECODE:
						decode((byte[]) message.obj, message.arg1, message.arg2);
						break;
					case QUIT:
						Looper.myLooper().quit();
						break;
					}
				}
			};
			handlerInitLatch.countDown();
			Looper.loop();
		}

		private void decode(byte[] data, int width, int height) {
			Result rawResult = null;
			try {
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
						CameraManager.get().buildLuminanceSource(data, width, height)));
				rawResult = multiFormatReader.decodeWithState(bitmap);
			} catch (ReaderException re) {
				// no code in this frame
			} catch (RuntimeException e) {
				Log.w(TAG, "decode failed: " + e.getMessage());
			} finally {
				multiFormatReader.reset();
			}
			Handler resultHandler = activity.getHandler();
			if (resultHandler == null) {
				resultHandler = CaptureActivityHandler.this;
			}
			if (rawResult != null) {
				Log.d(TAG, "Found code: " + rawResult.getText());
				Message.obtain(resultHandler, DECODE_SUCCEEDED, rawResult).sendToTarget();
			} else {
				Message.obtain(resultHandler, DECODE_FAILED).sendToTarget();
			}
		}
	}
}
