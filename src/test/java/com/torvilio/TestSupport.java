package com.torvilio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvilio.application.MainApplication;
import com.torvilio.entities.User;
import com.torvilio.server.StubServer;
import com.torvilio.sinna.SinaWeiboUtil;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.MD5Util;

/** Shared steps for the screen tests: the backend stand-in, waiting, logging in, the data the screens send, and looking at screens. */
public final class TestSupport {
	private static int seq;

	public static StubServer server() throws Exception {
		return StubServer.start();
	}

	/** A name no other test has used in this run. */
	public static String unique(String prefix) {
		return prefix + System.nanoTime() % 100000 + (++seq);
	}

	/** Idles the main looper until the condition holds; background threads run meanwhile. */
	public static void waitUntil(String what, BooleanSupplier cond) {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits until the screen starts an activity of the class; returns the first such intent, later starts stay queued. */
	public static Intent started(Activity from, Class<?> cls) {
		return started(from, cls, true);
	}

	/** Waits until the screen starts an activity of the class; drops every screen started so far, returns the latest of the class. */
	public static Intent latestStarted(Activity from, Class<?> cls) {
		return started(from, cls, false);
	}

	private static Intent started(Activity from, Class<?> cls, boolean first) {
		Intent[] found = new Intent[1];
		waitUntil(cls.getSimpleName() + " to start", () -> {
			Intent i;
			while ((i = shadowOf(from).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					if (first)
						return true;
				}
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits until the screen starts an activity of the class, then creates and shows it. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
	}

	/** Waits until the screen finishes, then hands its result to the screen that opened it. */
	public static void returnResult(Activity from, Activity to) {
		waitUntil(from.getClass().getSimpleName() + " to finish", from::isFinishing);
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Runs the steps with the server out of reach, as on a network that fails. */
	public static void offline(Runnable steps) throws Exception {
		System.setProperty(StubServer.PROPERTY, "http://127.0.0.1:1");
		try {
			steps.run();
		} finally {
			System.setProperty(StubServer.PROPERTY, server().baseUrl());
		}
	}

	/** Saving without the server says so and leaves the screen open to save again. */
	public static void unsent(Activity add) throws Exception {
		offline(() -> {
			add.findViewById(R.id.add).performClick();
			waitForToast("保存失败！");
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(add.isFinishing());
	}

	public static void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static void waitForDialog(String message) {
		waitUntil("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/** Makes an account on the backend stand-in the way RegistStep1 does; the answer holds userId and sessionId. */
	public static JSONObject registration(String nick, String password) throws Exception {
		server();
		return new JSONObject(HttpUtil.postRequest("http://www.app.example/mobileUser/mobileRegist.action",
				params("nickName", nick, "userAccount", nick + "@mail.example", "passWord", MD5Util.MD5(password))));
	}

	/** Makes an account the way RegistStep1 does. Returns its id. */
	public static int register(String nick, String password) throws Exception {
		return registration(nick, password).getInt("userId");
	}

	/** Logs the account in through the request Login makes, without the screen; returns the session. */
	public static String session(String account, String password) throws Exception {
		return new JSONObject(HttpUtil.postRequest("http://www.app.example/mobileUser/login.action",
				params("userAccount", account, "passWord", MD5Util.MD5(password)))).getString("sessionId");
	}

	/** Another person, registered and logged in as the app does, without the Login screen; the app's own user stays as it is. */
	public static User otherUser(String prefix) throws Exception {
		String nick = unique(prefix);
		int id = register(nick, "secret1");
		return new User(id, nick, "", session(nick, "secret1"), 1);
	}

	/** Logs in through the Login screen, as a person would; returns the app's user once MainActivity is asked for. */
	public static User login(String account, String password) throws Exception {
		server();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Screens started earlier in the test stay queued; drop them so only this login's MainActivity counts.
		while (shadowOf(login).getNextStartedActivity() != null)
			;
		((EditText) login.findViewById(R.id.userName)).setText(account);
		((EditText) login.findViewById(R.id.passWord)).setText(password);
		login.findViewById(R.id.btLogin).performClick();
		waitUntil("MainActivity after login", () -> {
			Intent i = shadowOf(login).peekNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(MainActivity.class.getName());
		});
		return MainApplication.getInstance().getUser_2();
	}

	/** A new account, logged in. */
	public static User newUser(String prefix) throws Exception {
		String nick = unique(prefix);
		register(nick, "secret1");
		return login(nick, "secret1");
	}

	/** MainActivity as Login opens it. */
	public static MainActivity mainActivity() {
		return Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("enterApp", true)).setup().get();
	}

	/** UserActivity as the menu opens it, once its page has loaded. */
	public static UserActivity openUserHome() {
		UserActivity home = Robolectric.buildActivity(UserActivity.class).setup().get();
		waitUntil("the home page", () -> home.findViewById(R.id.dynamic_info_wrap).getVisibility() == View.VISIBLE);
		return home;
	}

	/** The Sina helper is made once a process and keeps the application of the test that first used it; forget it. */
	public static void resetSinaWeiboUtil() throws Exception {
		Field instance = SinaWeiboUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	// ---- data made through the requests the app's screens send ----

	/** Request parameters from names and values in turn. */
	public static Map<String, String> params(String... namesAndValues) {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			p.put(namesAndValues[i], namesAndValues[i + 1]);
		return p;
	}

	/** Sends the app's GET request for the path with the session; returns the answer. */
	public static String call(String path, String session) throws Exception {
		return HttpUtil.getRequest("http://www.app.example" + path, session);
	}

	/** The fields AddTask sends for a task that started 10 minutes ago and lasts an hour, with the extra fields given. */
	public static Map<String, String> taskFields(String topic, String... extra) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<String, String> p = params("taskTopic", topic, "taskContent", "about " + topic, "taskType", "0", "taskLocation", "",
				"fatherTaskId", "0", "startTime", f.format(new Date(System.currentTimeMillis() - 600000)),
				"endTime", f.format(new Date(System.currentTimeMillis() + 3000000)), "visibleRight", "0", "alarmType", "0",
				"isDelCycle", "1");
		p.putAll(params(extra));
		return p;
	}

	/** Adds a task as AddTask sends it (taskFields); returns its id. */
	public static int addTask(User user, String topic, String... extra) throws Exception {
		JSONObject out = new JSONObject(HttpUtil.postRequest("http://www.app.example/mobileTask/addMUserTask.action",
				taskFields(topic, extra), user.getSessionId()));
		assertTrue(out.toString(), out.getInt("state") > 0);
		return out.getInt("taskId");
	}

	/** Adds a task for everyone to see, on 2024-01-01 from 8 to 9, as AddTask sends it; returns its id. */
	public static int addPublicTask(String session, String topic) throws Exception {
		return new JSONObject(HttpUtil.postRequest("http://www.app.example/mobileTask/addMUserTask.action", params("taskTopic",
				topic, "startTime", "2024-01-01 08:00:00", "endTime", "2024-01-01 09:00:00", "visibleRight", "-1"), session))
				.getInt("taskId");
	}

	/** Adds a track as AddTrackItem sends it, with the extra fields given; returns its id. */
	public static int addTrack(User user, String content, String... extra) throws Exception {
		Map<String, String> p = params(extra);
		p.put("trackItemContents", content);
		HttpUtil.postRequest("http://www.app.example/file/addMTrackItemContent.action", p, user.getSessionId());
		return trackId(content);
	}

	/** The id of the track with the content. */
	public static int trackId(String content) {
		for (JSONObject t : db().rows("tracks"))
			if (content.equals(t.optString("content")))
				return t.optInt("id");
		throw new AssertionError("no track " + content);
	}

	/** The backend stand-in's data. */
	public static StubServer.Db db() {
		try {
			return server().db;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// ---- looking at screens ----

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Asserts that each view shows, once laid out, at a size one can see and tap (24dp at least). */
	public static void assertShown(View root, int... ids) {
		shadowOf(Looper.getMainLooper()).idle();
		float dp = root.getResources().getDisplayMetrics().density;
		for (int id : ids) {
			View v = root.findViewById(id);
			assertTrue(root.getResources().getResourceEntryName(id) + " shows at a tappable size",
					v.isShown() && v.getWidth() >= 24 * dp && v.getHeight() >= 24 * dp);
		}
	}

	/** Taps the view as a person does, so only one that shows at a tappable size. */
	public static void tap(View root, int id) {
		assertShown(root, id);
		root.findViewById(id).performClick();
	}

	public static void tap(Activity a, int id) {
		tap(a.getWindow().getDecorView(), id);
	}

	/** The position of the list's row whose text view shows the text, as the list's adapter builds it; -1 when none. */
	public static int position(AbsListView list, int id, String text) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (text.equals(text(a.getView(i, null, list), id)))
				return i;
		return -1;
	}

	/** The list's view of a position, once it is laid out. */
	public static View laidOutRow(AbsListView list, int position) {
		waitUntil("row " + position, () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Shows the list's last row and tells its scroll listener that scrolling stopped, as the list does. */
	public static void scrollToEnd(AbsListView list, AbsListView.OnScrollListener listener) {
		list.setSelection(list.getAdapter().getCount() - 1);
		waitUntil("last row shown", () -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	public static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	public static View latestPopupContent() {
		return latestPopup().getContentView();
	}

	/** The action bar's menu of a screen, as a person opens it. */
	public static Menu menu(Activity a) {
		return SocialPostTest.find(a.getWindow().getDecorView(), ActionMenuView.class).getMenu();
	}

	/** The titles of a screen's menu in order, one space apart. */
	public static String menuTitles(Activity a) {
		Menu menu = menu(a);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			titles.append(i == 0 ? "" : " ").append(menu.getItem(i).getTitle());
		return titles.toString();
	}
}
