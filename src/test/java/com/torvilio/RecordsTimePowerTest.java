/*
 * Robolectric tests drive the time power picker, the lighten data list and popup, and the way
 * screen against the backend that HttpUtil reaches and the store that db() exposes. Each test
 * seeds users, tracks, tasks and records through HTTP helpers or direct store edits, then builds
 * the activity. Because these screens fill their lists later, each check polls with waitUntil
 * before it asserts on adapter views, result intents or the next started activity. Names come from
 * TestSupport.unique so a test can find its own items among everything else in the shared store.
 */
package com.torvilio;

import static com.torvilio.RecordsTest.addRecord;
import static com.torvilio.RecordsTest.addTask;
import static com.torvilio.RecordsTest.at;
import static com.torvilio.TestSupport.db;
import static com.torvilio.TestSupport.latestPopup;
import static com.torvilio.TestSupport.latestPopupContent;
import static com.torvilio.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilio.common.ResultCode;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;

/** Time power of a track, light up life (list, tracks and the pushed popup) and ways. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTimePowerTest {

	@Test
	public void timePowerTabsLoadTheirOwnKindAndReplacingSetsTheTracksTimePower() throws Exception {
		String person = TestSupport.unique("tp-person"), org = TestSupport.unique("tp-org"), guest = TestSupport.unique("tp-guest");
		String vision = TestSupport.unique("vision");
		// Track type 1 is what the tabs below sort by recorder kind; type 6 is a vision, which the
		// vision test opens.
		addTrack(TestSupport.otherUser("p"), person, 1, 0);
		addTrack(TestSupport.otherUser("v"), vision, 6, 0);
		// the recorder's kind (organisation 1, invited 2) is set by no path of the app
		User o = TestSupport.otherUser("o"), g = TestSupport.otherUser("g");
		// Written straight into the stored user record before that user's track is added, giving
		// the organisation recorder kind 1 and the invited recorder kind 2.
		db().get("users", o.getUserId()).put("boldType", 1);
		db().get("users", g.getUserId()).put("boldType", 2);
		addTrack(o, org, 1, 0);
		addTrack(g, guest, 1, 0);
		User u = TestSupport.newUser("power");
		String mine = TestSupport.unique("mine");
		// The picking user's own track is type 0 and starts two days back: -2 * 24 * 60 = -2880
		// minutes. addTrack ends it 10080 minutes later, 7200 minutes from now.
		int track = addTrack(u, mine, 0, -2 * 24 * 60);
		// Position 3 goes in only so the result intent can be checked to hand it back unchanged.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TimePower.class).putExtra("trackId", track).putExtra("position", 3);
		TimePower tp = Robolectric.buildActivity(TimePower.class, i).setup().get();
		GridView gv = (GridView) tp.findViewById(R.id.data_list_wrap);
		// The first load mixes recorder kinds, so all three titles must appear before any tab is
		// pressed.
		TestSupport.waitUntil("time powers", () -> titles(gv).containsAll(List.of(person, org, guest)));
		tp.findViewById(R.id.business_power).performClick();
		TestSupport.waitUntil("business", () -> titles(gv).contains(org));
		// Checked after the wait so a tab switch that appended to the old list instead of
		// replacing it would fail here.
		assertFalse(titles(gv).contains(person) || titles(gv).contains(guest));
		assertEquals(tp.getString(R.string.business_power), ((TextView) tp.findViewById(R.id.type_text)).getText().toString());
		tp.findViewById(R.id.special_power).performClick();
		TestSupport.waitUntil("special", () -> titles(gv).contains(guest));
		assertFalse(titles(gv).contains(org) || titles(gv).contains(person));
		tp.findViewById(R.id.normal_power).performClick();
		TestSupport.waitUntil("normal", () -> titles(gv).contains(person));
		assertFalse(titles(gv).contains(org) || titles(gv).contains(guest));
		int at = titles(gv).indexOf(person);
		// The row is built fresh from the adapter, and its description must carry a span in the
		// link colour.
		View item = gv.getAdapter().getView(at, null, gv);
		Spanned des = (Spanned) ((TextView) item.findViewById(R.id.des)).getText();
		assertEquals(tp.getResources().getColor(R.color.linkTextColor),
				des.getSpans(0, des.length(), ForegroundColorSpan.class)[0].getForegroundColor());
		// The listener is called directly with this row, so the replace button that becomes
		// visible is on the same view that is clicked next.
		gv.getOnItemLongClickListener().onItemLongClick(gv, item, at, at);
		assertEquals(View.VISIBLE, item.findViewById(R.id.replace).getVisibility());
		item.findViewById(R.id.replace).performClick();
		// A successful replace finishes the screen, so finishing is the signal that the request
		// has come back.
		TestSupport.waitUntil("replaced", tp::isFinishing);
		assertEquals(ResultCode.REPLACE_TIME_POWER_REFER_SUC, shadowOf(tp).getResultCode());
		Intent result = shadowOf(tp).getResultIntent();
		int chosen = TestSupport.trackId(person);
		assertEquals(chosen, result.getIntExtra("timePowerId", 0));
		assertEquals(3, result.getIntExtra("position", 0));
		assertEquals(track, result.getIntExtra("trackId", 0));
		// dynamicInfo is a JSON string whose state must be 1.
		assertEquals(1, new JSONObject(result.getStringExtra("dynamicInfo")).getInt("state"));
		// Besides the result, the stored track itself now points at the chosen time power.
		assertEquals(chosen, db().get("tracks", track).getInt("timePowerId"));
	}

	@Test
	public void draggingTheNormalListLoadsMoreOfItsOwnKind() throws Exception {
		String person = TestSupport.unique("drag-person"), org = TestSupport.unique("drag-org");
		addTrack(TestSupport.otherUser("p"), person, 1, 0);
		User o = TestSupport.otherUser("o");
		db().get("users", o.getUserId()).put("boldType", 1);
		addTrack(o, org, 1, 0);
		User u = TestSupport.newUser("drag");
		int track = addTrack(u, TestSupport.unique("mine"), 0, -2 * 24 * 60);
		TimePower tp = Robolectric.buildActivity(TimePower.class, new Intent(RuntimeEnvironment.getApplication(), TimePower.class)
				.putExtra("trackId", track)).setup().get();
		GridView gv = (GridView) tp.findViewById(R.id.data_list_wrap);
		TestSupport.waitUntil("time powers", () -> titles(gv).containsAll(List.of(person, org)));
		tp.findViewById(R.id.normal_power).performClick();
		// Waits until the normal tab has both shown the person track and dropped the organisation
		// one.
		TestSupport.waitUntil("normal", () -> titles(gv).contains(person) && !titles(gv).contains(org));
		// Calling the scroll callback directly stands in for a drag, which asks for the next page.
		tp.onScrollStateChanged(gv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// The progress bar going away marks that page load as done, so the check below sees its
		// result.
		TestSupport.waitUntil("next page", () -> tp.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		// The next page keeps the normal filter; the organisation track must still be absent.
		assertFalse(titles(gv).contains(org));
	}

	@Test
	public void visionTabListsVisionsAndAnItemOpensItsProcess() throws Exception {
		String vision = TestSupport.unique("sight");
		addTrack(TestSupport.otherUser("w"), vision, 6, 0);
		User u = TestSupport.newUser("look");
		int track = addTrack(u, TestSupport.unique("own"), 0, 0);
		TimePower tp = Robolectric.buildActivity(TimePower.class,
				new Intent(RuntimeEnvironment.getApplication(), TimePower.class).putExtra("trackId", track)).setup().get();
		GridView gv = (GridView) tp.findViewById(R.id.data_list_wrap);
		// The first load has to land before the tab switch, so the vision list is what gets
		// checked.
		TestSupport.waitUntil("time powers", () -> gv.getAdapter().getCount() > 0);
		tp.findViewById(R.id.vision).performClick();
		TestSupport.waitUntil("visions", () -> titles(gv).contains(vision));
		int at = titles(gv).indexOf(vision);
		// Clicking a vision opens its process screen with the track id, type 6 and its content.
		gv.performItemClick(gv.getAdapter().getView(at, null, gv), at, at);
		Intent open = shadowOf(tp).getNextStartedActivity();
		assertEquals(GeneralTrackProcess.class.getName(), open.getComponent().getClassName());
		assertEquals(TestSupport.trackId(vision), open.getIntExtra("trackId", 0));
		assertEquals(6, open.getIntExtra("trackType", 0));
		assertEquals(vision, open.getStringExtra("trackContent"));
	}

	@Test
	public void lightenDataShowsTodaysListenedRecordsOfTheSignedInUserAndTheTracksThatLightMyLife() throws Exception {
		User other = TestSupport.otherUser("sun");
		// Both tasks start ten minutes ago, so the records land in today's data.
		String heard = TestSupport.unique("sunrise"), start = at(-10);
		// visibleRight -1 makes the other user's task one that can be listened to.
		int b = addTask(other, heard, "visibleRight", "-1", "startTime", start);
		// The record is added with a null time, so its shown time is read back from the returned
		// beginTimeOfCover.
		JSONObject dawn = addRecord(other, b, "first light", null);
		int light = addTrack(other, TestSupport.unique("glow"), 1, 0);
		User u = TestSupport.newUser("light");
		int a = addTask(u, TestSupport.unique("wake"), "startTime", start);
		// The signed-in user's task a listens to the other user's task b, which is how b's records
		// become this user's lighten data.
		RecordsTest.listen(u, a, b);
		Map<String, String> lit = new HashMap<String, String>();
		lit.put("trackId", String.valueOf(light));
		// Registers the glow track as one that lights this user's life; the tracks tab shows it
		// later.
		HttpUtil.postRequest("http://www.app.example/file/addReferenceForLightMyLife.action?", lit, u.getSessionId());
		// someone else signs in on this device afterwards; the screen must still ask as its own user
		TestSupport.otherUser("late");
		LightenData ld = Robolectric.buildActivity(LightenData.class,
				new Intent(RuntimeEnvironment.getApplication(), LightenData.class).putExtra("data", 1)).setup().get();
		ListView lv = (ListView) ld.findViewById(R.id.data_list_wrap);
		// Exactly one row is expected: the single record of the single listened task.
		TestSupport.waitUntil("lighten data", () -> lv.getAdapter().getCount() == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(heard, text(row, R.id.task_topic));
		assertEquals(dawn.getString("beginTimeOfCover"), text(row, R.id.record_time));
		// The second time field shows only the part of beginTimeOfCover after its first space.
		assertEquals(dawn.getString("beginTimeOfCover").split(" ")[1], text(row, R.id.correspond_time));
		assertEquals("first light", text(row, R.id.record_content));
		ld.findViewById(R.id.switch_to_track).performClick();
		// The tracks grid is hidden until the switch is pressed, so the wait also checks that it
		// became visible.
		GridView gv = (GridView) ld.findViewById(R.id.lighten_track_gv);
		TestSupport.waitUntil("tracks", () -> gv.getVisibility() == View.VISIBLE && gv.getAdapter().getCount() == 1);
		gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
		Intent open = shadowOf(ld).getNextStartedActivity();
		assertEquals(GeneralTrackProcess.class.getName(), open.getComponent().getClassName());
		assertEquals(light, open.getIntExtra("trackId", 0));
	}

	@Test
	public void pushedLightenDataPopupStepsThroughTheRecordsAndOpensTheirImages() throws Exception {
		User other = TestSupport.otherUser("moon");
		int b = addTask(other, TestSupport.unique("night"), "visibleRight", "-1", "startTime", at(-10));
		addRecord(other, b, "stars", at(-8));
		// The second record carries one two-byte file, which becomes the single image opened
		// below.
		addRecord(other, b, "comet", at(-6), RecordsTest.files(new byte[][] { { 4, 2 } }));
		User u = TestSupport.newUser("push");
		int a = addTask(u, TestSupport.unique("dream"), "startTime", at(-10));
		RecordsTest.listen(u, a, b);
		// what the alert service hands on: the records of today's lighten data
		JSONObject today = new JSONObject(HttpUtil.getRequest("http://www.app.example/mobileTask/findTodayLigData.action", u.getSessionId()));
		JSONArray pushed = today.getJSONObject("lJsonMaps").getJSONObject("lJsonMap0").getJSONObject("rJsonMaps")
				.getJSONObject("rJsonMap0").getJSONArray("processDataList");
		// size counts the two records pushed for the one listened task.
		assertEquals(2, today.getInt("size"));
		TaskRecord screen = Robolectric.buildActivity(TaskRecord.class, new Intent(RuntimeEnvironment.getApplication(), TaskRecord.class)
				.putExtra("taskId", a).putExtra("taskUserId", u.getUserId()).putExtra("taskTopic", "dream")).setup().get();
		// The broadcast copies what the alert service sends: type LIGHTEN_DATA and the record
		// array as jsonStr. setPackage keeps it inside this app.
		screen.sendBroadcast(new Intent("com.torvilio.Alert.NEWDATA").putExtra("dataType", ResultCode.LIGHTEN_DATA)
				.putExtra("jsonStr", pushed.toString()).setPackage(screen.getPackageName()));
		// The popup counts as shown only once it has the next button, which is what tells the
		// lighten data popup apart from any other.
		TestSupport.waitUntil("popup", () -> latestPopup() != null && latestPopup().isShowing()
				&& latestPopupContent().findViewById(R.id.nex_data) != null);
		View popup = latestPopupContent();
		assertEquals("stars", text(popup, R.id.record_content));
		// On the first record there is nothing before it, so the previous button is not clickable;
		// after one step forward it is.
		assertFalse(popup.findViewById(R.id.pre_data).isClickable());
		popup.findViewById(R.id.nex_data).performClick();
		assertEquals("comet", text(popup, R.id.record_content));
		assertTrue(popup.findViewById(R.id.pre_data).isClickable());
		GridView images = (GridView) popup.findViewById(R.id.record_img_wrap);
		// The listener is called with a null view; only position 0 matters for which image opens.
		images.getOnItemClickListener().onItemClick(images, null, 0, 0);
		ShowImageActivity viewer = TestSupport.next(screen, ShowImageActivity.class);
		assertEquals(1, viewer.getIntent().getStringArrayExtra("imgUrls").length);
		// The viewer gets one URL and labels it 1 of 1.
		assertEquals("1/1", text(viewer.findViewById(android.R.id.content), R.id.image_index));
	}

	@Test
	public void wayShowsItsTaskLinksToItsFatherWayAndIsLikedOnce() throws Exception {
		User u = TestSupport.newUser("way");
		String father = TestSupport.unique("method"), child = TestSupport.unique("step");
		int f = addTask(u, father, "visibleRight", "-1");
		// The child task names the father through fatherTaskId, which gives the way screen its
		// father link.
		int c = addTask(u, child, "visibleRight", "-1", "fatherTaskId", String.valueOf(f));
		// The plain task is never made a way; it is used at the end for the screen's empty state.
		int plain = addTask(u, TestSupport.unique("plain"));
		toWay(u, f);
		toWay(u, c);
		WayInfo way = Robolectric.buildActivity(WayInfo.class, new Intent(RuntimeEnvironment.getApplication(), WayInfo.class)
				.putExtra("taskId", c).putExtra("taskUserId", u.getUserId()).putExtra("tabIndex", 0)).setup().get();
		// The topic is read from the whole content view once the way has loaded.
		TestSupport.waitUntil("way", () -> child.equals(text(way.findViewById(android.R.id.content), R.id.task_topic)));
		assertEquals(View.VISIBLE, way.findViewById(R.id.father_task_wrap).getVisibility());
		TextView like = (TextView) way.findViewById(R.id.task_like);
		assertEquals("0", like.getText().toString());
		like.performClick();
		// A like raises the count from 0 to 1 and then turns the button off, so a second like is
		// not possible.
		TestSupport.waitUntil("liked", () -> "1".equals(like.getText().toString()));
		assertFalse(like.isClickable());
		// The process button opens TaskRecord for the child with its task id and topic.
		way.findViewById(R.id.to_pro).performClick();
		Intent pro = shadowOf(way).getNextStartedActivity();
		assertEquals(TaskRecord.class.getName(), pro.getComponent().getClassName());
		assertEquals(c, pro.getIntExtra("taskId", 0));
		assertEquals(child, pro.getStringExtra("taskTopic"));
		way.findViewById(R.id.father_task_topic).performClick();
		// Tapping the father's topic opens another WayInfo, fetched here as the next started
		// activity.
		WayInfo up = TestSupport.next(way, WayInfo.class);
		TestSupport.waitUntil("father way", () -> father.equals(text(up.findViewById(android.R.id.content), R.id.task_topic)));
		// The edit menu item starts EditTask and also finishes this way screen.
		shadowOf(up).clickMenuItem(R.id.action_task_edit);
		assertEquals(EditTask.class.getName(), shadowOf(up).getNextStartedActivity().getComponent().getClassName());
		assertTrue(up.isFinishing());
		WayInfo none = Robolectric.buildActivity(WayInfo.class, new Intent(RuntimeEnvironment.getApplication(), WayInfo.class)
				.putExtra("taskId", plain)).setup().get();
		// A task that is not a way shows no_task and hides the content wrap.
		TestSupport.waitUntil("not a way", () -> none.findViewById(R.id.no_task).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.task_content_wrap).getVisibility());
	}

	// ---- helpers ----

	/** Adds a public track as AddTrackItem sends it, starting the minutes given from now; returns its id. */
	private static int addTrack(User user, String content, int trackType, int startMinutes) throws Exception {
		// The end is fixed at seven days after the start (7 * 24 * 60 = 10080 minutes);
		// visibleRight -1 marks the track public, as the tasks above are.
		return TestSupport.addTrack(user, content, "startTime", at(startMinutes), "endTime", at(startMinutes + 7 * 24 * 60),
				"visibleRight", "-1", "trackType", String.valueOf(trackType));
	}

	/** Makes the task a way, as TaskRecord's transToWay asks. */
	private static void toWay(User u, int task) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("taskId", String.valueOf(task));
		HttpUtil.postRequest("http://www.app.example/mobileTask/transMUserTaskToWay.action?", p, u.getSessionId());
	}

	/** The titles of the grid's items, as its adapter shows them. */
	private static List<String> titles(GridView gv) {
		List<String> out = new ArrayList<String>();
		// If the adapter is not set yet this returns an empty list, so the waitUntil checks can
		// poll from the moment the activity is built.
		for (int i = 0; gv.getAdapter() != null && i < gv.getAdapter().getCount(); i++)
			out.add(text(gv.getAdapter().getView(i, null, gv), R.id.title));
		return out;
	}
}
