/*
 * Robolectric tests drive the app's track screens against the test server that HttpUtil reaches
 * and check both the views and the rows in TestSupport.server().db. The screens covered are
 * today's tab in MainActivity, the add and edit forms, the owner's timeline (TrackRecord), another
 * user's view (GeneralTrackProcess), the full and search lists, similar tracks and TrackInfo.
 * Helpers at the bottom build the state first: login makes a fresh account the app's user, and
 * addTrack and addRecord post the same requests the app's forms post, then read ids back from the
 * newest rows. Each test creates its activities only after its data exists, because screens load
 * on creation. Loads are asynchronous, so assertions follow TestSupport.waitUntil, waitForToast or
 * waitForDialog.
 */
package com.torvilio;

import static com.torvilio.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.torvilio.util.PreferenceUtil;

/** Tracks, their timelines and other users' tracks, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
	/**
	 * Base of every direct request the helpers send. It must match the host HttpUtil's calls
	 * reach, or the helpers' rows land where the screens never look.
	 */
	private static final String HOST = "http://www.app.example";

	// ---- Today's tracks tab (TracksFragment in MainActivity) ----

	@Test
	public void tracksTabListsTodaysTracksFirstAndCachesTheDay() throws Exception {
		// The account must exist and be the app's user before MainActivity is built, since the tab
		// loads for the current user on setup.
		User u = login("tk");
		// This track starts ten days ahead and has a planned end, while the next starts now with
		// no end. Only the second begins today, which is why the cached count below is "1"
		// although two rows show.
		addTrack(u, "later walk", time(10), time(11), 0, 0);
		addTrack(u, "morning run", time(0), "", 0, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Rows appear only after the asynchronous load, so children are counted inside waitUntil
		// rather than read straight away.
		ListView lv = (ListView) main.findViewById(R.id.track_list);
		TestSupport.waitUntil("two track rows", () -> lv.getChildCount() == 2);
		assertEquals("morning run", text(lv.getChildAt(0), R.id.track_title));
		assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.track_plan_time).getVisibility());
		assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.track_plan_time).getVisibility());
		// Per-user preference file: the common prefix followed by the numeric user id, so two
		// accounts never share a cached day.
		String prefs = "TorvilioAndroidCommon_" + u.getUserId();
		// The tab stores how many of today's tracks it fetched. Here that is one, the "morning
		// run"; the "later walk" starts in ten days.
		assertEquals("1", PreferenceUtil.getString(main, prefs, "TODAY_TRACK_COUNT"));
		// The stored day is today's date in yyyy-MM-dd. A later load on the same date uses this
		// cache instead of asking the server.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
				PreferenceUtil.getString(main, prefs, "TODAY_TRACKS_DATE"));
	}

	@Test
	public void sameDayTabIsShownFromTheCache() throws Exception {
		User u = login("tc");
		addTrack(u, "cached one", time(0), "", 0, 0);
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv1 = (ListView) first.findViewById(R.id.track_list);
		TestSupport.waitUntil("first list", () -> lv1.getChildCount() == 1);
		// Posted straight to the server, bypassing the app, so the cached day in preferences still
		// says one track.
		addTrack(u, "added elsewhere", time(0), "", 0, 0);
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv2 = (ListView) again.findViewById(R.id.track_list);
		// The second MainActivity still shows one row: same date and same user, so the list comes
		// from the cache and the newly added track stays hidden.
		TestSupport.waitUntil("cached list", () -> lv2.getChildCount() == 1);
		assertEquals("cached one", text(lv2.getChildAt(0), R.id.track_title));
	}

	@Test
	public void failedTabLoadRetriesOnTap() throws Exception {
		addTrack(login("tf"), "after retry", time(0), "", 0, 0);
		// getUser_2 hands back the live user object that the app sends requests with. Changing its
		// session below changes what the tab sends.
		User u = MainApplication.getInstance().getUser_2();
		String session = u.getSessionId();
		// With a session the server does not know, the tab's load fails and no_datas turns into a
		// clickable retry showing load_exception.
		u.setSessionId("expired");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView noDatas = (TextView) main.findViewById(R.id.no_datas);
		TestSupport.waitUntil("failure", () -> noDatas.isClickable());
		assertEquals(main.getString(R.string.load_exception), noDatas.getText().toString());
		// The real session goes back before the tap; otherwise the retry would fail again and the
		// list would stay empty.
		u.setSessionId(session);
		noDatas.performClick();
		ListView lv = (ListView) main.findViewById(R.id.track_list);
		TestSupport.waitUntil("list after retry", () -> lv.getChildCount() == 1);
		assertEquals("after retry", text(lv.getChildAt(0), R.id.track_title));
	}

	@Test
	public void emptyTabAddsATrackAndReloads() throws Exception {
		// A fresh account with no tracks, so the tab falls into its empty state: add_new_track
		// shown and the noTrackTip text.
		login("te");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View add = main.findViewById(R.id.add_new_track);
		TestSupport.waitUntil("empty state", () -> add.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.noTrackTip), ((TextView) main.findViewById(R.id.no_datas)).getText().toString());
		add.performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
		// Robolectric records a request code only for startActivityForResult. A non-negative value
		// proves the tab expects a result back.
		assertTrue("AddTrackItem must be started for its result", forResult.requestCode >= 0);
		Intent started = forResult.intent;
		assertEquals(AddTrackItem.class.getName(), started.getComponent().getClassName());
		AddTrackItem form = Robolectric.buildActivity(AddTrackItem.class, started).setup().get();
		((EditText) form.findViewById(R.id.track_content)).setText("first focus");
		submit(form);
		// Hands the form's result code and intent to MainActivity as its activity result. This is
		// the step that makes the tab reload and show the new track.
		shadowOf(main).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ListView lv = (ListView) main.findViewById(R.id.track_list);
		TestSupport.waitUntil("reloaded list", () -> lv.getChildCount() == 1);
		assertEquals("first focus", text(lv.getChildAt(0), R.id.track_title));
	}

	@Test
	public void aTrackAddedAfterTheScreenTurnsShowsInTheRestoredTab() throws Exception {
		login("tr");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitUntil("empty state", () -> screen.get().findViewById(R.id.add_new_track).getVisibility() == View.VISIBLE);
		// recreate() rebuilds the activity as a configuration change does. The menu click and the
		// result below must reach the new instance, not the discarded one.
		MainActivity main = screen.recreate().get();
		shadowOf(main).clickMenuItem(R.id.action_add_track);
		AddTrackItem form = TestSupport.next(main, AddTrackItem.class);
		((EditText) form.findViewById(R.id.track_content)).setText("after turning");
		submit(form);
		// returnResult delivers the closed form's result to the recreated MainActivity.
		TestSupport.returnResult(form, main);
		ListView lv = (ListView) main.findViewById(R.id.track_list);
		TestSupport.waitUntil("reloaded list", () -> lv.getChildCount() == 1);
		assertEquals("after turning", text(lv.getChildAt(0), R.id.track_title));
	}

	@Test
	public void aTrackWithNoCompareOpensTimePowerFromTheTabAndGetsOne() throws Exception {
		// A unique title lets the TimePower grid be searched by text even when earlier tests left
		// other tracks on the shared server.
		String power = TestSupport.unique("power");
		User other = login("tpo");
		// A public track of type 1 from another user gets one record three days back. That
		// record's text, "set out", later appears in the compare line.
		addRecord(other, taskOf(addTrack(other, power, time(-2), time(5), 1, -1)), "set out", time(-3));
		// Logging in again makes this second account the app's user, and its tab shows only its
		// own track.
		addTrack(login("tpc"), "own way", time(0), "", 0, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = (ListView) main.findViewById(R.id.track_list);
		TestSupport.waitUntil("track row", () -> lv.getChildCount() == 1);
		// Without a chosen compare track, the row's dynamic compare panel starts hidden.
		assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.track_process_dynamic).getVisibility());
		TestSupport.tap(lv.getChildAt(0), R.id.track_process_compare_change);
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		// TimePower is built from the intent the tab started for a result, so it carries the
		// extras the tab sent.
		TimePower tp = Robolectric.buildActivity(TimePower.class, started).setup().get();
		GridView gv = (GridView) tp.findViewById(R.id.data_list_wrap);
		TestSupport.waitUntil("time powers", () -> TestSupport.position(gv, R.id.title, power) >= 0);
		int at = TestSupport.position(gv, R.id.title, power);
		// The adapter builds a fresh item view. The long-click is fired with that same view, so
		// its replace button is the one made visible.
		View item = gv.getAdapter().getView(at, null, gv);
		gv.getOnItemLongClickListener().onItemLongClick(gv, item, at, at);
		item.findViewById(R.id.replace).performClick();
		TestSupport.waitUntil("replaced", tp::isFinishing);
		// The request code of `started` is not passed here; the result goes back using the
		// original intent plus TimePower's code and data, which the tab reads to set the compare.
		shadowOf(main).receiveResult(started, shadowOf(tp).getResultCode(), shadowOf(tp).getResultIntent());
		TestSupport.waitUntil("the compare shown", () -> lv.getChildAt(0).findViewById(R.id.track_process_dynamic).getVisibility() == View.VISIBLE);
		// The compare text ends with the other track's latest record, prefixed by the label the
		// row uses for "at this moment".
		assertTrue(text(lv.getChildAt(0), R.id.track_process_dynamic_cont).endsWith("此时：set out"));
	}

	// ---- Add and edit a track ----

	@Test
	public void addTrackFromMenuStoresTypeVisibilityAndRanking() throws Exception {
		User u = login("ta");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_add_track);
		AddTrackItem form = TestSupport.next(main, AddTrackItem.class);
		((EditText) form.findViewById(R.id.track_content)).setText("grandma's garden");
		String end = time(5);
		((EditText) form.findViewById(R.id.estimate_end)).setText(end);
		((Spinner) form.findViewById(R.id.track_item_types)).setSelection(2);
		((CheckBox) form.findViewById(R.id.ranking)).setChecked(true);
		// submit leaves the visibility spinner as it is, which is why visibleRight is stored as 0
		// below.
		submit(form);
		// ADD_TRACK_SUC is the code the form returns to its caller after a successful add.
		assertEquals(ResultCode.ADD_TRACK_SUC, shadowOf(form).getResultCode());
		JSONObject t = lastRow("tracks");
		assertEquals("grandma's garden", t.getString("content"));
		assertEquals(u.getUserId(), t.getInt("userId"));
		assertEquals(2, t.getInt("trackType"));
		// The checked ranking box is sent as isJoinedToAggrAndRank = 1.
		assertEquals(1, t.getInt("isJoinedToAggrAndRank"));
		assertEquals(0, t.getInt("visibleRight"));
		// The end time typed into the form reaches the server unchanged, as the same string.
		assertEquals(end, t.getString("endTime"));
	}

	@Test
	public void emptyContentIsRefusedAndCancelClosesTheForms() throws Exception {
		User u = login("tr");
		// Row count taken before anything happens. Only the addTrack at 204 may add to it, so the
		// final check proves neither the empty add nor the cancelled edit saved a row.
		int before = TestSupport.server().db.rows("tracks").size();
		AddTrackItem form = Robolectric.buildActivity(AddTrackItem.class).setup().get();
		form.findViewById(R.id.do_add).performClick();
		// An empty content field is refused with this toast, and the form stays open.
		TestSupport.waitForToast("焦点内容不能为空！");
		assertFalse(form.isFinishing());
		form.findViewById(R.id.do_cancle).performClick();
		assertTrue(form.isFinishing());
		int id = addTrack(u, "kept as is", time(0), time(1), 0, 0);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditTrackItem.class).putExtra("trackId", id);
		EditTrackItem edit = Robolectric.buildActivity(EditTrackItem.class, i).setup().get();
		EditText content = (EditText) edit.findViewById(R.id.track_content);
		// EditTrackItem fetches the track by id asynchronously, so the field is compared only
		// after it fills.
		TestSupport.waitUntil("track loaded", () -> "kept as is".equals(content.getText().toString()));
		content.setText("not saved");
		// Cancel closes the edit form without sending the changed text, as the server row checked
		// at 213 shows.
		edit.findViewById(R.id.do_cancle).performClick();
		assertTrue(edit.isFinishing());
		assertEquals(before + 1, TestSupport.server().db.rows("tracks").size());
		assertEquals("kept as is", TestSupport.server().db.get("tracks", id).getString("content"));
	}

	@Test
	public void editTrackFromTimelineMenuSavesWithTheSessionAndKeepsItsState() throws Exception {
		User owner = login("eo");
		// Type 1 with visibility -1 is shown later as "visible to everyone" and as the type label
		// checked at 231.
		int id = addTrack(owner, "old words", time(0), time(2), 1, -1);
		// Another login: the process's cookies now belong to someone else, so only the session sent counts.
		login("ex");
		// The owner becomes the app's user again while the process's cookies still belong to the
		// second login. A save that works here had to carry the owner's session explicitly.
		MainApplication.getInstance().setUser(owner);
		TrackRecord rec = openTrack(owner, id, "old words", 1);
		shadowOf(rec).clickMenuItem(R.id.action_proc_edit);
		EditTrackItem edit = TestSupport.next(rec, EditTrackItem.class);
		EditText content = (EditText) edit.findViewById(R.id.track_content);
		Spinner rights = (Spinner) edit.findViewById(R.id.visible_rights);
		// The visibility spinner gets its adapter only once the user's groups are loaded. Reading
		// its selection earlier would fail.
		TestSupport.waitUntil("track and groups", () -> "old words".equals(content.getText().toString())
				&& rights.getAdapter() != null);
		assertEquals("所有人可见", rights.getSelectedItem().toString());
		assertEquals("时间的故事", text(edit.getWindow().getDecorView(), R.id.track_item_type));
		content.setText("new words");
		edit.findViewById(R.id.do_add).performClick();
		TestSupport.waitUntil("saved", edit::isFinishing);
		assertEquals(ResultCode.UP_TRACK_SUC, shadowOf(edit).getResultCode());
		JSONObject t = TestSupport.server().db.get("tracks", id);
		assertEquals("new words", t.getString("content"));
		// Editing the content leaves trackItemState at 0 and visibleRight at -1: the form keeps
		// the track's other fields as they were.
		assertEquals(0, t.getInt("trackItemState"));
		assertEquals(-1, t.getInt("visibleRight"));
		// Feeding the edit result to TrackRecord makes it set its own result UP_TRACK_SUC carrying
		// the new text. This is how the tab learns of the change.
		shadowOf(rec).receiveResult(edit.getIntent(), ResultCode.UP_TRACK_SUC, shadowOf(edit).getResultIntent());
		assertEquals(ResultCode.UP_TRACK_SUC, shadowOf(rec).getResultCode());
		assertEquals("new words", shadowOf(rec).getResultIntent().getStringExtra("trackContent"));
	}

	// ---- My track's timeline (TrackRecord) ----

	@Test
	public void trackOpensFromTabWithNewestRecordLastAndTakesAQuickRecord() throws Exception {
		User u = login("tl");
		int id = addTrack(u, "daily notes", time(-3), time(2), 0, 0);
		// Records with history times two days and one day back, so their order is set by time
		// rather than by insertion.
		addRecord(u, taskOf(id), "older", time(-2));
		addRecord(u, taskOf(id), "newer", time(-1));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView tracks = (ListView) main.findViewById(R.id.track_list);
		TestSupport.waitUntil("track row", () -> tracks.getChildCount() == 1);
		tracks.getChildAt(0).performClick();
		TrackRecord rec = TestSupport.next(main, TrackRecord.class);
		// recordList is read directly from the activity. It is null until the first load, hence
		// the null check.
		TestSupport.waitUntil("timeline", () -> rec.recordList != null && rec.recordList.size() == 2);
		// The timeline lists oldest first, so the newest record sits at the bottom.
		assertEquals("older", rec.recordList.get(0).getString("content"));
		assertEquals("newer", rec.recordList.get(1).getString("content"));
		((EditText) rec.findViewById(R.id.record_input)).setText("just now");
		rec.findViewById(R.id.sub_record).performClick();
		// The quick record is appended, becoming index 2 after the two loaded ones, without
		// reloading the timeline.
		TestSupport.waitForToast("添加成功！");
		assertEquals(3, rec.recordList.size());
		assertEquals("just now", rec.recordList.get(2).getString("content"));
		// The record row belongs to the logged-in user, proving the quick add sent this user's
		// session.
		assertEquals(u.getUserId(), lastRow("records").getInt("userId"));
	}

	@Test
	public void firstRecordOfAnEmptyTrackIsShown() throws Exception {
		User u = login("t0");
		int id = addTrack(u, "nothing yet", time(0), "", 0, 0);
		TrackRecord rec = openTrack(u, id, "nothing yet", 0);
		View noRecords = rec.findViewById(R.id.no_records);
		// With no records the timeline shows no_records instead of the list.
		TestSupport.waitUntil("empty timeline", () -> noRecords.getVisibility() == View.VISIBLE);
		((EditText) rec.findViewById(R.id.record_input)).setText("the first");
		rec.findViewById(R.id.sub_record).performClick();
		// After the first record the empty view must hide and data_wrap must show, or the new
		// record would stay invisible.
		TestSupport.waitUntil("first record shown", () -> rec.recordList.size() == 1
				&& noRecords.getVisibility() == View.GONE && rec.findViewById(R.id.data_wrap).getVisibility() == View.VISIBLE);
		assertEquals("the first", rec.recordList.get(0).getString("content"));
		// The send button is clickable again after the add, so a second record can follow.
		assertTrue(rec.findViewById(R.id.sub_record).isClickable());
	}

	@Test
	public void scrollingToTheTopLoadsTheOlderPage() throws Exception {
		User u = login("tp");
		// Twelve records r1 to r12, one hour apart. The first page holds ten of them.
		TrackRecord rec = openTrack(u, trackWithRecords(u, "paged", 12), "paged", 0);
		ListView lv = (ListView) rec.findViewById(R.id.record_lv);
		TestSupport.waitUntil("first page", () -> rec.recordList != null && rec.recordList.size() == 10);
		// The first page is the newest ten, r3 to r12, oldest first.
		assertEquals("r3", rec.recordList.get(0).getString("content"));
		lv.setSelection(0);
		TestSupport.waitUntil("list at the top", () -> lv.getFirstVisiblePosition() == 0 && lv.getChildCount() > 0);
		// The listener is called by hand with IDLE after the list reaches position 0, which is the
		// condition for asking for the older page.
		scrollListener(lv).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitUntil("older page", () -> rec.recordList.size() == 12);
		// The older page, r1 and r2, is put in front, so the full order stays oldest first: r1 at
		// 0, r12 at 11.
		assertEquals("r1", rec.recordList.get(0).getString("content"));
		assertEquals("r12", rec.recordList.get(11).getString("content"));
	}

	@Test
	public void touchingTheTimeAxisJumpsToOlderRecords() throws Exception {
		User u = login("tx");
		TrackRecord rec = openTrack(u, trackWithRecords(u, "axis", 12), "axis", 0);
		TestSupport.waitUntil("first page", () -> rec.recordList != null && rec.recordList.size() == 10);
		View axis = rec.findViewById(R.id.time_line_pointer_wrap);
		long t = SystemClock.uptimeMillis();
		// A down and an up at x = 5 on the time axis wrap select a period. The timeline then loads
		// that period's records, here all twelve.
		axis.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 0, 0));
		axis.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 0, 0));
		TestSupport.waitUntil("records of the period", () -> rec.recordList.size() == 12);
		assertEquals("r1", rec.recordList.get(0).getString("content"));
		// The selected time label shows the cover start time of the record at index 1 of the
		// loaded list.
		assertEquals(rec.recordList.get(1).getString("beginTimeOfCover"),
				((TextView) rec.findViewById(R.id.selected_time)).getText().toString());
		rec.findViewById(R.id.selected_time).performClick();
		// Tapping the selected time opens the expanded axis layer.
		assertEquals(View.VISIBLE, rec.findViewById(R.id.layer_time_axis_expanded).getVisibility());
		// A long press on a record loaded this way looks up its comments.
		longPress(rec, 0);
		// The long press marks the record with findComment once its comments have been looked up.
		TestSupport.waitUntil("its comments sought", () -> rec.recordList.get(0).optBoolean("findComment"));
	}

	@Test
	public void aVisionTracksRecordsNameTheirAuthors() throws Exception {
		User author = login("va");
		// The second login makes the owner the app's user. The author's session is still used
		// directly for the post below.
		User owner = login("vo");
		// Type 6 with visibility -1: a track of the vision kind that accepts records from other
		// users.
		int id = addTrack(owner, "a sight", time(-3), time(2), 6, -1);
		Map<String, String> p = new HashMap<String, String>();
		p.put("trackItemId", id + "");
		p.put("recordContent", "seen too");
		// The author posts a vision record with one image file, using the author's own session.
		// The record therefore belongs to the author while the track belongs to the owner.
		HttpUtil.postFileRequest(HOST + "/mobileTask/addVisionRecord.action", p,
				Arrays.asList(new File(SocialPostTest.png(0xff336699))), author.getSessionId());
		TrackRecord rec = openTrack(owner, id, "a sight", 6);
		ListView lv = (ListView) rec.findViewById(R.id.record_lv);
		TestSupport.waitUntil("the record", () -> rec.recordList != null && rec.recordList.size() == 1);
		// Row 0 is built directly from the adapter. Its title names the record's author by user
		// name, not the track's owner.
		assertEquals("由用户" + author.getUserName() + "记录", text(lv.getAdapter().getView(0, null, lv), R.id.record_title));
	}

	@Test
	public void editedNewestRecordStaysAtTheBottom() throws Exception {
		User u = login("tu");
		int id = addTrack(u, "edits", time(-3), time(2), 0, 0);
		addRecord(u, taskOf(id), "a", time(-2));
		addRecord(u, taskOf(id), "b", time(-1));
		TrackRecord rec = openTrack(u, id, "edits", 0);
		TestSupport.waitUntil("timeline", () -> rec.recordList != null && rec.recordList.size() == 2);
		// Editing the newest record must keep it at index 1 and not add a copy; the size stays 2.
		editContent(rec, 1, "b edited");
		assertEquals(2, rec.recordList.size());
		assertEquals("b edited", rec.recordList.get(1).getString("content"));
	}

	@Test
	public void editedMiddleRecordKeepsItsPlaceBeforeTheNewest() throws Exception {
		User u = login("tv");
		int id = addTrack(u, "order", time(-4), time(2), 0, 0);
		addRecord(u, taskOf(id), "a", time(-3));
		addRecord(u, taskOf(id), "b", time(-2));
		addRecord(u, taskOf(id), "c", time(-1));
		TrackRecord rec = openTrack(u, id, "order", 0);
		TestSupport.waitUntil("timeline", () -> rec.recordList != null && rec.recordList.size() == 3);
		// The edited middle record keeps index 1, and the newest record "c" stays after it at
		// index 2.
		editContent(rec, 1, "b edited");
		assertEquals("b edited", rec.recordList.get(1).getString("content"));
		assertEquals("c", rec.recordList.get(2).getString("content"));
	}

	@Test
	public void recordIsTurnedIntoAWayAndDeleted() throws Exception {
		User u = login("td");
		int id = addTrack(u, "manage", time(-3), time(2), 0, 0);
		addRecord(u, taskOf(id), "keep", time(-2));
		// dataId from the returned processDataDto is the record's row id, used at 386 to confirm
		// the deletion on the server.
		int dropId = addRecord(u, taskOf(id), "drop", time(-1)).getInt("dataId");
		// the track's task made a way, as TaskInfo and TaskRecord do
		Map<String, String> p = new HashMap<String, String>();
		p.put("taskId", taskOf(id) + "");
		// The track's task is turned into a way before the timeline opens.
		HttpUtil.postRequest(HOST + "/mobileTask/transMUserTaskToWay.action?", p, u.getSessionId());
		TrackRecord rec = openTrack(u, id, "manage", 0);
		TestSupport.waitUntil("timeline", () -> rec.recordList != null && rec.recordList.size() == 2);
		longPress(rec, 1);
		// The popup's options depend on the social info loaded for the selected record.
		// findComment on curSelectRecordObj signals that load is done.
		TestSupport.waitUntil("social info", () -> rec.curSelectRecordObj.optBoolean("findComment"));
		View toWay = latestPopup().getContentView().findViewById(R.id.to_way);
		assertEquals(View.VISIBLE, toWay.getVisibility());
		toWay.performClick();
		TestSupport.waitForToast("提取记录到方法成功！");
		// Extracting the record adds its text to the task's content on the server.
		assertTrue(TestSupport.server().db.get("tasks", taskOf(id)).getString("content").contains("drop"));
		longPress(rec, 1);
		// A second long press opens a fresh popup. latestPopup picks that newest one, not the
		// first.
		latestPopup().getContentView().findViewById(R.id.do_del).performClick();
		TestSupport.waitForToast("删除成功！");
		assertEquals(1, rec.recordList.size());
		assertEquals("keep", rec.recordList.get(0).getString("content"));
		// db.get returns null for a deleted id, so the record row is gone, not just hidden.
		assertEquals(null, TestSupport.server().db.get("records", dropId));
	}

	@Test
	public void timelineMenuLightsInfoProposeEchoQrAndShare() throws Exception {
		User u = login("tm");
		int id = addTrack(u, "menu track", time(0), "", 0, 0);
		TrackRecord rec = openTrack(u, id, "menu track", 0);
		// Waiting for the empty state makes sure the load has finished before the menu is read.
		TestSupport.waitUntil("loaded", () -> rec.findViewById(R.id.no_records).getVisibility() == View.VISIBLE);
		// The owner's menu titles in order. Compare with the shorter list a stranger gets at 431.
		assertEquals("践行 点亮 私信 回应 修改焦点 焦点信息 推荐 执行 二维码 倾听 分享到新浪微博", TestSupport.menuTitles(rec));
		shadowOf(rec).clickMenuItem(R.id.action_light);
		TestSupport.waitForToast("已经开始陪伴你，让它点亮你的生活！");
		shadowOf(rec).clickMenuItem(R.id.action_light);
		// The second tap on light gives the "started again" toast, so the action toggles state
		// rather than repeating the first message.
		TestSupport.waitForToast("已经重新开始陪伴你！");
		shadowOf(rec).clickMenuItem(R.id.action_proc_info);
		TestSupport.waitUntil("info panel", () -> {
			Fragment f = rec.getSupportFragmentManager().findFragmentByTag("trackInfo");
			return f != null && f.getView() != null && "menu track".equals(text(f.getView(), R.id.track_content));
		});
		View panel = rec.getSupportFragmentManager().findFragmentByTag("trackInfo").getView();
		// Visibility 0 is shown as visible only to oneself, and type 0 with the label checked
		// next.
		assertEquals("自身可见", text(panel, R.id.track_visible_right));
		assertEquals("我的坚持", text(panel, R.id.track_type));
		shadowOf(rec).clickMenuItem(R.id.action_proc_propose);
		// Propose receives the track's task id, not the track id.
		assertEquals(taskOf(id), TestSupport.latestStarted(rec, Propose.class).getIntExtra("taskId", 0));
		shadowOf(rec).clickMenuItem(R.id.action_proc_echo);
		Intent echo = TestSupport.latestStarted(rec, Echo.class);
		assertEquals(id, echo.getIntExtra("trackId", 0));
		assertEquals(taskOf(id), echo.getIntExtra("taskId", 0));
		shadowOf(rec).clickMenuItem(R.id.action_qr_code);
		// The QR code is shown in a popup window, not a new activity.
		assertTrue(latestPopup().isShowing());
		shadowOf(rec).clickMenuItem(R.id.action_track_share_sinna);
		assertTrue(TestSupport.latestStarted(rec, WBShareActivity.class).getStringExtra("shareStr").contains("menu track"));
	}

	// ---- Another user's track (GeneralTrackProcess / OthersTrackRecord) ----

	@Test
	public void strangerSeesAPublicTrackAnonymouslyAndRequestsACopy() throws Exception {
		User owner = login("ow");
		int id = addTrack(owner, "public trail", time(-1), time(3), 0, -1);
		// An empty history time means the record is stamped now.
		addRecord(owner, taskOf(id), "owner note", "");
		login("st");
		GeneralTrackProcess g = openOthers(id, 0, "public trail");
		TestSupport.waitUntil("timeline", () -> g.recordList != null && g.recordList.size() == 1);
		// A non-owner gets no operation bar.
		assertEquals(View.GONE, g.findViewById(R.id.process_oper_wrap).getVisibility());
		assertEquals("践行 点亮 私信 推荐 二维码 倾听 分享到新浪微博", TestSupport.menuTitles(g));
		assertEquals("public trail", text(g.getSupportFragmentManager().findFragmentByTag("trackInfo").getView(), R.id.track_content));
		shadowOf(g).clickMenuItem(R.id.action_copy);
		View popup = latestPopup().getContentView();
		((EditText) popup.findViewById(R.id.request_content)).setText("may I walk it too?");
		popup.findViewById(R.id.do_sure).performClick();
		TestSupport.waitForToast("请求践行焦点发送成功！");
		// The copy request is stored with the track id and the owner as the user who must answer
		// it.
		JSONObject req = lastRow("trackCopyRequests");
		assertEquals(id, req.getInt("trackItemId"));
		assertEquals(owner.getUserId(), req.getInt("responseUserId"));
		shadowOf(g).clickMenuItem(R.id.action_light);
		TestSupport.waitForToast("已经开始陪伴你，让它点亮你的生活！");
	}

	@Test
	public void namedViewerSeesTheOwnerAndIsOfferedToListenToTheValue() throws Exception {
		User owner = login("on");
		int id = addTrack(owner, "value of a cup", time(-1), time(3), 8, -1);
		User friend = login("fr");
		// The friendship request is sent with the friend's session. The friend is still the app's
		// user from the login above.
		HttpUtil.postRequest(HOST + "/friends/addFriend.action?friendId=" + owner.getUserId(), null, friend.getSessionId());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GeneralTrackProcess.class).putExtra("trackId", id)
				.putExtra("trackType", 8).putExtra("trackContent", "value of a cup").putExtra("trackValueType", "杯子");
		GeneralTrackProcess g = Robolectric.buildActivity(GeneralTrackProcess.class, i).setup().get();
		// For type 8 the screen asks whether to listen to the named value as soon as it opens.
		TestSupport.waitForDialog("倾听到 杯子 价值焦点？");
		View panel = g.getSupportFragmentManager().findFragmentByTag("trackInfo").getView();
		// The info panel names the track's owner.
		assertEquals(owner.getUserName(), text(panel, R.id.track_user));
	}

	@Test
	public void privateTrackIsRefusedToOthersAndOpenToItsOwner() throws Exception {
		User owner = login("op");
		// Visibility 0 makes the track private to its owner.
		int id = addTrack(owner, "private trail", time(-1), time(3), 0, 0);
		addRecord(owner, taskOf(id), "mine only", "");
		login("ov");
		GeneralTrackProcess refused = openOthers(id, 0, "private trail");
		TextView noTask = (TextView) refused.getSupportFragmentManager().findFragmentByTag("trackInfo").getView()
				.findViewById(R.id.no_task);
		// The refusal is shown in both places: the info panel's no_task text and the empty
		// timeline view.
		TestSupport.waitUntil("refusal", () -> refused.getString(R.string.track_refuse_access).equals(noTask.getText().toString())
				&& refused.findViewById(R.id.no_records).getVisibility() == View.VISIBLE);
		assertTrue(refused.recordList == null || refused.recordList.isEmpty());
		// The same track opened by its owner shows the timeline and the operation bar.
		MainApplication.getInstance().setUser(owner);
		GeneralTrackProcess own = openOthers(id, 0, "private trail");
		TestSupport.waitUntil("own timeline", () -> own.recordList != null && own.recordList.size() == 1);
		assertEquals(View.VISIBLE, own.findViewById(R.id.process_oper_wrap).getVisibility());
	}

	// ---- All my tracks, search and similar tracks ----

	@Test
	public void myTracksPageOnScrollAndOpenTheTimelineWithItsType() throws Exception {
		User u = login("my");
		for (int n = 1; n <= 17; n++)
			addTrack(u, "mine " + n, time(0), time(1), n == 17 ? 6 : 0, 0);
		MyTrackItems my = Robolectric.buildActivity(MyTrackItems.class).setup().get();
		ListView lv = (ListView) my.findViewById(R.id.track_list);
		// The first page holds fifteen tracks.
		TestSupport.waitUntil("first page", () -> my.trackList != null && my.trackList.size() == 15);
		lv.setSelection(14);
		TestSupport.waitUntil("list at the end", () -> lv.getLastVisiblePosition() == 14);
		// An IDLE scroll state with the last row (index 14) visible asks for the next page. That
		// page brings the remaining two, 15 + 2 = 17.
		scrollListener(lv).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitUntil("second page", () -> my.trackList.size() == 17);
		// The progress bar hides once the second page has arrived.
		assertEquals(View.GONE, my.findViewById(R.id.progress_bar).getVisibility());
		lv.setSelection(0);
		TestSupport.waitUntil("list at the top", () -> lv.getFirstVisiblePosition() == 0 && lv.getChildCount() > 0);
		// Row 0 is "mine 17", the last track added, so the list shows the newest first.
		assertEquals("mine 17", text(lv.getChildAt(0), R.id.track_title));
		lv.getChildAt(0).performClick();
		Intent open = TestSupport.latestStarted(my, TrackRecord.class);
		// The opened timeline receives the row's own type, 6, not a default.
		assertEquals(6, open.getIntExtra("trackType", 0));
		assertEquals("mine 17", open.getStringExtra("trackContent"));
	}

	@Test
	public void searchFindsVisibleTracksPagesAndOpensTheTrackProcess() throws Exception {
		User other = login("so");
		// Fifteen public tracks from another user, plus one private one whose content must never
		// appear.
		for (int n = 1; n <= 15; n++)
			addTrack(other, "harbor walk " + n, time(0), time(1), 0, -1);
		addTrack(other, "harbor secret", time(0), time(1), 0, 0);
		User u = login("sv");
		// The searcher's own private track counts as visible to the searcher.
		int mine = addTrack(u, "harbor mine", time(0), time(1), 0, 0);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchTrackItems.class).putExtra("searchContent", "harbor");
		SearchTrackItems s = Robolectric.buildActivity(SearchTrackItems.class, i).setup().get();
		ListView lv = (ListView) s.findViewById(R.id.search_list);
		TestSupport.waitUntil("first page", () -> s.trackList != null && s.trackList.size() == 15);
		lv.setSelection(14);
		TestSupport.waitUntil("list at the end", () -> lv.getLastVisiblePosition() == 14);
		scrollListener(lv).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The second page brings one row: 15 public + 1 own = 16. The other user's private track
		// is excluded.
		TestSupport.waitUntil("second page", () -> s.trackList.size() == 16);
		for (JSONObject t : s.trackList)
			assertFalse(t.getString("content").contains("secret"));
		// The own track comes last, at index 15.
		assertEquals(mine, s.trackList.get(15).getInt("id"));
		lv.setSelection(15);
		TestSupport.waitUntil("last row shown", () -> lv.getLastVisiblePosition() == 15);
		// The track_record button on the last visible row, row 15, opens GeneralTrackProcess with
		// that row's track id.
		lv.getChildAt(lv.getChildCount() - 1).findViewById(R.id.track_record).performClick();
		assertEquals(mine, TestSupport.latestStarted(s, GeneralTrackProcess.class).getIntExtra("trackId", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, so a touch finds the owner's name
	public void similarTracksOpenFromTheTabAndLeadToTheTrackProcess() throws Exception {

		User other = login("sa");
		// Public, started five days ago with no end. It is the only one of the other user's tracks
		// expected to match.
		int alps = addTrack(other, "hiking in the alps", time(-5), "", 0, -1);
		// The private hiking track must stay out of the similar list, and the public cooking one
		// does not match.
		addTrack(other, "hiking secret", time(-1), time(3), 0, 0);
		addTrack(other, "cooking bread", time(-1), time(3), 0, -1);
		User u = login("sm");
		addTrack(u, "mountain hiking log", time(0), "", 0, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView tracks = (ListView) main.findViewById(R.id.track_list);
		TestSupport.waitUntil("track row", () -> tracks.getChildCount() == 1);
		tracks.getChildAt(0).findViewById(R.id.track_similar_matches_value).performClick();
		SimilarTracks sim = TestSupport.next(main, SimilarTracks.class);
		GridView gv = (GridView) sim.findViewById(R.id.data_list_wrap);
		// A single card: the public hiking track.
		TestSupport.waitUntil("one similar card", () -> gv.getChildCount() == 1);
		assertEquals("hiking in the alps", text(gv.getChildAt(0), R.id.title));
		assertTrue(text(gv.getChildAt(0), R.id.des).contains("仍在路上"));
		// A click on the card opens the track by id and content.
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		Intent open = TestSupport.latestStarted(sim, GeneralTrackProcess.class);
		assertEquals(alps, open.getIntExtra("trackId", 0));
		assertEquals("hiking in the alps", open.getStringExtra("trackContent"));
		// a finger on the owner's name opens the owner
		TextView des = (TextView) gv.getChildAt(0).findViewById(R.id.des);
		Spanned text = (Spanned) des.getText();
		// The offset one character into the first IntentSpan, so the touch lands inside the
		// owner's name rather than on its edge.
		int at = text.getSpanStart(text.getSpans(0, text.length(), IntentSpan.class)[0]) + 1;
		Layout l = des.getLayout();
		// x is the offset's horizontal position plus the left padding. y is one pixel above that
		// line's baseline, plus the top padding, which places the point within the glyphs of that
		// line.
		float x = des.getTotalPaddingLeft() + l.getPrimaryHorizontal(at), y = des.getTotalPaddingTop() + l.getLineBaseline(l.getLineForOffset(at)) - 1;
		des.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		des.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// The span's intent opens the other user's profile with that user's id.
		assertEquals(other.getUserId(), TestSupport.started(sim, OtherUserActivity.class).getIntExtra("userId", 0));
	}

	@Test
	public void trackInfoShowsTheTrackAndOpensItsTimeline() throws Exception {
		User u = login("ti");
		int id = addTrack(u, "info only", time(0), time(2), 0, -1);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TrackInfo.class).putExtra("trackId", id)
				.putExtra("trackContent", "info only");
		TrackInfo info = Robolectric.buildActivity(TrackInfo.class, i).setup().get();
		TestSupport.waitUntil("shown", () -> "info only".equals(text(info.getWindow().getDecorView(), R.id.track_content)));
		// track_copy_source stays hidden because this track was not copied from another.
		assertEquals(View.GONE, info.findViewById(R.id.track_copy_source).getVisibility());
		info.findViewById(R.id.to_pro).performClick();
		Intent open = TestSupport.latestStarted(info, TrackRecord.class);
		// The timeline is opened with the owner's id as trackUserId.
		assertEquals(u.getUserId(), open.getIntExtra("trackUserId", 0));
		assertEquals("info only", open.getStringExtra("trackContent"));
		shadowOf(info).clickMenuItem(R.id.action_proc_run);
		assertEquals("info only", TestSupport.latestStarted(info, RunTask.class).getStringExtra("taskTopic"));
	}

	@Test
	public void aLikeAddsToTheTracksLikeCount() throws Exception {
		User owner = login("lo");
		int id = addTrack(owner, "liked walk", time(0), time(2), 0, -1);
		Map<String, String> p = new HashMap<String, String>();
		p.put("taskId", taskOf(id) + "");
		// A like sent by another account ("lf") raises the track's count to 1 before the viewer
		// arrives.
		HttpUtil.postRequest(HOST + "/userTask/taskRecommend.action?taskId=" + taskOf(id), p, login("lf").getSessionId());
		login("lu");
		TrackInfo info = Robolectric.buildActivity(TrackInfo.class, new Intent(RuntimeEnvironment.getApplication(), TrackInfo.class)
				.putExtra("trackId", id).putExtra("trackContent", "liked walk")).setup().get();
		TestSupport.waitUntil("shown", () -> "liked walk".equals(text(info.getWindow().getDecorView(), R.id.track_content)));
		TextView like = (TextView) info.findViewById(R.id.task_like);
		like.performClick();
		// After liking, the button stops being clickable, which blocks a second like, and the
		// count goes from 1 to 2.
		TestSupport.waitUntil("liked", () -> !like.isClickable());
		assertEquals("2", like.getText().toString());
	}

	// ---- helpers ----

	/**
	 * A new account, logged in through Login; returns a copy of its user once Login has made it the
	 * app's user (TestSupport.login may return on an earlier login's MainActivity).
	 */
	private static User login(String prefix) throws Exception {
		// Unique nicknames let tests share one server without clashing accounts.
		String nick = TestSupport.unique(prefix);
		int id = TestSupport.register(nick, "secret1");
		User live = TestSupport.login(nick, "secret1");
		android.content.Context app = RuntimeEnvironment.getApplication();
		// Login can return while an earlier login's state is still in place. The wait ends only
		// when the live user carries the new id and its session matches the one stored for that id
		// in preferences.
		TestSupport.waitUntil("login of " + nick, () -> live.getUserId() == id
				&& live.getSessionId().equals(PreferenceUtil.getString(app, "userInfo_" + id, "SESSION_ID")));
		// The user is rebuilt from values read now. Later logins, which change the live user, do
		// not change what the caller holds.
		return new User(id, nick, "", live.getSessionId(), 1);
	}

	/**
	 * The current time shifted by whole days, in the format the server stores. For example,
	 * time(-3) is three days back at the same clock time.
	 */
	private static String time(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
	}

	/** Adds a track the way AddTrackItem does; returns its id. */
	private static int addTrack(User u, String content, String start, String end, int type, int visible) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("trackItemContents", content);
		p.put("fatherTrackItemId", "0");
		p.put("startTime", start);
		p.put("endTime", end);
		p.put("visibleRight", visible + "");
		p.put("trackType", type + "");
		HttpUtil.postRequest(HOST + "/file/addMTrackItemContent.action", p, u.getSessionId());
		return lastRow("tracks").getInt("id");
	}

	/** Adds a record the way TrackRecord and AddMultiRecord do (a history time, or "" for now). */
	private static JSONObject addRecord(User u, int taskId, String content, String history) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("taskId", taskId + "");
		p.put("recordContent", content);
		p.put("upToPost", "0");
		p.put("newHistoryRTimeStr", history);
		return new JSONObject(HttpUtil.postFileRequest(HOST + "/mobileTask/addRecord.action", p, null, u.getSessionId()))
				.getJSONObject("processDataDto");
	}

	/** A track with records r1 (oldest) to rN, one hour apart. */
	private static int trackWithRecords(User u, String content, int n) throws Exception {
		int id = addTrack(u, content, time(-3), time(2), 0, 0);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -2);
		for (int k = 1; k <= n; k++) {
			c.add(Calendar.HOUR_OF_DAY, 1);
			addRecord(u, taskOf(id), "r" + k, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()));
		}
		return id;
	}

	/**
	 * Each track row carries the id of its task. Records, ways and several menu actions are
	 * addressed by that task id.
	 */
	private static int taskOf(int trackId) throws Exception {
		return TestSupport.server().db.get("tracks", trackId).getInt("taskId");
	}

	/**
	 * Fails with an index error if the table is empty.
	 */
	private static JSONObject lastRow(String table) throws Exception {
		List<JSONObject> rows = TestSupport.server().db.rows(table);
		return rows.get(rows.size() - 1);
	}

	/** Opens the timeline with the extras TracksFragment sends. */
	private static TrackRecord openTrack(User u, int id, String content, int type) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TrackRecord.class).putExtra("trackId", id)
				.putExtra("taskId", taskOf(id)).putExtra("trackType", type).putExtra("trackUserId", u.getUserId())
				.putExtra("trackContent", content).putExtra("taskTopic", content);
		return Robolectric.buildActivity(TrackRecord.class, i).setup().get();
	}

	/** Opens a track by id with the extras SimilarTracks sends. */
	private static GeneralTrackProcess openOthers(int id, int type, String content) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GeneralTrackProcess.class).putExtra("trackId", id)
				.putExtra("trackType", type).putExtra("trackContent", content);
		return Robolectric.buildActivity(GeneralTrackProcess.class, i).setup().get();
	}

	/** Fills nothing more: waits for the visibility choices, then adds and waits for the form to close. */
	private static void submit(AddTrackItem form) {
		Spinner rights = (Spinner) form.findViewById(R.id.visible_rights);
		TestSupport.waitUntil("visibility choices", () -> rights.getAdapter() != null);
		form.findViewById(R.id.do_add).performClick();
		TestSupport.waitUntil("form closed", form::isFinishing);
	}

	/**
	 * The long-click listener is called with a null view, so only the list and the position drive
	 * the popup.
	 */
	private static void longPress(TrackRecord rec, int position) {
		ListView lv = (ListView) rec.findViewById(R.id.record_lv);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
	}

	/** Edits the text of the record at the position, as the row popup and AddMultiRecord's result do. */
	private static void editContent(TrackRecord rec, int position, String content) throws Exception {
		longPress(rec, position);
		latestPopup().getContentView().findViewById(R.id.do_up).performClick();
		Intent editor = TestSupport.latestStarted(rec, AddMultiRecord.class);
		JSONObject edited = new JSONObject(editor.getStringExtra("recordObjStr")).put("content", content);
		Intent result = new Intent().putExtra("newJsonObjStr", new JSONObject().put("processDataDto", edited).toString());
		shadowOf(rec).receiveResult(editor, ResultCode.UP_RECORD_SUC, result);
		TestSupport.waitForToast("修改成功！");
	}

	/**
	 * Fails the test at once if no popup has been shown yet.
	 */
	private static PopupWindow latestPopup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(p);
		return p;
	}

	/**
	 * Reads the listener the activity installed from AbsListView's private mOnScrollListener
	 * field. Calling onScrollStateChanged on it directly lets a test trigger paging without
	 * performing a real fling.
	 */
	private static AbsListView.OnScrollListener scrollListener(ListView lv) {
		return ReflectionHelpers.getField(lv, "mOnScrollListener");
	}
}
