package com.torvilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.torvilio.server.StubServer;
import com.torvilio.util.HttpUtil;

/** Task records: the timeline, quick and full records, editing, the record popup and the task menu. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

	@Test
	public void timelineFromMyTasksShowsTheNewestPageAndScrollingUpLoadsOlderItems() throws Exception {
		User u = TestSupport.newUser("line");
		String topic = TestSupport.unique("diary");
		int task = addTask(u, topic, "startTime", at(-120), "endTime", at(60));
		for (int i = 0; i < 12; i++)
			addRecord(u, task, "note " + i, at(-100 + i));
		MyTasks my = Robolectric.buildActivity(MyTasks.class).setup().get();
		ListView tasks = (ListView) my.findViewById(R.id.all_task_list);
		TestSupport.waitUntil("my task", () -> tasks.getAdapter() != null && tasks.getAdapter().getCount() == 1);
		tasks.getAdapter().getView(0, null, tasks).findViewById(R.id.task_record_wrap).performClick();
		TaskRecord record = TestSupport.next(my, TaskRecord.class);
		ListView lv = list(record);
		TestSupport.waitUntil("first page", () -> lv.getAdapter().getCount() == 10);
		assertEquals("note 2", content(lv, 0));
		assertEquals("note 11", content(lv, 9));
		assertEquals(at(-89), text(record, R.id.selected_time));
		lv.setSelection(0);
		TestSupport.waitUntil("top shown", () -> lv.getFirstVisiblePosition() == 0 && lv.getChildCount() > 0);
		record.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		TestSupport.waitUntil("older page", () -> lv.getAdapter().getCount() == 13);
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
		View axis = record.findViewById(R.id.time_line_pointer_wrap);
		axis.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 0, 0));
		axis.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 0, 0));
		TestSupport.waitUntil("older items", () -> lv.getAdapter().getCount() == 13);
		assertEquals("entry 0", content(lv, 1));
		assertEquals("entry 2", content(lv, 3));
		assertEquals(at(-99), text(record, R.id.selected_time));
	}

	@Test
	public void quickRecordGoesIntoTimeOrderAndABlankTextCannotBeSent() throws Exception {
		User u = TestSupport.newUser("quick");
		String topic = TestSupport.unique("walk");
		int task = addTask(u, topic);
		addRecord(u, task, "plan ahead", at(20));
		TaskRecord record = open(u, task, topic);
		ListView lv = list(record);
		TestSupport.waitUntil("timeline", () -> lv.getAdapter().getCount() == 2);
		EditText input = (EditText) record.findViewById(R.id.record_input);
		input.setText("   ");
		assertEquals(View.GONE, record.findViewById(R.id.sub_record).getVisibility());
		assertEquals(View.VISIBLE, record.findViewById(R.id.add_more).getVisibility());
		input.setText("reached the bridge");
		assertEquals(View.VISIBLE, record.findViewById(R.id.sub_record).getVisibility());
		record.findViewById(R.id.sub_record).performClick();
		TestSupport.waitUntil("new record", () -> lv.getAdapter().getCount() == 3);
		assertEquals("reached the bridge", content(lv, 1));
		assertEquals("即时记录", text(lv.getAdapter().getView(1, null, lv), R.id.record_title));
		assertEquals("plan ahead", content(lv, 2));
		assertEquals("", input.getText().toString());
		// the axis marks the new record's time, which is now, not the start of the process
		assertEquals(0, record.findViewById(R.id.tas_selected_time_history_post).getLayoutParams().height);
		JSONObject stored = null;
		for (JSONObject r : db().rows("records"))
			if (r.optInt("taskId") == task && r.optInt("subType") == 0)
				stored = r;
		assertEquals("reached the bridge", stored.getString("recordContent"));
		assertEquals("", stored.getString("recordData"));
	}

	@Test
	public void fullRecordWithPhotosHistoryTimeAndPostShowsItsImagesWhichOpenInTheViewer() throws Exception {
		User u = TestSupport.newUser("full");
		String topic = TestSupport.unique("trip");
		int task = addTask(u, topic, "visibleRight", "-1");
		TaskRecord record = open(u, task, topic);
		ListView lv = list(record);
		TestSupport.waitUntil("timeline", () -> lv.getAdapter().getCount() == 1);
		record.findViewById(R.id.add_more).performClick();
		record.findViewById(R.id.add_record).performClick();
		Intent sent = shadowOf(record).peekNextStartedActivityForResult().intent;
		AddMultiRecord add = TestSupport.next(record, AddMultiRecord.class);
		add.findViewById(R.id.photo_album).performClick();
		Intent pick = shadowOf(add).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), pick.getComponent().getClassName());
		byte[][] photos = { { 1, 2, 3, 4 }, { 5, 6, 7 } };
		shadowOf(add).receiveResult(pick, com.torvilio.common.ResultCode.SELECT_PHOTO_SUC,
				new Intent().putExtra("gl_arr", photoItems(photos)));
		assertEquals(View.VISIBLE, add.findViewById(R.id.show_upload_img).getVisibility());
		((android.widget.RadioButton) add.findViewById(R.id.record_hitory)).setChecked(true);
		assertEquals(View.VISIBLE, add.findViewById(R.id.history_date_time).getVisibility());
		((EditText) add.findViewById(R.id.history_date_time)).setText(at(-5));
		((EditText) add.findViewById(R.id.content_input)).setText("at the lake");
		((android.widget.CheckBox) add.findViewById(R.id.add_to_post)).setChecked(true);
		add.findViewById(R.id.add).performClick();
		TestSupport.waitUntil("record sent", add::isFinishing);
		assertEquals(com.torvilio.common.ResultCode.ADD_MULTI_RECORD_SUC, shadowOf(add).getResultCode());
		shadowOf(record).receiveResult(sent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		TestSupport.waitUntil("record shown", () -> lv.getAdapter().getCount() == 2);
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("历史回忆", text(row, R.id.record_title));
		assertEquals(at(-5), text(record, R.id.selected_time));
		GridView grid = (GridView) row.findViewById(R.id.record_img_wrap);
		assertEquals(2, grid.getAdapter().getCount());
		JSONObject stored = null;
		for (JSONObject r : db().rows("records"))
			if (r.optInt("taskId") == task)
				stored = r;
		String[] ids = stored.getString("recordData").replaceAll("^5:|;$", "").split(",");
		assertArrayEquals(photos[1], fetch("/img/get/" + ids[1]));
		boolean posted = false;
		for (JSONObject p : db().rows("posts"))
			posted |= p.optInt("recordId") == stored.getInt("id");
		assertTrue(posted);
		grid.getOnItemClickListener().onItemClick(grid, null, 1, 1);
		ShowImageActivity viewer = TestSupport.next(record, ShowImageActivity.class);
		assertEquals(2, viewer.getIntent().getStringArrayExtra("imgUrls").length);
		assertTrue(viewer.getIntent().getStringArrayExtra("imgUrls")[1].endsWith("/img/get/" + ids[1]));
		assertEquals("2/2", text(viewer, R.id.image_index));
	}

	@Test
	public void fullRecordRefusesEmptyTextMoreThanFivePhotosAndPostingForAPrivateTask() throws Exception {
		User u = TestSupport.newUser("rules");
		int task = addTask(u, TestSupport.unique("secret"));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AddMultiRecord.class).putExtra("taskId", task)
				.putExtra("visibleRight", 0);
		AddMultiRecord add = Robolectric.buildActivity(AddMultiRecord.class, i).setup().get();
		assertFalse(add.findViewById(R.id.add_to_post).isClickable());
		add.findViewById(R.id.add).performClick();
		TestSupport.waitUntil("empty text refused", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
				&& "记录内容不能为空！".equals(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		add.findViewById(R.id.photo_album).performClick();
		Intent pick = shadowOf(add).getNextStartedActivity();
		shadowOf(add).receiveResult(pick, com.torvilio.common.ResultCode.SELECT_PHOTO_SUC,
				new Intent().putExtra("gl_arr", photoItems(new byte[6][1])));
		assertEquals("上传的图片不能超过5张。", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, add.findViewById(R.id.show_upload_img).getVisibility());
		assertFalse(add.isFinishing());
	}

	// ---- helpers ----

	static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static String at(long minutesFromNow) {
		long now = System.currentTimeMillis() / 60000 * 60000;
		return FORMAT.format(new Date(now + minutesFromNow * 60000));
	}

	/** Adds a task as AddTask sends it, starting 10 minutes ago for an hour, with the extra fields given. */
	static int addTask(User user, String topic, String... extra) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("taskTopic", topic);
		p.put("taskContent", "about " + topic);
		p.put("startTime", at(-10));
		p.put("endTime", at(50));
		p.put("visibleRight", "0");
		p.put("isDelCycle", "1");
		for (int i = 0; i < extra.length; i += 2)
			p.put(extra[i], extra[i + 1]);
		JSONObject out = new JSONObject(HttpUtil.postRequest("http://www.app.example/mobileTask/addMUserTask.action", p,
				user.getSessionId()));
		return out.getInt("taskId");
	}

	/** Adds a record as AddMultiRecord sends it: a history record at the time given, or an instant one without. */
	static JSONObject addRecord(User user, int taskId, String content, String time, File... photos) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("taskId", String.valueOf(taskId));
		p.put("recordContent", content);
		p.put("upToPost", "0");
		p.put("newHistoryRTimeStr", time == null ? "" : time);
		return new JSONObject(HttpUtil.postFileRequest("http://www.app.example/mobileTask/addRecord.action", p,
				Arrays.asList(photos), user.getSessionId())).getJSONObject("processDataDto");
	}

	/** TaskRecord as a task row opens it. */
	private static TaskRecord open(User u, int task, String topic) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TaskRecord.class).putExtra("taskId", task)
				.putExtra("taskUserId", u.getUserId()).putExtra("taskTopic", topic);
		return Robolectric.buildActivity(TaskRecord.class, i).setup().get();
	}

	/** Photos as PhotoActivity hands them back: files with the bytes given. */
	private static ArrayList<com.torvilio.entities.PhotoItem> photoItems(byte[][] photos) throws Exception {
		ArrayList<com.torvilio.entities.PhotoItem> items = new ArrayList<com.torvilio.entities.PhotoItem>();
		for (byte[] data : photos) {
			File f = File.createTempFile("photo", ".jpg");
			f.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(data);
			}
			items.add(new com.torvilio.entities.PhotoItem(0L, f.getPath()));
		}
		return items;
	}

	private static byte[] fetch(String path) throws Exception {
		try (java.io.InputStream in = new java.net.URL(TestSupport.server().baseUrl() + path).openStream()) {
			return in.readAllBytes();
		}
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.record_lv);
	}

	/** The text of a timeline item as its row shows it. */
	private static String content(ListView lv, int position) {
		return text(lv.getAdapter().getView(position, null, lv), R.id.record_content);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static StubServer.Db db() throws Exception {
		return TestSupport.server().db;
	}
}
