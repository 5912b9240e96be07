/*
 * Drives the QR scanner and the QR link handler under Robolectric. Each test builds app state
 * through TestSupport, then checks which activity is started and with which extras. Scanner tests
 * go through scan, which silences the ringer, closes any open CameraManager driver, fires the
 * preview surface callbacks and feeds one NV21 frame to the camera's preview callback. Codes come
 * either from the server's image endpoint via serverCode or from local encoding via code. text
 * decodes a server image back into the link that the link tests open as a view intent.
 */
package com.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torvilio.camera.CameraManager;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.MD5Util;
import com.torvilio.util.PreferenceUtil;

/** Scanning QR codes (QRScanActivity and its copy) and opening QR links (QrCodeActivity). */
@RunWith(RobolectricTestRunner.class)
public class VisionQrTest {
	/** The camera stand-in's preview size. */
	static final int W = 640, H = 480;

	@Test
	public void scanningTheServersTrackCodeOpensTheTrack() throws Exception {
		User u = TestSupport.newUser("qr");
		String content = TestSupport.unique("focus");
		int trackId = TestSupport.addTrack(u, content);

		// The server encodes the track's link, so the scanned text has the shape the scanner
		// accepts. The started intent must carry the track's id, owner and content.
		QRScanActivity scan = scan(serverCode("trackItemId=" + trackId));
		Intent opened = TestSupport.started(scan, GeneralTrackProcess.class);
		assertEquals(trackId, opened.getIntExtra("trackId", 0));
		assertEquals(u.getUserId(), opened.getIntExtra("trackUserId", 0));
		assertEquals(content, opened.getStringExtra("trackContent"));
	}

