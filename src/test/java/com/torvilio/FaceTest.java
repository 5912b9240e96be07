/*
 * Checks EditUserFace from end to end. A picture chosen through the pick and crop intents is saved
 * to external storage, uploaded to the test server and then drawn by UserConfig's face view. A
 * save made after the session has ended closes its progress dialog and leaves the screen open.
 * Colours are read back by drawing the view's drawable into a small bitmap, which is why the class
 * runs with native graphics.
 */
package com.torvilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;

/** EditUserFace: the cropped picture is uploaded and UserConfig shows it (real pixels, so native graphics). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceTest {

	@Test
	public void croppedPictureIsUploadedAndShownInUserConfig() throws Exception {
		// The saved face is read from external storage below, so the storage must report itself as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		User user = TestSupport.newUser("face");
		UserConfig config = AccountTest.userConfig();
		ImageView shown = (ImageView) config.findViewById(R.id.user_face);
		// Waits until the default face is drawn. Its red channel above 120 tells it apart from the
		// green face expected at the end.
		TestSupport.waitUntil("the default face", () -> Color.red(centre(shown)) > 120);
		EditUserFace face = openFace(config);
		face.findViewById(R.id.photo_album).performClick();
		Intent pick = shadowOf(face).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the pick request as the gallery would, with a content Uri, which makes
		// EditUserFace ask for a crop next.
		shadowOf(face).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(face).getNextStartedActivity();
		// A solid green 150×150 bitmap returned in the "data" extra plays the part of the cropped
		// image.
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.GREEN);
		shadowOf(face).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		face.findViewById(R.id.save).performClick();
		// EditUserFace finishes only after a successful upload, so this wait also waits for the
		// upload.
		TestSupport.waitUntil("EditUserFace to close", face::isFinishing);
		byte[] saved = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "temp/head.jpg").toPath());
		InputStream served = new URL(TestSupport.server().baseUrl() + "/img/getImg.action?userId=" + user.getUserId()).openStream();
		// The bytes written to temp/head.jpg must equal the bytes the server serves for this user,
		// so the upload sent the file unchanged.
		assertArrayEquals(saved, served.readAllBytes());
		// Hands EditUserFace's result back to UserConfig as the system would, because Robolectric
		// does not deliver it by itself.
		shadowOf(config).receiveResult(face.getIntent(), shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
		// JPEG is lossy, so the check uses bounds (green above 200, red below 60) instead of exact
		// equality with the pure green source.
		TestSupport.waitUntil("the new face in UserConfig", () -> Color.green(centre(shown)) > 200 && Color.red(centre(shown)) < 60);
	}

	@Test
	public void failedUploadTakesTheProgressDialogDown() throws Exception {
		User user = TestSupport.newUser("noface");
		// Logging the session out on the server first makes the upload fail while the app still
		// holds the old session.
		HttpUtil.getRequest("http://www.server.example/mobileUser/logout.action", user.getSessionId());
		EditUserFace face = openFace(AccountTest.userConfig());
		face.findViewById(R.id.save).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The dialog is up as soon as save is clicked, before the request returns.
		assertTrue(progress.isShowing());
		TestSupport.waitUntil("the progress dialog to close", () -> !progress.isShowing());
		// A failed upload closes the dialog but does not finish the screen.
		assertFalse(face.isFinishing());
	}

	private static EditUserFace openFace(UserConfig config) {
		// The face option sits in a popup that opens from user_info_config, so that popup must be
		// shown before cfg_face exists to click.
		config.findViewById(R.id.user_info_config).performClick();
		config.popupWindow.getContentView().findViewById(R.id.cfg_face).performClick();
		return TestSupport.next(config, EditUserFace.class);
	}

	/** The colour at the middle of what the view shows, or 0 while it shows nothing. */
	private static int centre(ImageView view) {
		// Returning 0 while no drawable is set makes the colour checks fail, so the callers' waits
		// keep polling.
		Drawable d = view.getDrawable();
		if (d == null)
			return 0;
		// Drawing into a 64×64 bitmap and reading (32, 32) samples the centre whatever the
		// drawable's own size. For example, a green drawable gives 0xFF00FF00, whose green is 255.
		Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, 64, 64);
		d.draw(new Canvas(b));
		return b.getPixel(32, 32);
	}
}
