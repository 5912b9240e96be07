/*
 * Drives the vision map, the camera scene, adding visions and their records, and the encounters
 * screen on a simulated phone. Each test gets a place derived from the clock, and system
 * properties carry the position (torvilio.latitude and torvilio.longitude) and nearby places
 * (torvilio.pois). moveTo shifts the position by metres, and After clears the properties. Visions
 * are posted straight to the server with the same metre-to-degree conversion. ShootingCamera gives
 * back the fixed JPEG asynchronously, and the helpers add a back camera and motion sensors where a
 * test needs them.
 */
package com.torvilio;

import static com.torvilio.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.torvilio.camera.CameraInterface;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;

/** The vision map and scene, adding visions and their records, and encounters around the user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi", shadows = VisionMapTest.ShootingCamera.class)
public class VisionMapTest {
	/**
	 * Metres in one degree of latitude (Earth's mean radius times pi over 180), so 10 m north is
	 * 10 / 111195, about 0.00009 degrees.
	 */
	static final double M_PER_DEGREE = 111195;
	/** The picture the camera takes and the visions carry. */
	static final byte[] JPEG = jpeg();
	/** Where this test's user stands; each test its own place, so others' visions stay out of range. */
	double lat, lng;
	/**
	 * The application context, for system services and intents.
	 */
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void place() throws Exception {
		// n is the clock's microseconds modulo one million. For n = 123456, lat = 20 + 456 * 0.02
		// = 29.12 and lng = 100 + 123 * 0.02 = 102.46. Steps of 0.02 degrees, about 2.2 km, keep
		// separate runs well apart.
		long n = System.nanoTime() / 1000 % 1000000;
		lat = 20 + n % 1000 * 0.02;
		lng = 100 + n / 1000 * 0.02;
		// The user starts exactly at the chosen place.
		moveTo(0, 0);
		// The camera singleton lives across tests, so one left open by an earlier test is stopped
		// first.
		CameraInterface.getInstance(context).doStopCamera();
		// The screens keep the display size once a process; an earlier test's device had another density.
		WindowConstant.displayWidth = 0;
	}

	@After
	public void leave() {
		System.clearProperty("torvilio.latitude");
		System.clearProperty("torvilio.longitude");
		System.clearProperty("torvilio.pois");
	}

	@Test
	public void theMapShowsTheVisionsAroundAndTheChosenOnesRecords() throws Exception {
		User u = TestSupport.newUser("map");
		JSONObject near = addVision(u, -10, 0, TestSupport.unique("near"));
		JSONObject far = addVision(u, -45, 0, TestSupport.unique("far"));
		VisonMapActivity map = openMap();
		ListView list = (ListView) map.findViewById(R.id.vision_list);
		TestSupport.waitUntil("the visions", () -> list.getAdapter().getCount() == 2);
		TestSupport.assertShown(map.getWindow().getDecorView(), R.id.add_vision_map, R.id.switch_to_vr, R.id.location);
		// Before show_list_visions is tapped, neither the vision panel nor the list is visible.
		assertFalse(map.findViewById(R.id.vision_title).isShown() || list.isShown());
		TestSupport.tap(map, R.id.show_list_visions);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Those within 30 m can be caught: listed first, in orange.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(near.getString("description"), text(row, R.id.vision_des));
		assertEquals(map.getResources().getColor(R.color.orange), background(row));
		assertEquals(map.getResources().getColor(R.color.blueGreen), background(list.getAdapter().getView(1, null, list)));

		// Only the position matters to the list's click handler, so no row view is passed.
		list.performItemClick(null, 1, 1);
		TestSupport.waitUntil("the far vision", () -> far.optString("description").equals(text(map, R.id.vision_title)));
		// The far vision, out of catch range, offers no to_our_time button; the near one does.
		assertEquals(View.GONE, map.findViewById(R.id.to_our_time).getVisibility());
		list.performItemClick(null, 0, 0);
		TestSupport.waitUntil("the near vision", () -> near.optString("description").equals(text(map, R.id.vision_title)));
		assertEquals(near.getString("description"), text(map, R.id.vision_des));
		assertEquals(View.VISIBLE, map.findViewById(R.id.to_our_time).getVisibility());

		// The panel's title opens the vision's track with its trackItemId as trackId.
		map.findViewById(R.id.vision_title).performClick();
		Intent track = TestSupport.started(map, GeneralTrackProcess.class);
		assertEquals(near.getInt("trackItemId"), track.getIntExtra("trackId", 0));
		assertEquals(6, track.getIntExtra("trackType", 0));
		// A tap on the panel closes it; Back closes the list before it leaves the map.
		assertTrue(map.findViewById(R.id.vision_des).isShown());
		TestSupport.tap(map, R.id.vision_show);
		assertFalse(map.findViewById(R.id.vision_des).isShown());
		TestSupport.tap(map, R.id.show_list_visions);
		// With the list open, Back closes the list and the map stays open.
		back(map);
		assertFalse(list.isShown() || map.isFinishing());
		TestSupport.tap(map, R.id.switch_to_vr);
		assertEquals(1, TestSupport.started(map, VisionActivity.class).getIntExtra("fromWhere", 0));
	}

	@Test
	public void theSceneAimsAtTheVisionThePhoneFacesAndOpensItsRecordView() throws Exception {
		User u = TestSupport.newUser("scene");
		String east = TestSupport.unique("east");
		addVision(u, 0, 20, east);
		addVision(u, 150, 0, TestSupport.unique("beyond"));
		VisionActivity scene = openScene();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		TestSupport.waitUntil("the visions in range", () -> scene.visionGLSurfaceView.getVisonVRObjList().size() == 1);
		assertTrue(((ViewGroup) scene.findViewById(R.id.camera_wrap)).getChildCount() > 0);

		// Upright, facing north; then turned to the east, where the vision stands.
		Sensor acc = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), mag = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Readings alternate accelerometer then magnetometer: gravity along y keeps the phone
		// upright, and the field first points along z, then along minus x.
		float[][] events = { { 0, 9.81f, 0 }, { 0, 0, -30 }, { 0, 9.81f, 0 }, { -30000, 0, 0 } };
		// Even indices go to the accelerometer and odd ones to the magnetometer, 20 ms apart
		// starting at one second.
		for (int i = 0; i < events.length; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(i % 2 == 0 ? acc : mag, events[i])
					.setTimestamp(1000000000L + i * 20000000L).build(), i % 2 == 0 ? acc : mag);
		TestSupport.waitUntil("the record view of the vision", () -> east.equals(text(scene, R.id.capture_vision_title)));
		assertEquals(View.VISIBLE, scene.findViewById(R.id.camera_oper).getVisibility());

		// A turn of a degree or two (under 5) leaves the view as it is.
		float[] aim = scene.visionGLSurfaceView.getTargetDirVec();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 9.81f, 0 })
				.setTimestamp(2000000000L).build(), acc);
		// A z part of -1000 against -30000 along x turns the field by atan(1000 / 30000), about
		// 1.9 degrees, which is under the 5-degree threshold.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] { -30000, 0, -1000 })
				.setTimestamp(2020000000L).build(), mag);
		assertEquals(aim[0], scene.visionGLSurfaceView.getTargetDirVec()[0], 1e-6);
		assertEquals(aim[1], scene.visionGLSurfaceView.getTargetDirVec()[1], 1e-6);

		// Walking on, over 100 m from the vision, ends its record view and shows the scene again.
		moveTo(0, 150);
		TestSupport.waitUntil("the scene again", () -> scene.findViewById(R.id.vision_oper).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, scene.findViewById(R.id.camera_oper).getVisibility());
	}

	@Test
	public void theScenesControlsShowAndATypedHeightMovesTheCamera() throws Exception {
		User u = TestSupport.newUser("height");
		String far = TestSupport.unique("far");
		JSONObject vision = addVision(u, 150, 0, far);
		VisionActivity scene = openScene();
		View root = scene.getWindow().getDecorView();
		TestSupport.assertShown(root, R.id.switch_to_map, R.id.add_vision);
		for (int id : new int[] { R.id.vision_show, R.id.vision_debug_show, R.id.show_txt, R.id.xpplot_acc, R.id.xpplot_op })
			assertFalse(scene.findViewById(id).isShown());
		assertEquals("进入", text(scene, R.id.go_ahead));
		// A vision's records fill the panel, which a tap closes.
		ReflectionHelpers.setField(scene, "trackId", vision.getInt("trackItemId"));
		scene.findRecords();
		TestSupport.waitUntil("the vision's panel", () -> far.equals(text(scene, R.id.vision_title)));
		assertTrue(scene.findViewById(R.id.vision_des).isShown());
		TestSupport.tap(root, R.id.vision_show);
		assertFalse(scene.findViewById(R.id.vision_des).isShown());
		assertEquals(View.GONE, scene.findViewById(R.id.vision_height_input_top).getVisibility());
		TestSupport.tap(root, R.id.vision_height);
		TestSupport.assertShown(root, R.id.vision_height_input);
		EditText height = (EditText) scene.findViewById(R.id.vision_height_input);
		// A down touch at the centre of the window, used to take the focus off the height field.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 2f, 0);
		// Text that is not a number leaves the height as it was.
		float was = scene.visionGLSurfaceView.getCameraPMatrix()[14];
		height.requestFocus();
		// "." is not a number, so after the touch the element must still hold its earlier value.
		height.setText(".");
		root.dispatchTouchEvent(touch);
		assertEquals(was, scene.visionGLSurfaceView.getCameraPMatrix()[14], 1e-6);
		height.requestFocus();
		height.setText("2.4");
		// A touch on the scene takes the focus from the field, which hands the height to the camera.
		root.dispatchTouchEvent(touch);
		assertEquals(2.4f, scene.visionGLSurfaceView.getCameraPMatrix()[14], 1e-6);

		TestSupport.tap(root, R.id.add_vision);
		TestSupport.assertShown(root, R.id.camera_apply);
		TestSupport.tap(root, R.id.show_vision);
		assertEquals(View.VISIBLE, scene.findViewById(R.id.vision_oper).getVisibility());
		// Back from the photo mode returns to the scene as well.
		TestSupport.tap(root, R.id.add_vision);
		back(scene);
		assertEquals(View.VISIBLE, scene.findViewById(R.id.vision_oper).getVisibility());
		assertFalse(scene.isFinishing());
	}

	@Test
	public void aSearchThatFailsIsMadeAgainAtTheNextFix() throws Exception {
		User u = TestSupport.newUser("retry");
		addVision(u, 0, 20, TestSupport.unique("east"));
		// A one-element array lets the lambda hand the activity out.
		VisionActivity[] scene = new VisionActivity[1];
		TestSupport.offline(() -> {
			scene[0] = openScene();
			TestSupport.waitUntil("the first fix", () -> !(Boolean) ReflectionHelpers.getField(scene[0], "isFirstLocation"));
			TestSupport.waitUntil("the failed search", () -> (Boolean) ReflectionHelpers.getField(scene[0], "isFirstLocation"));
		});
		TestSupport.waitUntil("the visions in range", () -> scene[0].visionGLSurfaceView.getVisonVRObjList().size() == 1);
	}

	@Test
	public void aVisionAddedInTheSceneIsPlacedAndTheMapModeItReturnsToLetsTheSensorsGo() throws Exception {
		TestSupport.newUser("scenevision");
		ActivityController<VisionActivity> started = scene();
		VisionActivity scene = started.get();
		// The map opened from the scene saves its mode as the one to return to.
		TestSupport.tap(scene, R.id.switch_to_map);
		TestSupport.tap(scene, R.id.add_vision);
		AddVision add = shoot(scene, AddVision.class);
		((EditText) add.findViewById(R.id.content_input)).setText(TestSupport.unique("sight"));
		add.findViewById(R.id.add).performClick();
		TestSupport.returnResult(add, scene);
		TestSupport.waitForToast("已增加新视角！");
		// The new vision is the last object drawn.
		List<JSONObject> drawn = scene.visionGLSurfaceView.getVisonVRObjList();
		JSONObject added = drawn.get(drawn.size() - 1);
		assertEquals(0, added.getDouble("xRelativeValue"), 1);
		assertEquals(0, added.getDouble("yRelativeValue"), 1);
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		assertTrue(shadowOf(sensors).hasListener(scene.aSensorEventListener));
		// Pausing the controller must unregister the scene's sensor listener.
		started.pause();
		assertFalse(shadowOf(sensors).hasListener(scene.aSensorEventListener));
	}

	@Test
	public void withoutMotionSensorsTheSceneGivesWayToTheMapAndLetsTheCameraGo() throws Exception {
		TestSupport.newUser("nosensor");
		camera();
		ActivityController<VisionActivity> started = Robolectric.buildActivity(VisionActivity.class,
				new Intent(context, VisionActivity.class).putExtra("enterApp", false)).setup();
		VisionActivity scene = started.get();
		TestSupport.waitForToast("您手机中的传感器设备不支持现场模式，当前进入地图模式。");
		VisonMapActivity map = TestSupport.next(scene, VisonMapActivity.class);
		assertTrue(scene.isFinishing());
		// The camera is open before the scene is torn down, so the later preview shows that the
		// old scene let it go.
		TestSupport.waitUntil("the camera open", () -> CameraInterface.getInstance(context).getmCamera() != null);
		started.pause().stop().destroy();
		// the map's photo screen gets the camera and shows its preview
		map.findViewById(R.id.add_vision_map).performClick();
		VisionActivity photo = TestSupport.next(map, VisionActivity.class);
		TestSupport.waitUntil("the preview", () -> ((ViewGroup) photo.findViewById(R.id.camera_wrap)).getChildCount() > 0);
	}

	@Test
	public void aPhotoTakenFromTheMapBecomesANewVisionOnIt() throws Exception {
		TestSupport.newUser("addvision");
		camera();
		VisonMapActivity map = openMap();
		TestSupport.tap(map, R.id.add_vision_map);
		VisionActivity photo = TestSupport.next(map, VisionActivity.class);
		AddVision add = shoot(photo, AddVision.class);
		String description = TestSupport.unique("sight");
		((EditText) add.findViewById(R.id.content_input)).setText(description);
		TestSupport.unsent(add);
		add.findViewById(R.id.add).performClick();
		TestSupport.returnResult(add, photo);
		// Results are handed back one screen at a time, in the order the screens were opened.
		TestSupport.returnResult(photo, map);
		TestSupport.waitUntil("the new vision's records", () -> description.equals(text(map, R.id.vision_title)));
		assertEquals(description, text(map, R.id.vision_des));
		assertEquals(1, ((ListView) map.findViewById(R.id.vision_list)).getAdapter().getCount());
	}

	@Test
	public void aPhotoOfANearbyVisionIsAddedToItsRecords() throws Exception {
		User u = TestSupport.newUser("addrecord");
		JSONObject vision = addVision(u, -3, 0, TestSupport.unique("spot"));
		camera();
		VisonMapActivity map = openMap();
		ListView list = (ListView) map.findViewById(R.id.vision_list);
		TestSupport.waitUntil("the vision", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		TestSupport.waitUntil("its records", () -> vision.optString("description").equals(text(map, R.id.vision_title)));
		TestSupport.tap(map, R.id.to_our_time);
		VisionActivity record = TestSupport.next(map, VisionActivity.class);
		assertEquals(vision.getString("description"), text(record, R.id.capture_vision_title));
		AddVisionRecord add = shoot(record, AddVisionRecord.class);
		assertEquals(vision.getInt("trackItemId"), add.getIntent().getIntExtra("trackItemId", 0));
		String content = TestSupport.unique("again");
		((EditText) add.findViewById(R.id.content_input)).setText(content);
		TestSupport.unsent(add);
		add.findViewById(R.id.add).performClick();
		TestSupport.returnResult(add, record);
		TestSupport.returnResult(record, map);
		TestSupport.waitForToast("已新增视角记录！");
		TestSupport.waitUntil("the new record", () -> content.equals(text(map, R.id.vision_des)));
		// AddVisionRecord asks for the record to be posted as well
		assertTrue(TestSupport.server().db.rows("posts").stream().anyMatch(p -> content.equals(p.optString("postContent"))));
	}

	@Test
	public void encountersListTheRecordsWithinReachAndOpenTheirTrack() throws Exception {
		User u = TestSupport.newUser("meet");
		// The value is a place name, an at sign, and then latitude and longitude separated by a
		// comma.
		System.setProperty("torvilio.pois", "人民道路@" + lat + "," + lng);
		JSONObject here = addVision(u, 0, 0, TestSupport.unique("here"));
		addVision(u, 0, 150, TestSupport.unique("away"));
		EncounterInLife meet = Robolectric.buildActivity(EncounterInLife.class, new Intent(context, EncounterInLife.class))
				.setup().get();
		ListView list = (ListView) meet.findViewById(R.id.record_list);
		TestSupport.waitUntil("the records around", () -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(here.getString("description"), text(row, R.id.task_title));
		assertEquals("焦点", text(row, R.id.task_title_label));

		// The record's marker stands where the user does, in the middle of the map.
		MapView mapView = (MapView) meet.findViewById(R.id.map_wrap);
		// The marker stands at the map's centre; the tap lands 2 pixels above it.
		Runnable tapMarker = () -> mapView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				mapView.getWidth() / 2f, mapView.getHeight() / 2f - 2, 0));
		tapMarker.run();
		TestSupport.waitUntil("the record's panel", () -> here.optString("description").equals(text(meet, R.id.task_title)));
		assertTrue(meet.findViewById(R.id.record_content).isShown() && !list.isShown());
		// With the panel open, Back closes it and the screen stays open.
		back(meet);
		assertFalse(meet.findViewById(R.id.record_content).isShown() || meet.isFinishing());
		tapMarker.run();
		TestSupport.waitUntil("the panel again", () -> meet.findViewById(R.id.task_title).isShown());
		meet.findViewById(R.id.task_title).performClick();
		Intent track = TestSupport.started(meet, GeneralTrackProcess.class);
		assertEquals(here.getInt("trackItemId"), track.getIntExtra("trackId", 0));
		assertEquals(6, track.getIntExtra("trackType", 0));
		assertEquals(here.getString("description"), track.getStringExtra("trackContent"));

		TestSupport.tap(meet, R.id.show_list_records);
		assertEquals(View.VISIBLE, list.getVisibility());
		// With the panel closed, a row's picture opens that row's record's pictures.
		((GridView) row.findViewById(R.id.record_img_gv)).performItemClick(null, 0, 0);
		String[] urls = TestSupport.started(meet, ShowImageActivity.class).getStringArrayExtra("imgUrls");
		assertTrue(urls[0].endsWith("/img/get/" + here.getInt("imageId")));
	}

	@Test
	public void withNoPlaceAroundNoRecordsAreSought() throws Exception {
		User u = TestSupport.newUser("quiet");
		addVision(u, 0, 0, TestSupport.unique("unseen"));
		EncounterInLife meet = Robolectric.buildActivity(EncounterInLife.class, new Intent(context, EncounterInLife.class))
				.setup().get();
		TestSupport.waitUntil("the quiet note", () -> meet.findViewById(R.id.no_record_list).getVisibility() == View.VISIBLE);
		assertEquals("此时这里寂静无声...", text(meet, R.id.no_record_list));
		assertEquals(0, ((ListView) meet.findViewById(R.id.record_list)).getAdapter().getCount());
	}

	@Test
	public void walkingAwayRecentresTheEncountersOnTheNewPlace() throws Exception {
		User u = TestSupport.newUser("walk");
		System.setProperty("torvilio.pois", "道路@" + lat + "," + lng);
		String there = TestSupport.unique("there");
		addVision(u, 130, 0, there);
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Only an accelerometer is added, which is the sensor the push readings are sent to.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(acc);
		EncounterInLife meet = Robolectric.buildActivity(EncounterInLife.class, new Intent(context, EncounterInLife.class))
				.setup().get();
		ListView list = (ListView) meet.findViewById(R.id.record_list);
		TestSupport.waitUntil("the first search", () -> meet.findViewById(R.id.no_record_list).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());
		// A few steps' push along the phone, then the next fix comes from 130 m further north.
		for (int i = 0; i < 2; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 3, 0, 9.81f })
					.setTimestamp(1000000000L + i * 20000000L).build(), acc);
		moveTo(130, 0);
		TestSupport.waitUntil("the records at the new place", () -> list.getAdapter().getCount() == 1);
		assertEquals(there, text(list.getAdapter().getView(0, null, list), R.id.task_title));
	}

	/** A device camera that hands the picture over later, on the main thread, as a real one does. */
	@Implements(Camera.class)
	public static class ShootingCamera extends ShadowCamera {
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// The callback is posted to the main looper, so the picture arrives after takePicture
			// returns; the shutter and raw callbacks are never called.
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(JPEG, camera));
		}
	}

	private static byte[] jpeg() {
		// Encodes an all-black 8 by 8 image as JPEG in memory, and wraps any IOException so the
		// static field can be set from it.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try {
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}

	private void moveTo(double north, double east) {
		// A metre east covers more degrees of longitude away from the equator, hence the cosine
		// division. At latitude 30, 150 m east is 150 / 111195 / 0.866, about 0.00156 degrees. The
		// base latitude is used, not the moved one.
		System.setProperty("torvilio.latitude", String.valueOf(lat + north / M_PER_DEGREE));
		System.setProperty("torvilio.longitude", String.valueOf(lng + east / M_PER_DEGREE / Math.cos(Math.toRadians(lat))));
	}

	/** Adds a vision the metres given from the user's place, through the call AddVision makes; returns it. */
	private JSONObject addVision(User u, double north, double east, String description) throws Exception {
		// Writes the fixed JPEG to a new temp file, which is sent as the vision's picture.
		File photo = File.createTempFile("vision", ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(JPEG);
		out.close();
		Map<String, String> p = new HashMap<String, String>();
		// Offsets use the same conversion as moveTo, so a vision at (0, 0) stands exactly where
		// the user does.
		p.put("latitude", String.valueOf(lat + north / M_PER_DEGREE));
		p.put("longitude", String.valueOf(lng + east / M_PER_DEGREE / Math.cos(Math.toRadians(lat))));
		p.put("heightToGround", "1.5");
		p.put("addrStr", "here");
		p.put("type", "0");
		p.put("description", description);
		List<File> files = new ArrayList<File>();
		files.add(photo);
		// Returns the "vision" object from the server's answer, from which callers read
		// description and trackItemId.
		return new JSONObject(HttpUtil.postFileRequest("http://www.app.example/mobileVision/addVision.action", p, files,
				u.getSessionId())).getJSONObject("vision");
	}

	/** A back camera whose preview angle the scene can read. */
	private static void camera() {
		// Registers camera 0 with a default CameraInfo, then opens it, sets horizontal-view-angle
		// to 60 on its parameters and releases it.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Camera c = Camera.open(0);
		c.getParameters().set("horizontal-view-angle", "60");
		c.release();
	}

	private VisionActivity openScene() {
		return scene().get();
	}

	/** Opens the scene on a phone with a back camera and motion sensors. */
	private ActivityController<VisionActivity> scene() {
		// Adds the camera and four sensor types: accelerometer, linear acceleration, gyroscope and
		// magnetic field. It returns the controller so callers can pause the scene.
		camera();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE,
				Sensor.TYPE_MAGNETIC_FIELD })
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		return Robolectric.buildActivity(VisionActivity.class,
				new Intent(context, VisionActivity.class).putExtra("enterApp", false)).setup();
	}

	private VisonMapActivity openMap() {
		return Robolectric.buildActivity(VisonMapActivity.class, new Intent(context, VisonMapActivity.class)).setup().get();
	}

	/** Presses the shutter once the camera shows its preview; returns the screen it leads to. */
	private static <T extends Activity> T shoot(VisionActivity vision, Class<T> next) {
		// The shutter is pressed only once the preview is in camera_wrap, with external storage
		// reported as mounted.
		TestSupport.waitUntil("the preview", () -> ((ViewGroup) vision.findViewById(R.id.camera_wrap)).getChildCount() > 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.tap(vision, R.id.camera_apply);
		return TestSupport.next(vision, next);
	}

	private static void back(Activity a) {
		// Calls onKeyDown directly with a Back key-down event.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static int background(View row) {
		// Reads the solid colour behind a vision row's vision_list_wrap.
		return ((ColorDrawable) row.findViewById(R.id.vision_list_wrap).getBackground()).getColor();
	}
}
