/*
 * Robolectric tests that drive the task screens end to end against a stub server: the main
 * activity's tabs and menu, today's list, adding, editing and deleting tasks, the paged "my tasks"
 * and search lists, task details, running a task and the alert service's popups and notifications.
 * Each test makes a user through TestSupport, seeds tasks with addTask, builds activities, clicks
 * or touches views, then checks the started intents, the shown text and the rows read back through
 * db(). The helpers at the end address list rows by topic, format times relative to now and start
 * or stop the polling alert service. AlertFragmentActivity's static fields (runningTaskId,
 * alertTaskList, followMeTaskList) are shared across tests, so the tests that rely on them clear
 * or reset them.
 */
package com.torvilio;

import static com.torvilio.TestSupport.addTask;
import static com.torvilio.TestSupport.db;
import static com.torvilio.TestSupport.latestPopup;
import static com.torvilio.TestSupport.latestPopupContent;
import static com.torvilio.TestSupport.scrollToEnd;
import static com.torvilio.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.graphics.drawable.BitmapDrawable;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.torvilio.common.ResultCode;
import com.torvilio.entities.User;
import com.torvilio.service.UpdateAlertService;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;

/** Main screen, today's tasks, adding, editing, deleting, listing, searching and showing tasks. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	/**
	 * Checks the three action bar tabs and the tasks tab label at index 1, then clicks every menu
	 * item in items and expects the activity at the same index in screens. The two arrays must
	 * stay the same length and aligned by index.
	 */
	@Test
	public void mainScreenShowsTabsAndEachMenuItemOpensItsScreen() throws Exception {
		TestSupport.newUser("main");
		MainActivity main = TestSupport.mainActivity();
		assertEquals(3, main.getSupportActionBar().getTabCount());
		assertEquals(main.getString(R.string.action_bar_tasks), main.getSupportActionBar().getTabAt(1).getText());
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(2));
		// The pager moves to the selected tab after selectTab returns, so the test waits for page
		// 2 rather than asserting at once.
		TestSupport.waitUntil("BBS page", () -> ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem() == 2);
		int[] items = { R.id.action_add_task, R.id.action_add_track, R.id.action_direction, R.id.action_feedback,
				R.id.action_vision, R.id.action_cfg, R.id.action_scan, R.id.action_light, R.id.action_search,
				R.id.action_user, R.id.action_encounter };
		Class<?>[] screens = { AddTask.class, AddTrackItem.class, DirectionProcess.class, Feedback.class,
				VisonMapActivity.class, UserConfig.class, QRScanActivity.class, LightenData.class, Search.class,
				UserActivity.class, EncounterInLife.class };
		// The titles are joined with spaces in menu order, which is not the order of the items
		// array. The list also includes the alarm item, which opens a popup and is checked
		// separately below.
		assertEquals("添加任务 添加焦点 任务提醒 设置 历程 邂逅 意见反馈 点亮 扫描 搜索 我的主页 视界", TestSupport.menuTitles(main));
		for (int i = 0; i < items.length; i++) {
			assertTrue(TestSupport.menu(main).performIdentifierAction(items[i], 0));
			// getNextStartedActivity consumes the recorded intent, so each pass of the loop sees
			// only the activity started by its own item.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		// The alarm item starts no activity; it shows a popup, which is identified by the view it
		// contains.
		TestSupport.menu(main).performIdentifierAction(R.id.action_alarm, 0);
		assertNotNull(latestPopupContent().findViewById(R.id.alert_tasks_content));
	}

	/**
	 * Seeds three tasks: one with only a topic and a location, one repeating daily from three days
	 * ago, and one starting 25 hours ahead. Only the first two belong to today.
	 */
	@Test
	public void todaysTasksListTodaysOccurrencesWithTimesAndCounts() throws Exception {
		User u = TestSupport.newUser("today");
		String now = TestSupport.unique("now"), daily = TestSupport.unique("daily"), later = TestSupport.unique("later");
		int nowId = addTask(u, now, "taskLocation", "park");
		// -3 * 24 * 60 - 10 minutes is three days and ten minutes ago. The end, at -3 * 24 * 60 +
		// 50, is 60 minutes after that start. With cycleType 1 and cycleDay 1 the row reads as
		// every 1 day, and cycleScope -1 is the value the no-end-time choice stores in the add
		// test.
		String dailyStart = at(-3 * 24 * 60 - 10);
		addTask(u, daily, "startTime", dailyStart, "endTime", at(-3 * 24 * 60 + 50), "isDelCycle", "0", "cycleType", "1",
				"cyclePeriod", "0", "cycleDay", "1", "cycleScope", "-1");
		// A start 25 hours ahead cannot fall on today's date, so this task must stay off the list.
		addTask(u, later, "startTime", at(25 * 60), "endTime", at(26 * 60));
		MainActivity main = TestSupport.mainActivity();
		ListView lv = todayList(main);
		// Waiting for exactly two rows also proves that the later task is left out.
		TestSupport.waitUntil("two tasks today", () -> lv.getAdapter().getCount() == 2);
		View row = row(lv, now);
		assertEquals("park", text(row, R.id.task_location));
		// A new task shows a record count of 0 and the not-yet-published label.
		assertEquals("0", text(row, R.id.task_record));
		assertEquals("未发布", text(row, R.id.task_comment));
		View dailyRow = row(lv, daily);
		assertEquals("每隔1天", text(dailyRow, R.id.cycle_time));
		// The daily row shows today's occurrence. It keeps the original time of day, which is the
		// text from index 11 of the yyyy-MM-dd HH:mm:ss format, but it carries a newer date.
		String begin = text(dailyRow, R.id.start_time);
		assertEquals(dailyStart.substring(11), begin.substring(11));
		// The format is fixed-width with the most significant field first, so string order equals
		// time order. Being later than 24 hours and 1 minute ago means the date was moved forward
		// from three days ago.
		assertTrue(begin, begin.compareTo(at(-24 * 60 - 1)) > 0);
		// A plain click on a row opens TaskRecord. Compare the running-task test, where the same
		// click opens RunTask instead.
		lv.performItemClick(row, position(lv, now), 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(TaskRecord.class.getName(), open.getComponent().getClassName());
		assertEquals(nowId, open.getIntExtra("taskId", 0));
		assertEquals(now, open.getStringExtra("taskTopic"));
	}

	/**
	 * With no task today the tab shows the empty-state text and its buttons. The buttons open "my
	 * tasks" and the add screen, and the to_today button reloads the list.
	 */
	@Test
	public void noTaskTodayShowsEmptyStateWithItsButtonsAndTheTabsTodayAndAll() throws Exception {
		User u = TestSupport.newUser("empty");
		MainActivity main = TestSupport.mainActivity();
		View tab = tasksTab(main).getView();
		TestSupport.waitUntil("empty state", () -> main.getString(R.string.no_today_tasks).equals(text(tab, R.id.no_tasks)));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.load_tips_oper).getVisibility());
		// Both the check-all button and the to-all button are expected to open MyTasks.
		for (int id : new int[] { R.id.check_all_tasks, R.id.to_all }) {
			tab.findViewById(id).performClick();
			assertEquals(MyTasks.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		tab.findViewById(R.id.add_new_task).performClick();
		assertEquals(AddTask.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// This task is added after the tab has loaded, so it only appears once to_today reloads
		// the list. It is the user's only task, which is why its position must be 0.
		String topic = TestSupport.unique("late");
		addTask(u, topic);
		tab.findViewById(R.id.to_today).performClick();
		ListView lv = (ListView) tab.findViewById(R.id.all_task_list);
		TestSupport.waitUntil("today's list loaded again", () -> position(lv, topic) == 0);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tasks_content_wrap).getVisibility());
	}

	@Test
	public void addTaskFromMenuWithGroupAlarmLocationAndRepeatShowsItToday() throws Exception {
		// Builds a task through the menu with a visibility group, an alarm, a location and a
		// weekly repeat. It then checks both the row on today's list and the stored fields.
		User u = TestSupport.newUser("add");
		// a group made with GroupUser (type 0, from AddTask)
		int groupId = new JSONObject(HttpUtil.postRequest("http://www.app.example/friends/addMobileFriendsToGroup.action?groupIds=0"
				+ "&groupName=family&fromType=2", null, u.getSessionId())).getJSONObject("friendGroup").getInt("id");
		MainActivity main = TestSupport.mainActivity();
		shadowOf(main).clickMenuItem(R.id.action_add_task);
		AddTask add = TestSupport.next(main, AddTask.class);
		Spinner groups = (Spinner) add.findViewById(R.id.visible_right);
		// Once the groups have loaded the spinner holds three entries, with the new group at index
		// 1. When the group load fails it holds two (see the no-group test).
		TestSupport.waitUntil("groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 3);
		assertEquals("family", groups.getAdapter().getItem(1).toString());
		groups.setSelection(1);
		String topic = TestSupport.unique("swim");
		((EditText) add.findViewById(R.id.task_topic)).setText(topic);
		((EditText) add.findViewById(R.id.task_content)).setText("laps");
		((Spinner) add.findViewById(R.id.alarm_type)).setSelection(1);
		((Spinner) add.findViewById(R.id.advance_time)).setSelection(1);
		// The location icon is driven by a raw ACTION_DOWN touch rather than performClick. The
		// wait that follows passes once the location field has been filled.
		touch(add.findViewById(R.id.location_iv));
		TestSupport.waitUntil("location", () -> text(add.getWindow().getDecorView(), R.id.task_location).length() > 0);
		touch(add.findViewById(R.id.set_cycle));
		// The repeat settings open in a popup, and its content view is where the period buttons
		// are found.
		View cycle = latestPopupContent();
		// Weekly with no end is stored as cycleType 2 and cycleScope -1, which the assertions
		// below read back.
		cycle.findViewById(R.id.period_week).performClick();
		cycle.findViewById(R.id.no_end_time).performClick();
		cycle.findViewById(R.id.sure_cycle).performClick();
		TestSupport.waitUntil("cycle", () -> add.findViewById(R.id.cycle_str).getVisibility() == View.VISIBLE);
		add.findViewById(R.id.add_task).performClick();
		// AddTask's result is handed back to main. The list check that follows depends on main
		// receiving that result.
		TestSupport.returnResult(add, main);
		assertEquals(ResultCode.ADD_TASK_SUC, shadowOf(add).getResultCode());
		ListView lv = todayList(main);
		TestSupport.waitUntil("new task today", () -> position(lv, topic) >= 0);
		assertTrue(text(row(lv, topic), R.id.cycle_time).startsWith("每1周的星期"));
		// The new task's id comes from the result intent and is used to fetch its stored row.
		JSONObject stored = db().get("tasks", shadowOf(add).getResultIntent().getIntExtra("taskId", 0));
		// visibleRight holds the chosen group's id, taken from the server's reply above.
		assertEquals(groupId, stored.getInt("visibleRight"));
		// Advance spinner position 1 is stored as 00:30:00. The edit test shows that 01:00:00
		// loads back as position 2.
		assertEquals("00:30:00", stored.getString("advanceAlarmTime"));
		assertEquals(2, stored.getInt("cycleType"));
		assertEquals(-1, stored.getInt("cycleScope"));
		assertTrue(stored.has("longitude"));
	}

	@Test
	public void addSubTaskFromTheRowPopup() throws Exception {
		User u = TestSupport.newUser("sub");
		String parent = TestSupport.unique("parent");
		int parentId = addTask(u, parent);
		MainActivity main = TestSupport.mainActivity();
		ListView lv = todayList(main);
		TestSupport.waitUntil("parent", () -> position(lv, parent) >= 0);
		// The long-click listener is called directly, with the adapter-built row and its position.
		longClick(lv, parent);
		latestPopupContent().findViewById(R.id.task_add_sub).performClick();
		AddTask add = TestSupport.next(main, AddTask.class);
		assertEquals(View.VISIBLE, add.findViewById(R.id.father_task_wrap).getVisibility());
		assertEquals(parent, text(add.getWindow().getDecorView(), R.id.father_task_topic));
		String child = TestSupport.unique("child");
		((EditText) add.findViewById(R.id.task_topic)).setText(child);
		((EditText) add.findViewById(R.id.task_content)).setText("part");
		add.findViewById(R.id.add_task).performClick();
		TestSupport.returnResult(add, main);
		TestSupport.waitUntil("child listed", () -> position(lv, child) >= 0);
		// The stored child points to the parent through fatherTaskId.
		assertEquals(parentId, db().get("tasks", shadowOf(add).getResultIntent().getIntExtra("taskId", 0))
				.getInt("fatherTaskId"));
	}

	@Test
	public void myTasksRowPopupAddsASubTaskAndTheListLoadsAgain() throws Exception {
		User u = TestSupport.newUser("mysub");
		String parent = TestSupport.unique("parent");
		int parentId = addTask(u, parent);
		MyTasks my = Robolectric.buildActivity(MyTasks.class).setup().get();
		ListView lv = (ListView) my.findViewById(R.id.all_task_list);
		TestSupport.waitUntil("parent", () -> position(lv, parent) == 0);
		longClick(lv, parent);
		latestPopupContent().findViewById(R.id.task_add_sub).performClick();
		AddTask add = TestSupport.next(my, AddTask.class);
		assertEquals(parent, text(add.getWindow().getDecorView(), R.id.father_task_topic));
		String child = TestSupport.unique("child");
		((EditText) add.findViewById(R.id.task_topic)).setText(child);
		((EditText) add.findViewById(R.id.task_content)).setText("part");
		add.findViewById(R.id.add_task).performClick();
		TestSupport.returnResult(add, my);
		TestSupport.waitUntil("child listed", () -> position(lv, child) >= 0);
		// After the reload the list holds exactly the parent and the child, so no row appears
		// twice.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(parentId, db().get("tasks", shadowOf(add).getResultIntent().getIntExtra("taskId", 0))
				.getInt("fatherTaskId"));
	}

	@Test
	public void addTaskWithoutTopicIsRefused() throws Exception {
		TestSupport.newUser("notopic");
		AddTask add = Robolectric.buildActivity(AddTask.class).setup().get();
		((EditText) add.findViewById(R.id.task_content)).setText("no topic");
		// The row count is taken before either attempt, so the final assertion covers both of
		// them.
		int before = db().rows("tasks").size();
		add.findViewById(R.id.add_task).performClick();
		TestSupport.waitForDialog("任务主题和内容不能为空！");
		((EditText) add.findViewById(R.id.task_topic)).setText(TestSupport.unique("unsent"));
		TestSupport.offline(() -> {
			add.findViewById(R.id.add_task).performClick();
			TestSupport.waitForDialog("添加任务失败！");
		});
		assertEquals(before, db().rows("tasks").size());
		assertTrue(!add.isFinishing());
	}

	@Test
	public void addTaskWhoseGroupsFailedToLoadIsSavedVisibleToSelf() throws Exception {
		TestSupport.newUser("nogroup");
		// Points the client at port 1 on the loopback address so that loading the groups fails.
		System.setProperty(com.torvilio.server.StubServer.PROPERTY, "http://127.0.0.1:1");
		AddTask add;
		try {
			add = Robolectric.buildActivity(AddTask.class).setup().get();
			Spinner groups = (Spinner) add.findViewById(R.id.visible_right);
			TestSupport.waitUntil("own entries", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 2);
		} finally {
			// Restored in finally so the following steps and tests reach the stub server again,
			// even if the wait above fails.
			System.setProperty(com.torvilio.server.StubServer.PROPERTY, TestSupport.server().baseUrl());
		}
		((EditText) add.findViewById(R.id.task_topic)).setText(TestSupport.unique("alone"));
		((EditText) add.findViewById(R.id.task_content)).setText("mine");
		add.findViewById(R.id.add_task).performClick();
		// The screen finishing is what shows the save went through; the stored row is read after
		// it.
		TestSupport.waitUntil("saved", () -> add.isFinishing());
		assertEquals(0, db().get("tasks", shadowOf(add).getResultIntent().getIntExtra("taskId", 0)).getInt("visibleRight"));
	}

	@Test
	public void workdayRepeatIsSetWithTheDayCountCleared() throws Exception {
		TestSupport.newUser("workday");
		AddTask add = Robolectric.buildActivity(AddTask.class).setup().get();
		touch(add.findViewById(R.id.set_cycle));
		View cycle = latestPopupContent();
		((EditText) cycle.findViewById(R.id.x_day)).setText("");
		cycle.findViewById(R.id.every_workday).performClick();
		cycle.findViewById(R.id.sure_cycle).performClick();
		TestSupport.waitUntil("cycle", () -> add.findViewById(R.id.cycle_str).getVisibility() == View.VISIBLE);
		assertTrue(text(add.getWindow().getDecorView(), R.id.cycle_str).startsWith("每个工作日发生"));
	}

	@Test
	public void editTaskFromRowPopupSavesAndListShowsTheChange() throws Exception {
		User u = TestSupport.newUser("edit");
		String topic = TestSupport.unique("draft");
		// An image made by SocialPostTest.png is stored in the stub database. Its id builds the
		// img URL placed in the task content.
		int picture = db().addImage(Files.readAllBytes(new File(SocialPostTest.png(0xFF2E7D32)).toPath()));
		int id = addTask(u, topic, "alarmType", "1", "advanceAlarmTime", "01:00:00",
				"taskContent", "<img src=\"" + TestSupport.server().baseUrl() + "/img/get/" + picture + "\">");
		MainActivity main = TestSupport.mainActivity();
		ListView lv = todayList(main);
		TestSupport.waitUntil("task", () -> position(lv, topic) >= 0);
		longClick(lv, topic);
		latestPopupContent().findViewById(R.id.task_edit).performClick();
		EditTask edit = TestSupport.next(main, EditTask.class);
		assertEquals(id, edit.getIntent().getIntExtra("taskId", 0));
		View form = edit.getWindow().getDecorView();
		TestSupport.waitUntil("form", () -> topic.equals(text(form, R.id.task_topic)));
		// The stored advance of 01:00:00 selects spinner position 2.
		assertEquals(2, ((Spinner) edit.findViewById(R.id.advance_time)).getSelectedItemPosition());
		// the content's picture shows in the content field once it has been fetched
		EditText content = (EditText) edit.findViewById(R.id.task_content);
		// The wait passes only when the content holds exactly one ImageSpan whose drawable is a
		// BitmapDrawable 8 pixels wide.
		TestSupport.waitUntil("the picture", () -> {
			ImageSpan[] spans = content.getText().getSpans(0, content.length(), ImageSpan.class);
			return spans.length == 1 && spans[0].getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) spans[0].getDrawable()).getBitmap().getWidth() == 8;
		});
		// locating twice: each attempt needs a timer of its own
		for (int i = 0; i < 2; i++) {
			((EditText) edit.findViewById(R.id.task_location)).setText("");
			// The location field is emptied first, so each wait can only be met by a new location
			// from this attempt.
			touch(edit.findViewById(R.id.location_iv));
			TestSupport.waitUntil("location", () -> text(form, R.id.task_location).length() > 0);
		}
		String renamed = TestSupport.unique("final");
		((EditText) edit.findViewById(R.id.task_topic)).setText(renamed);
		// The offline save must show the failure dialog and leave the editor open. The online save
		// after it then succeeds with UP_TASK_SUC.
		TestSupport.offline(() -> {
			edit.findViewById(R.id.save_task).performClick();
			TestSupport.waitForDialog("编辑任务失败！");
		});
		assertTrue(!edit.isFinishing());
		edit.findViewById(R.id.save_task).performClick();
		TestSupport.returnResult(edit, main);
		assertEquals(ResultCode.UP_TASK_SUC, shadowOf(edit).getResultCode());
		TestSupport.waitUntil("renamed row", () -> position(lv, renamed) >= 0);
		// The stored topic is read by id, confirming the rename reached the server and not only
		// the list.
		assertEquals(renamed, db().get("tasks", id).getString("topic"));
	}

	@Test
	public void deleteTaskFromRowPopupRemovesIt() throws Exception {
		User u = TestSupport.newUser("del");
		String keep = TestSupport.unique("keep"), gone = TestSupport.unique("gone");
		addTask(u, keep);
		int id = addTask(u, gone);
		ListView lv = todayList(TestSupport.mainActivity());
		TestSupport.waitUntil("both", () -> lv.getAdapter().getCount() == 2);
		longClick(lv, gone);
		latestPopupContent().findViewById(R.id.task_del).performClick();
		TestSupport.waitUntil("row removed", () -> position(lv, gone) < 0);
		assertEquals(1, lv.getAdapter().getCount());
		// db().get returns null for the deleted id.
		assertEquals(null, db().get("tasks", id));
	}

	@Test
	public void myTasksListsAllTasksPagedNewestFirst() throws Exception {
		User u = TestSupport.newUser("all");
		String prefix = TestSupport.unique("t");
		for (int i = 0; i < 12; i++)
			addTask(u, prefix + "-" + i, "startTime", at(i * 24 * 60), "endTime", at(i * 24 * 60 + 30));
		MyTasks my = Robolectric.buildActivity(MyTasks.class).setup().get();
		ListView lv = (ListView) my.findViewById(R.id.all_task_list);
		TestSupport.waitUntil("first page", () -> lv.getAdapter().getCount() == 10);
		// prefix-11 has the latest start and heads the first page.
		assertEquals(prefix + "-11", text(lv.getAdapter().getView(0, null, lv), R.id.task_topic));
		scrollToEnd(lv, my);
		TestSupport.waitUntil("second page", () -> lv.getAdapter().getCount() == 12);
		// prefix-0 has the earliest start and is last, at index 11, after the second page loads.
		assertEquals(prefix + "-0", text(lv.getAdapter().getView(11, null, lv), R.id.task_topic));
		lv.performItemClick(row(lv, prefix + "-3"), position(lv, prefix + "-3"), 0);
		Intent open = shadowOf(my).getNextStartedActivity();
		assertEquals(TaskRecord.class.getName(), open.getComponent().getClassName());
		assertEquals(prefix + "-3", open.getStringExtra("taskTopic"));
	}

	@Test
	public void myTasksRetriesAfterAFailedLoad() throws Exception {
		User u = TestSupport.newUser("retry");
		String topic = TestSupport.unique("again");
		addTask(u, topic);
		String session = u.getSessionId();
		// Only the session id is changed, so the failure comes from the server refusing it.
		u.setSessionId("expired");
		MyTasks my = Robolectric.buildActivity(MyTasks.class).setup().get();
		View root = my.getWindow().getDecorView();
		TestSupport.waitUntil("load error", () -> "加载数据出错".equals(text(root, R.id.no_tasks)));
		assertTrue(my.findViewById(R.id.no_tasks).isClickable());
		u.setSessionId(session);
		my.findViewById(R.id.no_tasks).performClick();
		ListView lv = (ListView) my.findViewById(R.id.all_task_list);
		TestSupport.waitUntil("list after retry", () -> position(lv, topic) == 0);
		assertEquals(View.VISIBLE, my.findViewById(R.id.tasks_content_wrap).getVisibility());
	}

	@Test
	public void searchTasksFromSearchPagesThroughVisibleMatches() throws Exception {
		User owner = TestSupport.newUser("pub");
		String word = TestSupport.unique("kite");
		for (int i = 0; i < 12; i++)
			addTask(owner, word + " " + i, "visibleRight", "-1");
		addTask(owner, word + " secret");
		// A second user is made before searching, so the owner's private task is not expected in
		// the results.
		TestSupport.newUser("seek");
		Search search = Robolectric.buildActivity(Search.class).setup().get();
		((EditText) search.findViewById(R.id.search_content)).setText(word);
		search.findViewById(R.id.user_task).performClick();
		SearchTask found = TestSupport.next(search, SearchTask.class);
		ListView lv = (ListView) found.findViewById(R.id.search_list);
		TestSupport.waitUntil("first page", () -> lv.getAdapter().getCount() == 10);
		scrollToEnd(lv, found);
		TestSupport.waitUntil("second page", () -> lv.getAdapter().getCount() == 12);
		java.util.Set<String> topics = new java.util.HashSet<String>();
		for (int i = 0; i < 12; i++)
			topics.add(text(lv.getAdapter().getView(i, null, lv), R.id.task_topic));
		// A set of 12 distinct topics shows that the two pages do not repeat rows.
		assertEquals(12, topics.size());
		assertTrue(!topics.contains(word + " secret"));
		lv.performItemClick(row(lv, word + " 5"), position(lv, word + " 5"), 0);
		// A row found by search opens OtherTaskInfo, not TaskRecord.
		assertEquals(OtherTaskInfo.class.getName(), shadowOf(found).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void taskInfoFromAddTaskShowsTheTaskLikesItAndRunsIt() throws Exception {
		User u = TestSupport.newUser("info");
		String goal = TestSupport.unique("goal");
		int goalId = addTask(u, goal, "taskContent", "plan <b>well</b>");
		addTask(u, TestSupport.unique("step"), "fatherTaskId", goalId + "");
		// These extras are what AddTask receives when it is opened for a sub-task of goal.
		Intent sub = new Intent(RuntimeEnvironment.getApplication(), AddTask.class).putExtra("taskId", goalId)
				.putExtra("taskTopic", goal).putExtra("cycleScope", -1);
		AddTask add = Robolectric.buildActivity(AddTask.class, sub).setup().get();
		// This view reacts to ACTION_UP, unlike the ACTION_DOWN used by touch(View).
		touch(add.findViewById(R.id.father_task_topic), MotionEvent.ACTION_UP);
		TaskInfo info = TestSupport.next(add, TaskInfo.class);
		View root = info.getWindow().getDecorView();
		TestSupport.waitUntil("task shown", () -> info.findViewById(R.id.task_content_wrap).getVisibility() == View.VISIBLE);
		assertEquals(goal, text(root, R.id.task_topic));
		// The HTML in the content is shown as plain text, so "plan <b>well</b>" reads "plan well".
		assertEquals("plan well", text(root, R.id.task_content));
		// One task was seeded with fatherTaskId set to goal, so the count reads one.
		assertEquals("1个", text(root, R.id.process_subtask_count));
		info.findViewById(R.id.task_like).performClick();
		TestSupport.waitUntil("liked", () -> "1".equals(text(root, R.id.task_like)));
		shadowOf(info).clickMenuItem(R.id.action_task_propose);
		assertEquals(Propose.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		shadowOf(info).clickMenuItem(R.id.action_task_run);
		// Running the task starts RunTask for goal. TaskInfo then finishes, and the static
		// runningTaskId and one open run record the start.
		assertEquals(goalId, TestSupport.latestStarted(info, RunTask.class).getIntExtra("taskId", 0));
		TestSupport.waitUntil("TaskInfo to finish", info::isFinishing);
		assertEquals(goalId, AlertFragmentActivity.runningTaskId);
		assertEquals(1, openRuns(goalId));
		// A second TaskInfo is built from the same intent, because the first has finished.
		TaskInfo again = Robolectric.buildActivity(TaskInfo.class, info.getIntent()).setup().get();
		shadowOf(again).clickMenuItem(R.id.action_task_edit);
		assertEquals(EditTask.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void todaysTasksLogInAgainOnceWhenTheSessionExpired() throws Exception {
		User u = TestSupport.newUser("expire");
		String topic = TestSupport.unique("still");
		addTask(u, topic);
		String old = u.getSessionId();
		HttpUtil.getRequest("http://www.app.example/mobileUser/logout.action", old);
		ListView lv = todayList(TestSupport.mainActivity());
		TestSupport.waitUntil("list after logging in again", () -> position(lv, topic) == 0);
		assertTrue(!old.equals(u.getSessionId()));
	}

	@Test
	public void taskInfoOfAHiddenOrDeletedTaskShowsNoTask() throws Exception {
		User owner = TestSupport.newUser("hide");
		int hidden = addTask(owner, TestSupport.unique("mine"));
		int deleted = addTask(owner, TestSupport.unique("old"));
		Map<String, String> p = new HashMap<String, String>();
		p.put("taskId", deleted + "");
		// The delete call must return "success" before the check, or the deleted case would not be
		// tested.
		assertEquals("success", HttpUtil.postRequest("http://www.app.example/userTask/delTask.action", p, owner.getSessionId()));
		TestSupport.newUser("peek");
		for (int id : new int[] { hidden, deleted }) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskInfo.class).putExtra("taskId", id);
			TaskInfo info = Robolectric.buildActivity(TaskInfo.class, intent).setup().get();
			TestSupport.waitUntil("no task", () -> info.findViewById(R.id.no_task).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, info.findViewById(R.id.task_content_wrap).getVisibility());
		}
	}

	@Test
	public void runningTaskOpensRunTaskFromTheListAndHoldingBackAsksOnceAndStopsIt() throws Exception {
		User u = TestSupport.newUser("run");
		String topic = TestSupport.unique("jog");
		int id = addTask(u, topic);
		Intent show = new Intent(RuntimeEnvironment.getApplication(), TaskInfo.class).putExtra("taskId", id)
				.putExtra("taskUserId", u.getUserId()).putExtra("taskTopic", topic).putExtra("tabIndex", 0);
		TaskInfo info = Robolectric.buildActivity(TaskInfo.class, show).setup().get();
		shadowOf(info).clickMenuItem(R.id.action_task_run);
		TestSupport.latestStarted(info, RunTask.class);
		// The run is written to the server in the background, so the test waits for the open run
		// row.
		TestSupport.waitUntil("run stored", () -> openRuns(id) == 1);
		MainActivity main = TestSupport.mainActivity();
		ListView lv = todayList(main);
		TestSupport.waitUntil("task", () -> position(lv, topic) >= 0);
		lv.performItemClick(row(lv, topic), position(lv, topic), 0);
		assertEquals(RunTask.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		AlertDialog ask = holdBack(main, "还有任务在执行，是否直接退出？");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming clears the static runningTaskId and closes the run on the server; both are
		// awaited.
		TestSupport.waitUntil("no running task", () -> AlertFragmentActivity.runningTaskId == 0);
		TestSupport.waitUntil("run stopped", () -> openRuns(id) == 0);
		assertTrue(main.isFinishing());
		holdBack(TestSupport.mainActivity(), "退出运用程序？");
	}

	@Test
	public void returningToTheListMarksTheRunningTaskRowWhenScrolled() throws Exception {
		User u = TestSupport.newUser("color");
		String prefix = TestSupport.unique("row");
		int last = 0;
		for (int i = 0; i < 12; i++)
			last = addTask(u, prefix + "-" + i);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("enterApp", true)).setup();
		ListView lv = todayList(c.get());
		TestSupport.waitUntil("tasks", () -> lv.getAdapter().getCount() == 12);
		int pos = position(lv, prefix + "-11");
		lv.setSelection(pos);
		// Waiting until the first visible position is above 0 makes sure the row sits below the
		// top of a scrolled list.
		TestSupport.waitUntil("scrolled", () -> lv.getFirstVisiblePosition() > 0 && lv.getLastVisiblePosition() >= pos);
		AlertFragmentActivity.runningTaskId = last;
		// Pause then resume lets the list notice the running task set just above.
		c.pause().resume();
		// Child views are indexed from the first visible row. For example, pos 11 with first
		// visible 5 is child 6.
		View wrap = lv.getChildAt(pos - lv.getFirstVisiblePosition()).findViewById(R.id.task_info_wrap);
		assertEquals(R.drawable.task_run_bk, shadowOf(wrap.getBackground()).getCreatedFromResId());
		// Reset because runningTaskId is static and would otherwise mark rows in later tests.
		AlertFragmentActivity.runningTaskId = 0;
	}

	@Test
	public void alertPopupShowsTheTaskWhoseAlarmRangAndItsButtonRunsItOnce() throws Exception {
		User u = TestSupport.newUser("alarm");
		String topic = TestSupport.unique("call");
		int id = addTask(u, topic, "startTime", at(5), "endTime", at(65), "alarmType", "1", "advanceAlarmTime", "00:15:00");
		addTask(u, TestSupport.unique("quiet"), "startTime", at(5), "endTime", at(65));
		// alertTaskList is static, so entries from earlier tests are cleared first.
		AlertFragmentActivity.alertTaskList.clear();
		MainActivity main = TestSupport.mainActivity();
		UpdateAlertService service = startAlerts(u);
		try {
			// The popup counts only when it is showing and its recommended-task container has at
			// least one child.
			TestSupport.waitUntil("alert popup", () -> latestPopup() != null && latestPopup().isShowing()
					&& latestPopupContent().findViewById(R.id.recommended_task_content) != null
					&& ((ViewGroup) latestPopupContent().findViewById(R.id.recommended_task_content)).getChildCount() > 0);
			View recommended = ((ViewGroup) latestPopupContent().findViewById(R.id.recommended_task_content)).getChildAt(0);
			assertEquals(topic, text(recommended, R.id.task_topic));
			// The quiet task has no alarm, so the list holds only the one that rang.
			assertEquals(1, AlertFragmentActivity.alertTaskList.size());
			recommended.findViewById(R.id.task_go_ahead).performClick();
			TestSupport.waitUntil("run stored", () -> openRuns(id) == 1);
			// Waiting a full second gives a duplicate RunTask start time to appear before the
			// started intents are counted.
			long until = System.currentTimeMillis() + 1000;
			TestSupport.waitUntil("a while", () -> System.currentTimeMillis() > until);
			int runTasks = 0;
			// Drains every intent main has started and counts only RunTask intents for this task,
			// so exactly one start is required.
			for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null;)
				if (i.getComponent().getClassName().equals(RunTask.class.getName()) && i.getIntExtra("taskId", 0) == id)
					runTasks++;
			assertEquals(1, runTasks);
			assertTrue(!latestPopup().isShowing());
			// The running task id is kept in a preferences file named with the user's id.
			assertEquals(id, PreferenceUtil.getInt(main, "TorvilioAndroidCommon_" + u.getUserId(), "RUNNING_TASK_ID"));
			// Pressing the same button again stops the run and sets IS_STOP.
			recommended.findViewById(R.id.task_go_ahead).performClick();
			TestSupport.waitUntil("run stopped", () -> openRuns(id) == 0);
			assertTrue(PreferenceUtil.getBoolean(main, "TorvilioAndroidCommon_" + u.getUserId(), "IS_STOP", false));
		} finally {
			stopAlerts(service);
		}
	}

	@Test
	public void followMePopupJoinsTheLeaderAndOffersToStopWhenTheLeaderStops() throws Exception {
		User leader = TestSupport.otherUser("lead");
		String leaderTopic = TestSupport.unique("climb");
		int leaderTask = addTask(leader, leaderTopic, "visibleRight", "-1");
		User u = TestSupport.newUser("follow");
		String topic = TestSupport.unique("hike");
		int id = addTask(u, topic);
		// my task listens to the leader's, bound as ReferenceToTasks sends it
		HttpUtil.postRequest("http://www.app.example/userTask/addReference.action?userA=" + u.getUserId() + "&referenceTask="
				+ leaderTask + "&boundTaskId=" + id, null, u.getSessionId());
		Map<String, String> p = new HashMap<String, String>();
		p.put("taskId", leaderTask + "");
		// at(0) formats the current time as the leader's actual start.
		p.put("practicalStartTime", at(0));
		HttpUtil.postRequest("http://www.app.example/userTask/beginTask.action", p, leader.getSessionId());
		// followMeTaskList is static and is emptied before the service starts.
		AlertFragmentActivity.followMeTaskList.clear();
		MainActivity main = TestSupport.mainActivity();
		UpdateAlertService service = startAlerts(u);
		try {
			TestSupport.waitUntil("follow-me popup", () -> latestPopup() != null && latestPopup().isShowing()
					&& latestPopupContent().findViewById(R.id.task_lv) != null
					&& ((ListView) latestPopupContent().findViewById(R.id.task_lv)).getAdapter() != null);
			View content = latestPopupContent();
			ListView lv = (ListView) content.findViewById(R.id.task_lv);
			View row = lv.getAdapter().getView(0, null, lv);
			assertEquals(topic, text(row, R.id.task_topic));
			// The row names the leader's task after the fixed prefix text.
			assertEquals("正在做，" + leaderTopic, text(row, R.id.follow_me_task_topic));
			content.findViewById(R.id.roll_op).performClick();
			row.findViewById(R.id.task_go_ahead).performClick();
			assertEquals(id, TestSupport.latestStarted(main, RunTask.class).getIntExtra("taskId", 0));
			// The popup must close and a followNotices row for this user must show responded 1.
			TestSupport.waitUntil("popup closed and answered", () -> !latestPopup().isShowing()
					&& db().rows("followNotices").stream().anyMatch(n -> n.optInt("userId") == u.getUserId() && n.optInt("responded") == 1));
			assertEquals(1, openRuns(id));
			assertEquals(id, PreferenceUtil.getInt(main, "TorvilioAndroidCommon_" + u.getUserId(), "RUNNING_TASK_ID"));
			p.clear();
			p.put("practicalStopTime", at(0));
			p.put("stopMode", "0");
			// The leader stopping is what makes the service ask the question below.
			HttpUtil.postRequest("http://www.app.example/userTask/stopTask.action", p, leader.getSessionId());
			// The expected question quotes the leader's user name and the leader's topic.
			String question = "“" + leader.getUserName() + "”已经停止了任务“" + leaderTopic + "”!你也停止吗？";
			TestSupport.waitForDialog(question);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.waitUntil("own run stopped", () -> openRuns(id) == 0);
			// Agreeing stops my own run and finishes main.
			assertTrue(main.isFinishing());
		} finally {
			stopAlerts(service);
		}
	}

	@Test
	public void inTheBackgroundEachAlertBecomesANotificationOpeningItsOwnTask() throws Exception {
		User u = TestSupport.newUser("bg");
		int first = addTask(u, TestSupport.unique("read"), "alarmType", "1", "advanceAlarmTime", "00:15:00");
		int second = addTask(u, TestSupport.unique("write"), "alarmType", "1", "advanceAlarmTime", "00:30:00");
		// The package name and pid 1 describe the app's own process for the shadow
		// ActivityManager.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				RuntimeEnvironment.getApplication().getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(java.util.Collections.singletonList(process));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		UpdateAlertService service = startAlerts(u);
		try {
			// Two tasks with alarms give two notifications.
			TestSupport.waitUntil("two notifications", () -> shadowOf(nm).getAllNotifications().size() == 2);
			for (int id : new int[] { first, second }) {
				// Each notification is looked up by its task id, and the intent saved in its
				// PendingIntent must open that task.
				Intent open = shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
				assertEquals(TaskRecord.class.getName(), open.getComponent().getClassName());
				assertEquals(id, open.getIntExtra("taskId", 0));
			}
		} finally {
			stopAlerts(service);
		}
	}

	// ---- helpers ----

	static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Turns minutes into a formatted time relative to now. minutesFromNow is a long, so the
	 * product stays a long; for example at(90) is now plus 5,400,000 ms. The fixed-width format
	 * lets tests compare times as strings.
	 */
	private static String at(long minutesFromNow) {
		return FORMAT.format(new Date(System.currentTimeMillis() + minutesFromNow * 60000));
	}

	/** Starts the alert service as Login does; its loop polls every 5 seconds. */
	private static UpdateAlertService startAlerts(User u) {
		// The user id goes to the service as an extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateAlertService.class).putExtra("userId", u.getUserId());
		// The service is created and sent one start command with flags 0 and start id 1.
		return Robolectric.buildService(UpdateAlertService.class, intent).create().startCommand(0, 1).get();
	}

	/** Ends the service's polling loop, which otherwise outlives the test. */
	private static void stopAlerts(UpdateAlertService service) throws Exception {
		// The private field flag is set to false by reflection before onDestroy, and that is what
		// ends the loop.
		java.lang.reflect.Field flag = UpdateAlertService.class.getDeclaredField("flag");
		flag.setAccessible(true);
		flag.setBoolean(service, false);
		service.onDestroy();
	}

	/** Holds Back on the screen; returns the one question it asks. */
	private static AlertDialog holdBack(MainActivity screen, String question) {
		// The number of shown dialogs is noted first, so exactly one new dialog must appear.
		int shown = ShadowDialog.getShownDialogs().size();
		// A repeat count of 1 makes this a held key rather than a first press.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(ask).getMessage().toString());
		return ask;
	}

	/**
	 * Counts the run rows for the task that have no stop time. optString yields an empty string
	 * when stopTime is missing, so such rows count as open.
	 */
	private static int openRuns(int taskId) {
		int n = 0;
		for (JSONObject r : db().rows("runs"))
			if (r.optInt("taskId") == taskId && r.optString("stopTime").isEmpty())
				n++;
		return n;
	}

	/**
	 * Moves the pager to page 1 and waits until a TasksFragment with a view exists. The
	 * one-element array carries the result out of the lambda.
	 */
	private static TasksFragment tasksTab(MainActivity main) {
		((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		TasksFragment[] found = new TasksFragment[1];
		TestSupport.waitUntil("tasks tab", () -> {
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (f instanceof TasksFragment && f.getView() != null)
					found[0] = (TasksFragment) f;
			return found[0] != null;
		});
		// The pager makes the pages beside the tab too; their loads end before the test does, so no late reply lays
		// out a list while the next test starts.
		TestSupport.waitUntil("the pages beside it", () -> {
			// A page counts as done once it has a view and its progress bar is not visible.
			for (Fragment f : main.getSupportFragmentManager().getFragments())
				if (f != null && f != found[0] && (f.getView() == null || f.getView().findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE))
					return false;
			return true;
		});
		return found[0];
	}

	private static ListView todayList(MainActivity main) {
		// The list lives in the tasks tab's own view.
		return (ListView) tasksTab(main).getView().findViewById(R.id.all_task_list);
	}

	/** The list row of the task, as the list's adapter builds it. */
	private static View row(ListView lv, String topic) {
		// Builds a new row through the adapter with no recycled view, so it does not depend on
		// what is on screen.
		return lv.getAdapter().getView(position(lv, topic), null, lv);
	}

	/**
	 * Gives the row index of the topic. Tests treat a negative result as absent.
	 */
	private static int position(ListView lv, String topic) {
		return TestSupport.position(lv, R.id.task_topic, topic);
	}

	private static void longClick(ListView lv, String topic) {
		int i = position(lv, topic);
		// The position is passed both as the position and as the id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, topic), i, i);
	}

	private static void touch(View v) {
		// Touches default to ACTION_DOWN.
		touch(v, MotionEvent.ACTION_DOWN);
	}

	private static void touch(View v, int action) {
		// The event has down and event times of 0, lands at point (1, 1) and has no meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}
}