	@Test
	public void theScannerCopysAddButtonShowsAndOpensAboutUs() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		CopyOfQRScanActivity copy = Robolectric.buildActivity(CopyOfQRScanActivity.class,
				new Intent(c, CopyOfQRScanActivity.class)).setup().get();
		TestSupport.tap(copy, R.id.add_vision);
		TestSupport.started(copy, AboutUS.class);
	}

	@Test
	public void aCodeOfAnotherShapeIsRefused() throws Exception {
		TestSupport.newUser("qr");
		// A link encoded locally rather than by the server must make the scanner show its error
		// toast and finish.
		QRScanActivity scan = scan(code("http://www.example.com/qrCode.html?qrType=2&trackItemId=1"));
		TestSupport.waitForToast("扫描出错!");
		assertTrue(scan.isFinishing());
	}

	@Test
	public void theServersTaskLinkLogsInWithTheSavedAccountAndOpensTheTask() throws Exception {
		String nick = TestSupport.unique("qrlink");
		int userId = TestSupport.register(nick, "secret1");
		// The account added a task earlier (as AddTask sends it) and logged out.
		String topic = TestSupport.unique("task");
		String session = TestSupport.session(nick, "secret1");
		int taskId = TestSupport.addPublicTask(session, topic);
		// Ending the session means QrCodeActivity cannot rely on a live login and must use the
		// saved account below.
		HttpUtil.getRequest("http://www.app.example/mobileUser/logout.action", session);
		// The app was used before: the account is saved, but no one is logged in now.
		Context c = RuntimeEnvironment.getApplication();
		PreferenceUtil.putInt(c, "USERS", "LAST_LOGIN_USER_ID", userId);
		PreferenceUtil.putString(c, "userInfo_" + userId, "USER_ACCOUNT", nick + "@mail.example");
		// The password is stored as its MD5 digest, the form this preference holds for the saved
		// account.
		PreferenceUtil.putString(c, "userInfo_" + userId, "PASS_WORD", MD5Util.MD5("secret1"));

		// The server's code image is decoded back to text, so the test opens exactly the link the
		// server issues.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(text(serverCode("taskId=" + taskId))));
		// Confirms that the manifest resolves this view intent to QrCodeActivity before the test
		// launches it explicitly.
		List<ResolveInfo> handlers = c.getPackageManager().queryIntentActivities(link, 0);
		assertEquals(QrCodeActivity.class.getName(), handlers.get(0).activityInfo.name);
		link.setClassName(c, handlers.get(0).activityInfo.name);
		QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, link).setup().get();
		Intent opened = TestSupport.started(qr, GeneralTaskProcess.class);
		assertEquals(taskId, opened.getIntExtra("taskId", 0));
		assertEquals(userId, opened.getIntExtra("taskUserId", 0));
		assertEquals(topic, opened.getStringExtra("taskTopic"));
	}

	@Test
	public void aProductTrackLinkHandsOnItsValueFocus() throws Exception {
		User u = TestSupport.newUser("qr");
		// The extra trackType pair makes this a product track. The link's trackValueTypeId and
		// trackValueType must reach the started intent unchanged.
		int trackId = TestSupport.addTrack(u, TestSupport.unique("cup"), "trackType", "8");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.scanapp.example/qrCode.html?qrType=2&trackItemId="
				+ trackId + "&productId=5&companyId=6&trackValueTypeId=3&trackValueType=quality"));
		QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, link).setup().get();
		Intent opened = TestSupport.started(qr, GeneralTrackProcess.class);
		assertEquals(3, opened.getIntExtra("trackValueTypeId", 0));
		assertEquals("quality", opened.getStringExtra("trackValueType"));
	}

	@Test
	public void aLinkWithNoSavedAccountOpensLogin() throws Exception {
		// No user is created here, so no account is saved. The activity must send the user to
		// Login with needRedirect set, and finish.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.scanapp.example/qrCode.html?qrType=1&taskId=1"));
		QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, link).setup().get();
		Intent login = TestSupport.started(qr, Login.class);
		assertTrue(login.getBooleanExtra("needRedirect", false));
		assertTrue(qr.isFinishing());
	}

	@Test
	public void aLinkWhoseIdIsNotANumberOpensNothing() throws Exception {
		TestSupport.newUser("qr");
		// The id 12a is not a number, so the activity must stay open rather than finish.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.scanapp.example/qrCode.html?qrType=1&taskId=12a"));
		QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class, link).setup().get();
		assertFalse(qr.isFinishing());
	}

	/** Opens the scanner as MainActivity does and shows the code to its camera. */
	private static QRScanActivity scan(BufferedImage code) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// A ringing phone beeps through a MediaPlayer, which has no sound file here.
		((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// The camera is the process's; an earlier test's scanner may have left it open.
		if (CameraManager.get() != null)
			CameraManager.get().closeDriver();
		// setup runs create through resume, so the preview view exists when it is looked up.
		QRScanActivity scan = Robolectric.buildActivity(QRScanActivity.class, new Intent(c, QRScanActivity.class))
				.setup().get();
		SurfaceView preview = (SurfaceView) scan.findViewById(R.id.preview_view);
		// The fake surface holder never calls its callbacks by itself. Calling surfaceCreated by
		// hand lets the activity start the camera that receives the frame.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		// The Camera sits in a private field of CameraManager, so reflection reaches it and its
		// shadow can deliver a frame.
		Field camera = CameraManager.class.getDeclaredField("camera");
		camera.setAccessible(true);
		// An NV21 frame: the code's grey levels as the luminance plane, in the middle of the picture.
		byte[] frame = new byte[W * H * 3 / 2];
		// A white luminance plane leaves a light margin around the code.
		Arrays.fill(frame, 0, W * H, (byte) 255);
		// Centres the code. A 256 by 256 image gives x0 = 192 and y0 = 112.
		int x0 = (W - code.getWidth()) / 2, y0 = (H - code.getHeight()) / 2;
		// The low byte of each RGB value is the blue channel, which equals the grey level for
		// black or white pixels.
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				frame[(y0 + y) * W + x0 + x] = (byte) (code.getRGB(x, y) & 0xFF);
		// The frame reaches the scanner's preview callback the way a live camera preview would
		// deliver it.
		shadowOf((Camera) camera.get(CameraManager.get())).invokePreviewCallback(frame);
		return scan;
	}

	private static BufferedImage serverCode(String query) throws Exception {
		// The URL passes through HttpUtil.rewrite before it is opened, and the response body is
		// read as an image.
		return ImageIO.read(new URL(HttpUtil.rewrite("http://www.taskapp.example/img/get-qrcode?" + query)).openStream());
	}

	private static BufferedImage code(String text) throws Exception {
		// Encodes the text into a 256 by 256 matrix. Set bits become black pixels and clear bits
		// become white.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
		return img;
	}

	private static String text(BufferedImage img) throws Exception {
		// The ARGB pixels feed an RGBLuminanceSource, and the HybridBinarizer thresholds them
		// before QRCodeReader returns the link text.
		int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(img.getWidth(), img.getHeight(), pixels)))).getText();
	}
}
