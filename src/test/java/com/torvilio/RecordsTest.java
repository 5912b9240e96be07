/*
 * Robolectric tests for task records: the timeline in TaskRecord, the running-task screen RunTask,
 * the record form AddMultiRecord, the record popup and the task menu. Each test first seeds the
 * test server over HTTP with the helpers at the bottom (addTask, addRecord, listen). It then opens
 * an activity, waits with TestSupport.waitUntil for the asynchronous loads to fill the ListView,
 * and checks adapter rows, stored rows from TestSupport.db() and the intents the screens start.
 * Times come from at(), which cuts the clock to whole minutes, so a time string built in a test
 * equals the one the screen shows. Results of child activities are fed back by hand with
 * receiveResult, in the order Android would deliver them.
 */
package com.torvilio;

import static com.torvilio.TestSupport.db;
import static com.torvilio.TestSupport.latestPopup;
import static com.torvilio.TestSupport.latestPopupContent;
import static com.torvilio.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;

/** Task records: the timeline, quick and full records, editing, the record popup and the task menu. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	@Test
	public void timelineFromMyTasksShowsTheNewestPageAndScrollingUpLoadsOlderItems() throws Exception {
		User u = TestSupport.newUser("line");
		String topic = TestSupport.unique("diary");
		// The task runs from 120 minutes ago to 60 minutes ahead, so all twelve records, at
		// minutes -100 to -89, fall inside its first cycle.
		int task = addTask(u, topic, "startTime", at(-120), "endTime", at(60));
		// The twelve records are one minute apart, so the first page of ten holds notes 2 to 11
		// and leaves notes 0 and 1 as the older page.
		for (int i = 0; i < 12; i++)
			addRecord(u, task, "note " + i, at(-100 + i));
		MyTasks my = Robolectric.buildActivity(MyTasks.class).setup().get();
		ListView tasks = (ListView) my.findViewById(R.id.all_task_list);
		TestSupport.waitUntil("my task", () -> tasks.getAdapter() != null && tasks.getAdapter().getCount() == 1);
		// Clicking the record area of the only task row is how MyTasks opens TaskRecord;
		// TestSupport.next picks up the activity it started.
		tasks.getAdapter().getView(0, null, tasks).findViewById(R.id.task_record_wrap).performClick();
		TaskRecord record = TestSupport.next(my, TaskRecord.class);
		ListView lv = list(record);
		TestSupport.waitUntil("first page", () -> lv.getAdapter().getCount() == 10);
		assertEquals("note 2", content(lv, 0));
		assertEquals("note 11", content(lv, 9));
		// The axis label follows the last item of the first page, index 9 of recordList.
		assertEquals(record.recordList.get(9).getString("beginTimeOfCover"), text(record, R.id.selected_time));
		// The list must show its top row before a touch scroll counts as a pull for older items,
		// hence the wait before calling onScrollStateChanged directly.
		lv.setSelection(0);
		TestSupport.waitUntil("top shown", () -> lv.getFirstVisiblePosition() == 0 && lv.getChildCount() > 0);
		record.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// Thirteen rows: the ten already shown, the two older notes and a text row for the task's
		// cycle placed above them.
		TestSupport.waitUntil("older page", () -> lv.getAdapter().getCount() == 13);
		// The cycle row takes index 0, so note 0 moves to 1 and the former first row, note 2,
		// moves to 3.
		assertEquals("任务的第1个循环周期 还未结束", content(lv, 0));
		assertEquals("note 0", content(lv, 1));
		assertEquals("note 2", content(lv, 3));
	}

	@Test
	public void touchingTheTopOfTheAxisLoadsWhatIsOlderThanTheOldestLoadedItem() throws Exception {
		User u = TestSupport.newUser("jump");
		String topic = TestSupport.unique("log");
		int task = addTask(u, topic, "startTime", at(-120), "endTime", at(60));
		for (int i = 0; i < 12; i++)
			addRecord(u, task, "entry " + i, at(-100 + i));
		TaskRecord record = open(u, task, topic);
		ListView lv = list(record);
		TestSupport.waitUntil("first page", () -> lv.getAdapter().getCount() == 10);
		// The same older page is loaded by touching the axis itself instead of scrolling the list.
		View axis = record.findViewById(R.id.time_line_pointer_wrap);
		// The down and up events land at y 0, the top edge of the axis, which is what selects the
		// older items.
		axis.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 0, 0));
		axis.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 0, 0));
		TestSupport.waitUntil("older items", () -> lv.getAdapter().getCount() == 13);
		assertEquals("entry 0", content(lv, 1));
		assertEquals("entry 2", content(lv, 3));
		// After the jump the label follows the item at index 2 of recordList, not the last item of
		// the page.
		assertEquals(record.recordList.get(2).getString("beginTimeOfCover"), text(record, R.id.selected_time));
		// A long press on an item loaded this way looks up its comments.
		popup(lv, 1);
		// The long press sets findComment on that record's JSON, so the wait ends once the comment
		// lookup has started.
		TestSupport.waitUntil("its comments sought", () -> record.recordList.get(1).optBoolean("findComment"));
	}

	@Test
	public void quickRecordGoesIntoTimeOrderAndABlankTextCannotBeSent() throws Exception {
		User u = TestSupport.newUser("quick");
		String topic = TestSupport.unique("walk");
		// No extra fields, so the task uses addTask's defaults: from ten minutes ago to fifty
		// ahead.
		int task = addTask(u, topic);
		// A record twenty minutes ahead, so the new record, made now, must sort in front of it.
		addRecord(u, task, "plan ahead", at(20));
		TaskRecord record = open(u, task, topic);
		ListView lv = list(record);
		// Two rows: the cycle row plus the planned record.
		TestSupport.waitUntil("timeline", () -> lv.getAdapter().getCount() == 2);
		EditText input = (EditText) record.findViewById(R.id.record_input);
		// Text made only of spaces counts as blank: the send button stays hidden and the button
		// for the full form stays visible.
		input.setText("   ");
		assertEquals(View.GONE, record.findViewById(R.id.sub_record).getVisibility());
		assertEquals(View.VISIBLE, record.findViewById(R.id.add_more).getVisibility());
		input.setText("reached the bridge");
		assertEquals(View.VISIBLE, record.findViewById(R.id.sub_record).getVisibility());
		record.findViewById(R.id.sub_record).performClick();
		// The send goes to the server, so the test waits for the third row instead of checking at
		// once.
		TestSupport.waitUntil("new record", () -> lv.getAdapter().getCount() == 3);
		// Rows run from oldest to newest below the cycle row, so now lands at 1 and the planned
		// record at 2.
		assertEquals("reached the bridge", content(lv, 1));
		assertEquals("即时记录", text(lv.getAdapter().getView(1, null, lv), R.id.record_title));
		assertEquals("plan ahead", content(lv, 2));
		// The input is cleared after a successful send.
		assertEquals("", input.getText().toString());
		// the axis marks the new record's time, which is now, not the start of the process
		assertEquals(0, record.findViewById(R.id.tas_selected_time_history_post).getLayoutParams().height);
		// Scans every stored record and keeps the last one of this task with subType 0.
		JSONObject stored = null;
		for (JSONObject r : db().rows("records"))
			if (r.optInt("taskId") == task && r.optInt("subType") == 0)
				stored = r;
		assertEquals("reached the bridge", stored.getString("recordContent"));
		// An instant record without photos is stored with an empty recordData.
		assertEquals("", stored.getString("recordData"));
	}

	@Test
	public void fullRecordWithPhotosHistoryTimeAndPostShowsItsImagesWhichOpenInTheViewer() throws Exception {
		User u = TestSupport.newUser("full");
		String topic = TestSupport.unique("trip");
		// visibleRight -1 makes the add_to_post box usable; with 0 it is not clickable, as the
		// next test shows.
		int task = addTask(u, topic, "visibleRight", "-1");
		TaskRecord record = open(u, task, topic);
		ListView lv = list(record);
		TestSupport.waitUntil("timeline", () -> lv.getAdapter().getCount() == 1);
		// add_more opens the row holding add_record, which starts AddMultiRecord for a result.
		record.findViewById(R.id.add_more).performClick();
		record.findViewById(R.id.add_record).performClick();
		// The request intent is peeked and kept, because the form's result has to be handed back
		// with it later.
		Intent sent = shadowOf(record).peekNextStartedActivityForResult().intent;
		AddMultiRecord add = TestSupport.next(record, AddMultiRecord.class);
		add.findViewById(R.id.photo_album).performClick();
		Intent pick = shadowOf(add).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), pick.getComponent().getClassName());
		// Two small byte patterns, so the stored images can be compared byte for byte after the
		// upload.
		byte[][] photos = { { 1, 2, 3, 4 }, { 5, 6, 7 } };
		// Imitates PhotoActivity's reply: the result code and a gl_arr list of PhotoItems pointing
		// at temp files.
		shadowOf(add).receiveResult(pick, com.torvilio.common.ResultCode.SELECT_PHOTO_SUC,
				new Intent().putExtra("gl_arr", photoItems(photos)));
		assertEquals(View.VISIBLE, add.findViewById(R.id.show_upload_img).getVisibility());
		((android.widget.RadioButton) add.findViewById(R.id.record_hitory)).setChecked(true);
		assertEquals(View.VISIBLE, add.findViewById(R.id.history_date_time).getVisibility());
		// at() is cut to the minute, so the string typed here is exactly the one the axis label
		// shows later.
		String when = at(-5);
		((EditText) add.findViewById(R.id.history_date_time)).setText(when);
		((EditText) add.findViewById(R.id.content_input)).setText("at the lake");
		((android.widget.CheckBox) add.findViewById(R.id.add_to_post)).setChecked(true);
		add.findViewById(R.id.add).performClick();
		// The form finishes only after the server has taken the record, so finishing marks the end
		// of the upload.
		TestSupport.waitUntil("record sent", add::isFinishing);
		assertEquals(com.torvilio.common.ResultCode.ADD_MULTI_RECORD_SUC, shadowOf(add).getResultCode());
		// Delivers the form's result to TaskRecord as Android would, which makes it load the new
		// record.
		shadowOf(record).receiveResult(sent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		TestSupport.waitUntil("record shown", () -> lv.getAdapter().getCount() == 2);
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("历史回忆", text(row, R.id.record_title));
		assertEquals(when, text(record, R.id.selected_time));
		// The row's image grid holds one cell per uploaded photo.
		GridView grid = (GridView) row.findViewById(R.id.record_img_wrap);
		assertEquals(2, grid.getAdapter().getCount());
		JSONObject stored = null;
		for (JSONObject r : db().rows("records"))
			if (r.optInt("taskId") == task)
				stored = r;
		// recordData looks like "5:" then the image ids, comma separated, then ";"; the regex
		// strips both ends, so "5:17,18;" yields 17 and 18.
		String[] ids = stored.getString("recordData").replaceAll("^5:|;$", "").split(",");
		// The second stored image must hold the second photo's bytes, 5, 6, 7.
		assertArrayEquals(photos[1], fetch("/img/get/" + ids[1]));
		boolean posted = false;
		// The OR over every post row is true if any post points at the new record.
		for (JSONObject p : db().rows("posts"))
			posted |= p.optInt("recordId") == stored.getInt("id");
		assertTrue(posted);
		// Clicking cell 1 opens the image viewer on the record's full list of image URLs.
		grid.getOnItemClickListener().onItemClick(grid, null, 1, 1);
		ShowImageActivity viewer = TestSupport.next(record, ShowImageActivity.class);
		assertEquals(2, viewer.getIntent().getStringArrayExtra("imgUrls").length);
		assertTrue(viewer.getIntent().getStringArrayExtra("imgUrls")[1].endsWith("/img/get/" + ids[1]));
		// The viewer's index label counts from one, so cell 1 of 2 reads 2/2.
		assertEquals("2/2", text(viewer, R.id.image_index));
	}

	@Test
	public void fullRecordRefusesEmptyTextMoreThanFivePhotosAndPostingForAPrivateTask() throws Exception {
		User u = TestSupport.newUser("rules");
		int task = addTask(u, TestSupport.unique("secret"));
		// visibleRight 0 keeps the task private, which makes the post box unclickable.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AddMultiRecord.class).putExtra("taskId", task)
				.putExtra("visibleRight", 0);
		AddMultiRecord add = Robolectric.buildActivity(AddMultiRecord.class, i).setup().get();
		assertFalse(add.findViewById(R.id.add_to_post).isClickable());
		// Sending with no text raises the empty-content dialog instead of a request.
		add.findViewById(R.id.add).performClick();
		TestSupport.waitForDialog("记录内容不能为空！");
		add.findViewById(R.id.photo_album).performClick();
		Intent pick = shadowOf(add).getNextStartedActivity();
		shadowOf(add).receiveResult(pick, com.torvilio.common.ResultCode.SELECT_PHOTO_SUC,
				new Intent().putExtra("gl_arr", photoItems(new byte[6][1])));
		assertEquals("上传的图片不能超过5张。", ShadowToast.getTextOfLatestToast());
		// On refusal the preview area stays hidden, so none of the six is kept.
		assertEquals(View.GONE, add.findViewById(R.id.show_upload_img).getVisibility());
		assertFalse(add.isFinishing());
		((EditText) add.findViewById(R.id.content_input)).setText("not sent");
		TestSupport.unsent(add);
	}

	@Test
	public void editingARecordChangesItsTextAndKeepsOnlyTheImagesLeft() throws Exception {
		User u = TestSupport.newUser("edit");
		String topic = TestSupport.unique("build");
		int task = addTask(u, topic);
		// Instant record with two photos; dataId in the reply is the record id used to read its
		// stored row.
		int id = addRecord(u, task, "first wall", null, files(new byte[][] { { 9, 9 }, { 8, 8, 8 } })).getInt("dataId");
		List<Integer> images = new ArrayList<Integer>();
		// Keeps the image ids in stored order, so index 0 is the photo later removed and index 1
		// the one kept.
		for (String i : stored(id).getString("recordData").replaceAll("^5:|;$", "").split(","))
			images.add(Integer.valueOf(i));
		TaskRecord record = open(u, task, topic);
		ListView lv = list(record);
		TestSupport.waitUntil("timeline", () -> lv.getAdapter().getCount() == 2);
		// do_up in the record popup opens the record in AddMultiRecord for editing.
		popup(lv, 1).findViewById(R.id.do_up).performClick();
		Intent sent = shadowOf(record).peekNextStartedActivityForResult().intent;
		AddMultiRecord add = TestSupport.next(record, AddMultiRecord.class);
		EditText content = (EditText) add.findViewById(R.id.content_input);
		assertEquals("first wall", content.getText().toString());
		GridView loaded = (GridView) add.findViewById(R.id.show_loaded_img_gv);
		assertEquals(2, loaded.getAdapter().getCount());
		// Clicking a loaded image opens ShowUploadImageActivity, whose reply lists the images to
		// drop.
		loaded.getOnItemClickListener().onItemClick(loaded, null, 0, 0);
		Intent show = shadowOf(add).getNextStartedActivity();
		assertEquals(ShowUploadImageActivity.class.getName(), show.getComponent().getClassName());
		// The reply names list position 0 of the image URLs, so the first photo leaves the grid.
		shadowOf(add).receiveResult(show, com.torvilio.common.ResultCode.SHOW_UPLOAD_SUC,
				new Intent().putExtra("imgType", "imgUrls").putExtra("deleteItems", new ArrayList<Integer>(Arrays.asList(0))));
		assertEquals(1, loaded.getAdapter().getCount());
		content.setText("first wall, painted");
		add.findViewById(R.id.add).performClick();
		TestSupport.waitUntil("record saved", add::isFinishing);
		shadowOf(record).receiveResult(sent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// The edited row replaces the old one in place, so the count stays at two.
		TestSupport.waitUntil("record replaced", () -> "first wall, painted".equals(content(lv, 1)));
		assertEquals(2, lv.getAdapter().getCount());
		// Only the second id is left in recordData, and its bytes are still served.
		assertEquals("5:" + images.get(1) + ";", stored(id).getString("recordData"));
		assertArrayEquals(new byte[] { 8, 8, 8 }, fetch("/img/get/" + images.get(1)));
		// The removed image is gone from the server's image store, not just detached from the
		// record.
		assertNull(db().images.get(images.get(0)));
	}

	@Test
	public void recordPopupDeletesOpensTheCommentsOfItsPostAndCopiesItIntoTheWay() throws Exception {
		User u = TestSupport.newUser("pop");
		String topic = TestSupport.unique("garden");
		int task = addTask(u, topic, "visibleRight", "-1");
		// Two records, the first to be deleted and the second posted through the post flag.
		int gone = addRecord(u, task, "weeds", at(-5)).getInt("dataId");
		int kept = addRecord(u, task, "roses", at(-3), true).getInt("dataId");
		Map<String, String> p = new HashMap<String, String>();
		p.put("taskId", String.valueOf(task));
		// Calls the server's transMUserTaskToWay action for the task over HTTP before the timeline
		// opens.
		HttpUtil.postRequest("http://www.app.example/mobileTask/transMUserTaskToWay.action?", p, u.getSessionId());
		TaskRecord record = open(u, task, topic);
		ListView lv = list(record);
		// Three rows: the cycle row, then the two records from oldest to newest.
		TestSupport.waitUntil("timeline", () -> lv.getAdapter().getCount() == 3);
		// Deleting from the popup removes both the row and the stored record.
		popup(lv, 1).findViewById(R.id.do_del).performClick();
		TestSupport.waitForToast("删除成功！");
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("roses", content(lv, 1));
		assertNull(stored(gone));
		// A fresh popup for the remaining record, which has a post, so it looks up that post's
		// comment count.
		View ops = popup(lv, 1);
		TextView comment = (TextView) ops.findViewById(R.id.do_comment);
		// The comment label is filled in asynchronously; the post has no comments yet.
		TestSupport.waitUntil("comments found", () -> "评论(0)".equals(comment.getText().toString()));
		assertEquals(View.VISIBLE, ops.findViewById(R.id.to_way).getVisibility());
		comment.performClick();
		// The comment link opens SocialPostShow on the record's post, with the post owner and tab
		// index 1.
		Intent post = shadowOf(record).getNextStartedActivity();
		assertEquals(SocialPostShow.class.getName(), post.getComponent().getClassName());
		int postId = 0;
		// Finds the post bound to the kept record, to check the id the intent carries.
		for (JSONObject row : db().rows("posts"))
			if (row.optInt("recordId") == kept)
				postId = row.getInt("id");
		assertTrue(postId > 0);
		assertEquals(postId, post.getIntExtra("postId", 0));
		assertEquals(u.getUserId(), post.getIntExtra("postUserId", 0));
		assertEquals(1, post.getIntExtra("tabIndex", 0));
		// With the server unreachable, copying to the way reports failure and the progress dialog
		// must not be left showing.
		TestSupport.offline(() -> {
			ops.findViewById(R.id.to_way).performClick();
			TestSupport.waitForToast("提取记录到方法失败！");
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ops.findViewById(R.id.to_way).performClick();
		TestSupport.waitForToast("提取记录到方法成功！");
		// A successful copy adds the record's text to the task's stored content.
		assertTrue(db().get("tasks", task).getString("content").contains("roses"));
	}

	@Test
	public void runningTaskShowsTheListenedTaskSwipesToMySideRecordsThereAndStops() throws Exception {
		User other = TestSupport.otherUser("heard");
		// Another user's public task with one record; the user's own task is later bound to listen
		// to it.
		int heard = addTask(other, TestSupport.unique("radio"), "visibleRight", "-1");
		addRecord(other, heard, "their news", null);
		User u = TestSupport.newUser("runs");
		String topic = TestSupport.unique("cook");
		int task = addTask(u, topic);
		addRecord(u, task, "chopped", at(-2));
		listen(u, task, heard);
		TaskRecord record = open(u, task, topic);
		// Two rows on the timeline: the cycle row and the user's record.
		TestSupport.waitUntil("timeline", () -> list(record).getAdapter().getCount() == 2);
		// The run menu item opens RunTask with the task's topic.
		shadowOf(record).clickMenuItem(R.id.action_task_run);
		RunTask run = TestSupport.next(record, RunTask.class);
		assertEquals(topic, run.getIntent().getStringExtra("taskTopic"));
		// TestSupport.menuTitles joins the titles in menu order with single spaces.
		assertEquals("任务提醒 回应 任务信息 推荐 停止 分享到新浪微博", TestSupport.menuTitles(run));
		ListView lv = list(run);
		// RunTask starts on the listened side, which shows only the other user's record.
		TestSupport.waitUntil("listened side", () -> lv.getAdapter().getCount() == 1 && "their news".equals(content(lv, 0)));
		assertEquals(View.VISIBLE, run.findViewById(R.id.ref_oper_wrap).getVisibility());
		// A rightward drag on the user's own face switches to the user's side.
		swipe(run.findViewById(R.id.my_user_face), 200);
		// Three rows on the user's side, with the record at 1 and a row for the current run at 2.
		TestSupport.waitUntil("my side", () -> lv.getAdapter().getCount() == 3);
		assertEquals("chopped", content(lv, 1));
		assertEquals("任务的第1次执行 还未结束", content(lv, 2));
		assertEquals(View.VISIBLE, run.findViewById(R.id.record_oper_wrap).getVisibility());
		// Tapping the topic expands the axis; the expanded axis of the side shown is the one made
		// visible.
		run.findViewById(R.id.topic_and_selected_time).performClick();
		assertEquals(View.VISIBLE, run.findViewById(R.id.layer_time_axis_expanded).getVisibility());
		assertEquals(View.VISIBLE, run.findViewById(R.id.time_axis_expanded_my).getVisibility());
		((EditText) run.findViewById(R.id.record_input)).setText("simmering");
		run.findViewById(R.id.sub_record).performClick();
		// The record sent during the run is appended last, at index 3.
		TestSupport.waitUntil("my record", () -> lv.getAdapter().getCount() == 4);
		assertEquals("simmering", content(lv, 3));
		// A leftward drag on the listened face brings the listened side back.
		swipe(run.findViewById(R.id.referred_user_face), -200);
		TestSupport.waitUntil("listened side again", () -> lv.getAdapter().getCount() == 1 && "their news".equals(content(lv, 0)));
		// the axis expanded on my side gives way to the listened side's axis
		run.findViewById(R.id.topic_and_selected_time).performClick();
		assertEquals(View.VISIBLE, run.findViewById(R.id.layer_time_axis_expanded).getVisibility());
		assertEquals(View.VISIBLE, run.findViewById(R.id.time_axis_expanded_referred).getVisibility());
		// Pressing the run item again stops the run: RunTask finishes with STOP_TASK.
		shadowOf(run).clickMenuItem(R.id.action_task_run);
		assertTrue(run.isFinishing());
		assertEquals(com.torvilio.common.ResultCode.STOP_TASK, shadowOf(run).getResultCode());
		// The stop reaches the server asynchronously, so the wait ends once no run row of this
		// task lacks a stop time.
		TestSupport.waitUntil("run stopped", () -> {
			for (JSONObject r : db().rows("runs"))
				if (r.optInt("taskId") == task && r.optString("stopTime").isEmpty())
					return false;
			return true;
		});
	}

	@Test
	public void runningTaskWithoutListenedTasksExpandsTheAxisSwipesAndEditsTheRecordItself() throws Exception {
		User u = TestSupport.newUser("alone");
		String topic = TestSupport.unique("read");
		int task = addTask(u, topic);
		int id = addRecord(u, task, "chapter one", at(-3)).getInt("dataId");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RunTask.class).putExtra("taskId", task).putExtra("taskTopic", topic);
		// RunTask opened directly on a task that listens to nothing starts on the user's own side.
		RunTask run = Robolectric.buildActivity(RunTask.class, i).setup().get();
		ListView lv = list(run);
		TestSupport.waitUntil("my side", () -> lv.getAdapter().getCount() == 2);
		run.findViewById(R.id.topic_and_selected_time).performClick();
		assertEquals(View.VISIBLE, run.findViewById(R.id.layer_time_axis_expanded).getVisibility());
		assertEquals(View.VISIBLE, run.findViewById(R.id.time_axis_expanded_my).getVisibility());
		// With nothing listened to, neither the swipe nor to_ref_record leaves the user's side, so
		// the count stays two.
		swipe(run.findViewById(R.id.my_user_face), 200);
		run.findViewById(R.id.to_ref_record).performClick();
		TestSupport.waitUntil("still my side", () -> lv.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, run.findViewById(R.id.record_oper_wrap).getVisibility());
		// Editing from RunTask passes the whole record as recordObjStr and no taskId.
		popup(lv, 1).findViewById(R.id.do_up).performClick();
		Intent edit = shadowOf(run).getNextStartedActivity();
		assertEquals(AddMultiRecord.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, new JSONObject(edit.getStringExtra("recordObjStr")).getInt("dataId"));
		assertFalse(edit.hasExtra("taskId"));
	}

	@Test
	public void stepsBetweenTwoListenedTasksWithNextPreviousAndTheList() throws Exception {
		User other = TestSupport.otherUser("pair");
		// Two public tasks of another user, each with one record, both listened to by the user's
		// task.
		int first = addTask(other, TestSupport.unique("one"), "visibleRight", "-1");
		int second = addTask(other, TestSupport.unique("two"), "visibleRight", "-1");
		addRecord(other, first, "from one", null);
		addRecord(other, second, "from two", null);
		User u = TestSupport.newUser("step");
		String topic = TestSupport.unique("swim");
		int task = addTask(u, topic);
		listen(u, task, first);
		listen(u, task, second);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RunTask.class).putExtra("taskId", task).putExtra("taskTopic", topic);
		RunTask run = Robolectric.buildActivity(RunTask.class, i).setup().get();
		ListView lv = list(run);
		// The first listened task is shown first, so the previous button starts unclickable.
		TestSupport.waitUntil("first listened", () -> lv.getAdapter().getCount() == 1 && "from one".equals(content(lv, 0)));
		assertFalse(run.findViewById(R.id.pre_ref).isClickable());
		// Stepping forward to the last listened task turns previous on and next off.
		run.findViewById(R.id.next_ref).performClick();
		TestSupport.waitUntil("second listened", () -> lv.getAdapter().getCount() == 1 && "from two".equals(content(lv, 0)));
		assertTrue(run.findViewById(R.id.pre_ref).isClickable());
		assertFalse(run.findViewById(R.id.next_ref).isClickable());
		run.findViewById(R.id.pre_ref).performClick();
		TestSupport.waitUntil("first again", () -> "from one".equals(content(lv, 0)));
		assertTrue(run.findViewById(R.id.next_ref).isClickable());
		// The list button shows every listened task in a popup; picking row 1 shows the second
		// task's record.
		run.findViewById(R.id.show_ref_tasks).performClick();
		TestSupport.waitUntil("listened task list", () -> latestPopup() != null && latestPopup().isShowing());
		ListView refs = (ListView) latestPopupContent().findViewById(R.id.ref_lv);
		TestSupport.waitUntil("listened tasks listed", () -> refs.getAdapter() != null && refs.getAdapter().getCount() == 2);
		refs.performItemClick(refs.getAdapter().getView(1, null, refs), 1, 1);
		TestSupport.waitUntil("picked", () -> "from two".equals(content(lv, 0)));
	}

	@Test
	public void taskInfoOfACopyWhoseSourceUserIsGoneLinksTheSourceTask() throws Exception {
		User u = TestSupport.newUser("copy");
		int source = addTask(u, TestSupport.unique("source"));
		String topic = TestSupport.unique("copied");
		int task = addTask(u, topic);
		// The copy source is written straight into the stored task; a source user id of 0 is the
		// case named by the test.
		db().get("tasks", task).put("copyFromTaskId", source).put("copyFromUserId", 0);
		TaskRecord record = open(u, task, topic);
		shadowOf(record).clickMenuItem(R.id.action_task_info);
		// The task info fragment loads asynchronously, so the wait ends when its copy-source line
		// has text.
		TestSupport.waitUntil("copy source", () -> {
			android.support.v4.app.Fragment f = record.getSupportFragmentManager().findFragmentByTag("taskInfo");
			return f != null && f.getView() != null && "——源自任务".equals(text(f.getView(), R.id.task_copy_source));
		});
		TextView copySource = (TextView) record.getSupportFragmentManager().findFragmentByTag("taskInfo").getView()
				.findViewById(R.id.task_copy_source);
		// Characters 4 to 6 lie in the linked part of the label, which holds exactly one
		// IntentSpan.
		com.torvilio.util.IntentSpan[] links = ((android.text.Spanned) copySource.getText()).getSpans(4, 6, com.torvilio.util.IntentSpan.class);
		assertEquals(1, links.length);
		// Clicking the span starts an activity for the source task.
		links[0].onClick(copySource);
		assertEquals(source, shadowOf(record).getNextStartedActivity().getIntExtra("taskId", 0));
	}

	@Test
	public void taskMenuAndLinksOfTheTimelineOpenTheirScreens() throws Exception {
		User u = TestSupport.newUser("menu");
		String topic = TestSupport.unique("bake");
		// A public task, so the menu holds every item, share included.
		int task = addTask(u, topic, "visibleRight", "-1");
		TaskRecord record = open(u, task, topic);
		TestSupport.waitUntil("timeline", () -> list(record).getAdapter().getCount() == 1);
		// Titles come in menu order, separated by single spaces, repeated titles included.
		assertEquals("任务提醒 践行 私信 回应 推荐 二维码 倾听 编辑任务 任务信息 推荐 执行 分享到新浪微博 分享到新浪微博", TestSupport.menuTitles(record));
		shadowOf(record).clickMenuItem(R.id.action_alarm);
		assertNotNull(latestPopupContent().findViewById(R.id.alert_tasks_content));
		// The first click on task info shows its fragment; the second click hides it again.
		shadowOf(record).clickMenuItem(R.id.action_task_info);
		TestSupport.waitUntil("task info", () -> {
			android.support.v4.app.Fragment f = record.getSupportFragmentManager().findFragmentByTag("taskInfo");
			return f != null && f.getView() != null && topic.equals(text(f.getView(), R.id.task_topic));
		});
		shadowOf(record).clickMenuItem(R.id.action_task_info);
		TestSupport.waitUntil("task info hidden", () -> record.getSupportFragmentManager().findFragmentByTag("taskInfo").isHidden());
		shadowOf(record).clickMenuItem(R.id.action_qr_code);
		View qr = latestPopupContent().findViewById(R.id.qr_code_img);
		// The QR code image is loaded by ImageLoader, which reports the URI it is loading for the
		// view.
		String loading = com.nostra13.universalimageloader.core.ImageLoader.getInstance().getLoadingUriForView((android.widget.ImageView) qr);
		assertTrue(loading, loading.startsWith("http://www.taskapp.example/img/get-qrcode?taskId=" + task));
		// Parallel arrays: menu item i must open screens[i] with the task's id.
		int[] items = { R.id.action_task_propose, R.id.action_proc_echo, R.id.action_task_edit };
		Class<?>[] screens = { Propose.class, Echo.class, EditTask.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(record).clickMenuItem(items[i]);
			Intent started = shadowOf(record).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(task, started.getIntExtra("taskId", 0));
		}
		// Links on the timeline itself, checked the same way as the menu items.
		int[] links = { R.id.pourer_to_listeners, R.id.listener_to_pourers, R.id.add_task };
		Class<?>[] linked = { ReferenceTo.class, ToReference.class, AddTask.class };
		for (int i = 0; i < links.length; i++) {
			record.findViewById(links[i]).performClick();
			Intent started = shadowOf(record).getNextStartedActivity();
			assertEquals(linked[i].getName(), started.getComponent().getClassName());
			assertEquals(task, started.getIntExtra("taskId", 0));
		}
		// Echo is built on its own to check that it shows two tabs for the task.
		Echo echo = Robolectric.buildActivity(Echo.class, new Intent(RuntimeEnvironment.getApplication(), Echo.class)
				.putExtra("taskId", task)).setup().get();
		assertEquals(2, echo.getSupportActionBar().getTabCount());
		// The share flow relies on shared Weibo state, reset here before the share screen opens.
		TestSupport.resetSinaWeiboUtil();
		shadowOf(record).clickMenuItem(R.id.action_task_share_sinna);
		WBShareActivity share = TestSupport.next(record, WBShareActivity.class);
		// The share text is built from the task's topic and content.
		assertEquals("任务“" + topic + "”：about " + topic, ((EditText) share.findViewById(R.id.share_content)).getText().toString());
		share.findViewById(R.id.share_send).performClick();
		TestSupport.waitForToast("分享成功！");
		assertTrue(share.isFinishing());
	}

	// ---- helpers ----

	static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static String at(long minutesFromNow) {
		// Integer division drops seconds and milliseconds, so 12:34:56.789 becomes 12:34:00 and
		// every string made within that minute ends in :00.
		long now = System.currentTimeMillis() / 60000 * 60000;
		// Adds whole minutes: at(-5) at 12:34:56 gives the day's date with 12:29:00.
		return FORMAT.format(new Date(now + minutesFromNow * 60000));
	}

	/** Adds a task as AddTask sends it, starting 10 whole minutes ago for an hour, with the extra fields given. */
	static int addTask(User user, String topic, String... extra) throws Exception {
		// Defaults first, then the extra pairs appended after them, not merged into them.
		List<String> fields = new ArrayList<String>(Arrays.asList("startTime", at(-10), "endTime", at(50)));
		fields.addAll(Arrays.asList(extra));
		return TestSupport.addTask(user, topic, fields.toArray(new String[0]));
	}

	/** Adds a record as AddMultiRecord sends it: a history record at the time given, or an instant one without. */
	static JSONObject addRecord(User user, int taskId, String content, String time, File... photos) throws Exception {
		// A record made this way is never posted.
		return addRecord(user, taskId, content, time, false, photos);
	}

	static JSONObject addRecord(User user, int taskId, String content, String time, boolean post, File... photos) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("taskId", String.valueOf(taskId));
		p.put("recordContent", content);
		// The post flag is sent as the strings "1" and "0".
		p.put("upToPost", post ? "1" : "0");
		// An empty time string makes the record an instant one.
		p.put("newHistoryRTimeStr", time == null ? "" : time);
		// The reply's processDataDto holds the stored record, whose dataId callers use as the
		// record id.
		return new JSONObject(HttpUtil.postFileRequest("http://www.app.example/mobileTask/addRecord.action", p,
				Arrays.asList(photos), user.getSessionId())).getJSONObject("processDataDto");
	}

	/** The user's task A listens to task B, bound as ReferenceToTasks sends it. */
	static void listen(User u, int a, int b) throws Exception {
		// The server answers "1" when the binding succeeds; the parameters travel in the query, so
		// no form map is passed.
		assertEquals("1", HttpUtil.postRequest("http://www.app.example/userTask/addReference.action?userA=" + u.getUserId()
				+ "&referenceTask=" + b + "&boundTaskId=" + a, null, u.getSessionId()));
	}

	/** Drags the face sideways as a finger would, which switches the side shown. */
	private static void swipe(View face, int dx) {
		// A rightward drag starts at x 10 and a leftward one at 300, so ±200 moves to 210 or to
		// 100 and stays on screen.
		int x = dx > 0 ? 10 : 300;
		// Down, move and up, 10 ms apart, at a fixed height, make the horizontal gesture the face
		// reacts to.
		face.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		face.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, 10, 0));
		face.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, 10, 0));
	}

	/** TaskRecord as a task row opens it. */
	private static TaskRecord open(User u, int task, String topic) {
		// The same three extras a task row passes: task id, owner id and topic.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TaskRecord.class).putExtra("taskId", task)
				.putExtra("taskUserId", u.getUserId()).putExtra("taskTopic", topic);
		return Robolectric.buildActivity(TaskRecord.class, i).setup().get();
	}

	/** Photos as PhotoActivity hands them back: files with the bytes given. */
	private static ArrayList<com.torvilio.entities.PhotoItem> photoItems(byte[][] photos) throws Exception {
		ArrayList<com.torvilio.entities.PhotoItem> items = new ArrayList<com.torvilio.entities.PhotoItem>();
		// Each PhotoItem carries id 0 and the path of a temp file holding the given bytes.
		for (File f : files(photos))
			items.add(new com.torvilio.entities.PhotoItem(0L, f.getPath()));
		return items;
	}

	static File[] files(byte[][] photos) throws Exception {
		File[] files = new File[photos.length];
		for (int i = 0; i < photos.length; i++) {
			// Every photo gets its own temp file, deleted when the JVM exits.
			files[i] = File.createTempFile("photo", ".jpg");
			files[i].deleteOnExit();
			// The stream is closed before the file is handed out, so the bytes are on disk when
			// the form reads them.
			try (FileOutputStream out = new FileOutputStream(files[i])) {
				out.write(photos[i]);
			}
		}
		return files;
	}

	/** Long-presses the row as a person would and returns the record popup. */
	private static View popup(ListView lv, int position) {
		// Calls the long-click listener directly with a freshly built row view; the position is
		// also passed as the item id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(position, null, lv), position, position);
		PopupWindow w = latestPopup();
		// The popup must be showing; otherwise the test fails here.
		assertTrue(w.isShowing());
		return w.getContentView();
	}

	private static JSONObject stored(int recordId) throws Exception {
		return db().get("records", recordId);
	}

	static byte[] fetch(String path) throws Exception {
		// Reads the path from the test server's base URL, returning the raw bytes for comparison.
		try (java.io.InputStream in = new java.net.URL(TestSupport.server().baseUrl() + path).openStream()) {
			return in.readAllBytes();
		}
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.record_lv);
	}

	/** The text of a timeline item as its row shows it. */
	private static String content(ListView lv, int position) {
		// Builds a new row view for the position instead of using a child on screen, so it works
		// for rows scrolled out of view.
		return text(lv.getAdapter().getView(position, null, lv), R.id.record_content);
	}
}
