/*
 * Covers the screens that show other users' content (OtherTaskInfo, GeneralTaskProcess,
 * OtherTaskRecord and OtherUserActivity) and the listening and proposal screens (ReferenceToTasks,
 * ReferenceToTracks, ReferenceTo, ToReference and Propose). A second account from
 * TestSupport.otherUser owns the data that the signed-in user views. Setup posts straight to the
 * server with HttpUtil, and results are checked by reading rows of the server's tables through
 * db(). The helpers at the end build the intents the real openers send, make the requests EditTask
 * and ReferenceToTasks would make, and find rows in references, posts and friends.
 */
package com.torvilio;

import static com.torvilio.TestSupport.addTask;
import static com.torvilio.TestSupport.db;
import static com.torvilio.TestSupport.latestPopupContent;
import static com.torvilio.TestSupport.offline;
import static com.torvilio.TestSupport.position;
import static com.torvilio.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.torvilio.common.ResultCode;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;

/** Other users' tasks and profiles, listening references and proposals, with two accounts. */
@RunWith(RobolectricTestRunner.class)
public class OthersReferencesTest {

	@Test
	public void otherTaskInfoShowsAnotherUsersTaskLikesItAsksToCopyItAndOpensItsFather() throws Exception {
		User owner = TestSupport.otherUser("own");
		String goal = TestSupport.unique("goal"), topic = TestSupport.unique("swim");
		// visibleRight -1 is the setting these tests give to tasks other users may see. Tasks
		// added without it are the owner's alone, as the hidden-task test relies on.
		int goalId = addTask(owner, goal, "visibleRight", "-1");
		// The child task points at the goal through fatherTaskId, carries HTML in its content and
		// sets cycle fields, so the info screen has a father link, stripped markup and a cycle
		// line to show.
		int id = addTask(owner, topic, "visibleRight", "-1", "fatherTaskId", goalId + "", "taskContent", "laps <b>daily</b>",
				"isDelCycle", "0", "cycleType", "1", "cyclePeriod", "0", "cycleDay", "1", "cycleScope", "-1");
		User me = TestSupport.newUser("see");
		OtherTaskInfo info = Robolectric.buildActivity(OtherTaskInfo.class, open(OtherTaskInfo.class, id, owner, topic)).setup().get();
		View root = info.getWindow().getDecorView();
		// task_content_wrap becomes visible only once the task has loaded, so it marks the end of
		// loading.
		TestSupport.waitUntil("task shown", () -> info.findViewById(R.id.task_content_wrap).getVisibility() == View.VISIBLE);
		assertEquals(topic, text(root, R.id.task_topic));
		// The <b> tags are dropped on display: "laps <b>daily</b>" shows as "laps daily".
		assertEquals("laps daily", text(root, R.id.task_content));
		// This is the text the cycle fields above render as.
		assertEquals("每隔1天", text(root, R.id.task_cycle));
		assertEquals(goal, text(root, R.id.father_task_topic));
		assertEquals("进行中", text(root, R.id.track_completed_state));
		info.findViewById(R.id.task_like).performClick();
		// One like from the viewer raises the shown count to 1.
		TestSupport.waitUntil("liked", () -> "1".equals(text(root, R.id.task_like)));
		shadowOf(info).clickMenuItem(R.id.action_copy);
		View copy = latestPopupContent();
		((EditText) copy.findViewById(R.id.request_content)).setText("me too");
		copy.findViewById(R.id.do_sure).performClick();
		TestSupport.waitForToast("请求践行任务发送成功！");
		// The copy request row must link the requester, the task and the task's owner as
		// responseUserId.
		assertTrue(db().rows("taskCopyRequests").stream().anyMatch(r -> r.optInt("userId") == me.getUserId()
				&& r.optInt("taskId") == id && r.optInt("responseUserId") == owner.getUserId()));
		// The father topic reacts to a touch event, not to a click, so a bare ACTION_DOWN is
		// dispatched.
		touch(info.findViewById(R.id.father_task_topic));
		Intent father = TestSupport.latestStarted(info, OtherTaskInfo.class);
		// The father link opens another OtherTaskInfo for the goal's id.
		assertEquals(goalId, father.getIntExtra("taskId", 0));
	}

	@Test
	public void otherTaskInfoOfAHiddenOrDeletedTaskShowsNoTask() throws Exception {
		User owner = TestSupport.otherUser("hide");
		// Added without visibleRight, so only its owner may see it.
		int hidden = addTask(owner, TestSupport.unique("mine"));
		int deleted = addTask(owner, TestSupport.unique("old"), "visibleRight", "-1");
		Map<String, String> p = new HashMap<String, String>();
		p.put("taskId", deleted + "");
		// The second task is public but deleted through the owner's session before anyone views
		// it.
		HttpUtil.postRequest("http://www.app.example/userTask/delTask.action", p, owner.getSessionId());
		TestSupport.newUser("peek");
		// A hidden task and a deleted task end the same way: the no_task view shows and the
		// content stays GONE.
		for (int id : new int[] { hidden, deleted }) {
			OtherTaskInfo info = Robolectric.buildActivity(OtherTaskInfo.class, open(OtherTaskInfo.class, id, owner, "t")).setup().get();
			TestSupport.waitUntil("no task", () -> info.findViewById(R.id.no_task).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, info.findViewById(R.id.task_content_wrap).getVisibility());
		}
	}

	@Test
	public void eachScreenLogsInAgainOnceWhenTheSessionExpired() throws Exception {
		User owner = TestSupport.otherUser("keep");
		String topic = TestSupport.unique("still");
		int id = addTask(owner, topic, "visibleRight", "-1");
		User me = TestSupport.newUser("expire");
		// Each screen is opened right after its own expiry, so each must log in again by itself.
		String old = expire(me);
		OtherTaskInfo info = Robolectric.buildActivity(OtherTaskInfo.class, open(OtherTaskInfo.class, id, owner, topic)).setup().get();
		TestSupport.waitUntil("task after logging in again", () -> topic.equals(text(info.getWindow().getDecorView(), R.id.task_topic)));
		// The re-login writes the new session into the same User object the test holds, so a
		// changed session proves it happened.
		assertTrue(!old.equals(me.getSessionId()));
		old = expire(me);
		GeneralTaskProcess proc = Robolectric.buildActivity(GeneralTaskProcess.class, open(GeneralTaskProcess.class, id, owner, topic)).setup().get();
		TestSupport.waitUntil("owner after logging in again", () -> owner.getUserName().equals(text(proc.getWindow().getDecorView(), R.id.task_user)));
		assertTrue(!old.equals(me.getSessionId()));
		old = expire(me);
		OtherUserActivity page = Robolectric.buildActivity(OtherUserActivity.class, profile(owner)).setup().get();
		TestSupport.waitUntil("profile after logging in again", () -> page.findViewById(R.id.dynamic_info_wrap).getVisibility() == View.VISIBLE);
		assertTrue(!old.equals(me.getSessionId()));
	}

	@Test
	public void processOfAnotherUsersTaskShowsTheOwnerAndItsMenuItemsOpenTheirScreens() throws Exception {
		User owner = TestSupport.otherUser("proc");
		String topic = TestSupport.unique("bake");
		int id = addTask(owner, topic, "visibleRight", "-1");
		TestSupport.newUser("look");
		GeneralTaskProcess proc = Robolectric.buildActivity(GeneralTaskProcess.class, open(GeneralTaskProcess.class, id, owner, topic)).setup().get();
		View root = proc.getWindow().getDecorView();
		TestSupport.waitUntil("owner named", () -> owner.getUserName().equals(text(root, R.id.task_user)));
		// The full menu, with its titles in order, as seen by a user who does not own the task.
		assertEquals("践行 私信 推荐 二维码 倾听 任务信息 推荐 分享到新浪微博 分享到新浪微博", TestSupport.menuTitles(proc));
		assertEquals(topic, text(root, R.id.task_topic));
		// The task info lies over the timeline, in the timeline's own container: opaque, until 任务进展 closes it.
		android.support.v4.app.Fragment info = proc.getSupportFragmentManager().findFragmentByTag("taskInfo");
		// Shifting the colour right by 24 keeps only the alpha byte; for example 0xFFFAFAFA >>> 24
		// is 0xFF, fully opaque, so the timeline beneath cannot show through.
		assertEquals(0xFF, ((ColorDrawable) info.getView().getBackground()).getColor() >>> 24);
		TestSupport.tap(root, R.id.to_pro);
		// The info fragment is hidden, not removed, so it can be found again by the same tag.
		TestSupport.waitUntil("the timeline uncovered", info::isHidden);
		// Controls for working on the process stay hidden on another user's task.
		assertEquals(View.GONE, proc.findViewById(R.id.process_oper_wrap).getVisibility());
		shadowOf(proc).clickMenuItem(R.id.action_private_msg);
		Intent msg = TestSupport.latestStarted(proc, PrivateMsg.class);
		// The private message goes to the owner, and dataId carries the task it is about.
		assertEquals(owner.getUserId(), msg.getIntExtra("userId", 0));
		assertEquals(id, msg.getIntExtra("dataId", 0));
		shadowOf(proc).clickMenuItem(R.id.action_ref);
		assertEquals(id, TestSupport.latestStarted(proc, ReferenceToTasks.class).getIntExtra("taskId", 0));
		shadowOf(proc).clickMenuItem(R.id.action_proc_propose);
		assertEquals(id, TestSupport.latestStarted(proc, Propose.class).getIntExtra("taskId", 0));
		shadowOf(proc).clickMenuItem(R.id.action_copy);
		View copy = latestPopupContent();
		((EditText) copy.findViewById(R.id.request_content)).setText("please");
		copy.findViewById(R.id.do_sure).performClick();
		TestSupport.waitForToast("请求践行任务发送成功！");
	}

	@Test
	public void processShowsOwnerAnonymousAndRefusedAsTheVisibilityAndTheListeningAllow() throws Exception {
		User me = TestSupport.newUser("view");
		int mine = addTask(me, TestSupport.unique("own"));
		// The signed-in user's own task, added without visibleRight.
		GeneralTaskProcess own = process(mine, me);
		TestSupport.waitUntil("owner's view", () -> "自身可见".equals(text(own.getWindow().getDecorView(), R.id.task_visible_right)));
		User owner = TestSupport.otherUser("anon");
		String topic = TestSupport.unique("secret");
		int id = addTask(owner, topic, "visibleRight", "-1");
		// The viewer's task listens to the owner's task before the owner narrows visibility.
		assertEquals("1", bind(me, id, mine));
		// Visibility "0" after the reference exists still lets the listener see the task, but with
		// the owner's name left blank.
		edit(owner, id, topic, "visibleRight", "0");
		GeneralTaskProcess anonymous = process(id, owner);
		TestSupport.waitUntil("anonymous", () -> topic.equals(text(anonymous.getWindow().getDecorView(), R.id.task_topic)));
		assertEquals("", text(anonymous.getWindow().getDecorView(), R.id.task_user));
		Map<String, String> p = new HashMap<String, String>();
		// The reference is found by its two task ids; the owner's refusal then denies the listener
		// access altogether.
		p.put("referenceId", reference(mine, id).getInt("id") + "");
		assertEquals("1", HttpUtil.postRequest("http://www.app.example/userTask/refuseReference.action?taskId=" + id, p, owner.getSessionId()));
		GeneralTaskProcess refused = process(id, owner);
		String refusal = refused.getString(R.string.task_refuse_access);
		// A refused reference puts the task_refuse_access string into no_task instead of showing
		// the task.
		TestSupport.waitUntil("refused", () -> refusal.equals(text(refused.getWindow().getDecorView(), R.id.no_task)));
	}

	@Test
	public void processReachedFromAProductQrCodeOffersToListenToItsValueFocusOnce() throws Exception {
		User owner = TestSupport.otherUser("prod");
		String topic = TestSupport.unique("tea");
		int id = addTask(owner, topic, "visibleRight", "-1");
		User me = TestSupport.newUser("buy");
		// The same product extras are sent twice: the first confirmation creates the listening,
		// the second reports that it already exists.
		for (String toast : new String[] { "倾听任务成功！", "已经在倾听该任务！" }) {
			Intent intent = open(GeneralTaskProcess.class, id, owner, topic).putExtra("trackValueTypeId", 3)
					.putExtra("trackValueType", "品质").putExtra("productId", 5).putExtra("companyId", 6).putExtra("trackId", 7);
			Robolectric.buildActivity(GeneralTaskProcess.class, intent).setup();
			// The prompt must carry the value type passed in trackValueType, which is why its
			// message text is compared.
			TestSupport.waitUntil("prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& "倾听到 品质 价值焦点？".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.waitForToast(toast);
		}
		// Only one trackValueRefs row for this user, value type, product and track item survives
		// the two confirmations.
		assertEquals(1, db().rows("trackValueRefs").stream().filter(r -> r.optInt("userId") == me.getUserId()
				&& r.optInt("trackValueTypeId") == 3 && r.optInt("productId") == 5 && r.optInt("trackItemId") == 7).count());
	}

	@Test
	public void otherTaskRecordFromTaskInfoShowsTheRecordsAndItsMenuAsksToCopyAndOpensScreens() throws Exception {
		User owner = TestSupport.otherUser("rec");
		String topic = TestSupport.unique("run");
		int id = addTask(owner, topic, "visibleRight", "-1");
		RecordsTest.addRecord(owner, id, "first lap", null);
		TestSupport.newUser("follow");
		OtherTaskInfo info = Robolectric.buildActivity(OtherTaskInfo.class, open(OtherTaskInfo.class, id, owner, topic)).setup().get();
		TestSupport.waitUntil("task shown", () -> topic.equals(text(info.getWindow().getDecorView(), R.id.task_topic)));
		// From OtherTaskInfo, to_pro opens the owner's record screen for the same task.
		info.findViewById(R.id.to_pro).performClick();
		OtherTaskRecord rec = TestSupport.next(info, OtherTaskRecord.class);
		// The owner's id travels on as taskUserId, so records are loaded for the owner and not for
		// the viewer.
		assertEquals(owner.getUserId(), rec.getIntent().getIntExtra("taskUserId", 0));
		// the owner's record, and none of the task's periods, which are the owner's alone
		TestSupport.waitUntil("the owner's record", () -> rec.recordList != null && rec.recordList.size() == 1
				&& "first lap".equals(rec.recordList.get(0).optString("content")));
		shadowOf(rec).clickMenuItem(R.id.action_ref);
		assertEquals(id, TestSupport.latestStarted(rec, ReferenceToTasks.class).getIntExtra("taskId", 0));
		shadowOf(rec).clickMenuItem(R.id.action_task_info);
		assertEquals(id, TestSupport.latestStarted(rec, OtherTaskInfo.class).getIntExtra("taskId", 0));
		shadowOf(rec).clickMenuItem(R.id.action_copy);
		View copy = latestPopupContent();
		((EditText) copy.findViewById(R.id.request_content)).setText("join");
		copy.findViewById(R.id.do_sure).performClick();
		TestSupport.waitForToast("请求践行任务发送成功！");
	}

	@Test
	public void otherTaskRecordReportsNoCopyWhenRefusedAndStopsLoadingAfterANetworkError() throws Exception {
		User owner = TestSupport.otherUser("priv");
		// Added without visibleRight, so the viewer is refused its records.
		int id = addTask(owner, TestSupport.unique("diary"));
		TestSupport.newUser("nosy");
		OtherTaskRecord rec = Robolectric.buildActivity(OtherTaskRecord.class, open(OtherTaskRecord.class, id, owner, "t")).setup().get();
		TestSupport.waitUntil("no records", () -> rec.findViewById(R.id.no_records).getVisibility() == View.VISIBLE);
		int before = db().rows("taskCopyRequests").size();
		shadowOf(rec).clickMenuItem(R.id.action_copy);
		PopupWindow copy = TestSupport.latestPopup();
		((EditText) copy.getContentView().findViewById(R.id.request_content)).setText("let me");
		copy.getContentView().findViewById(R.id.do_sure).performClick();
		// There is no event to wait for when nothing happens, so the test waits a fixed 1.5
		// seconds before checking that nothing did.
		long until = System.currentTimeMillis() + 1500;
		TestSupport.waitUntil("a while", () -> System.currentTimeMillis() > until);
		assertTrue(copy.isShowing());
		assertTrue(!"请求践行任务发送成功！".equals(ShadowToast.getTextOfLatestToast()));
		// A refused copy request sends no success toast, keeps the popup open and adds no
		// taskCopyRequests row.
		assertEquals(before, db().rows("taskCopyRequests").size());
		ListView lv = (ListView) rec.findViewById(R.id.record_lv);
		// TestSupport.offline runs these steps with requests failing.
		offline(() -> {
			// Idle scrolling starts loading more records, which shows the spinner; the failed
			// request must then hide it again.
			rec.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			assertEquals(View.VISIBLE, rec.findViewById(R.id.progress_bar).getVisibility());
			TestSupport.waitUntil("spinner stops", () -> rec.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		});
	}

	@Test
	public void referenceToTasksBindsMyTaskToListenToAnotherUsersTask() throws Exception {
		User owner = TestSupport.otherUser("pour");
		String topic = TestSupport.unique("sing");
		int id = addTask(owner, topic, "visibleRight", "-1");
		User me = TestSupport.newUser("ear");
		String a = TestSupport.unique("hum"), b = TestSupport.unique("whistle");
		int aId = addTask(me, a);
		addTask(me, b);
		OtherTaskInfo info = Robolectric.buildActivity(OtherTaskInfo.class, open(OtherTaskInfo.class, id, owner, topic)).setup().get();
		shadowOf(info).clickMenuItem(R.id.action_ref);
		ReferenceToTasks ref = TestSupport.next(info, ReferenceToTasks.class);
		ListView lv = (ListView) ref.findViewById(R.id.ref_to_lv);
		// Both of the viewer's own tasks are offered as ones that can listen.
		TestSupport.waitUntil("my tasks", () -> lv.getAdapter().getCount() == 2);
		click(lv, position(lv, R.id.task_topic, a));
		// Clicking a row checks its box. The row is rebuilt through getView, so the check comes
		// from the adapter's state, not from a view that was clicked.
		assertTrue(((CheckBox) row(lv, position(lv, R.id.task_topic, a)).findViewById(R.id.state_ck)).isChecked());
		ref.findViewById(R.id.do_sure).performClick();
		TestSupport.waitUntil("ReferenceToTasks to finish", ref::isFinishing);
		assertEquals(ResultCode.REF_TO_TASK, shadowOf(ref).getResultCode());
		// do_ref 1 in the result tells the caller that a listening was made.
		assertEquals(1, shadowOf(ref).getResultIntent().getIntExtra("do_ref", 0));
		JSONObject r = reference(aId, id);
		assertEquals(me.getUserId(), r.getInt("userA"));
		// state 1 and toState 1 mean the listener's side and the owner's side are both active.
		assertEquals(1, r.getInt("state"));
		assertEquals(1, r.getInt("toState"));
	}

	@Test
	public void referenceToTasksStopsListeningAndRecoversIt() throws Exception {
		User owner = TestSupport.otherUser("talk");
		int id = addTask(owner, TestSupport.unique("speech"), "visibleRight", "-1");
		User me = TestSupport.newUser("quiet");
		String a = TestSupport.unique("note");
		int aId = addTask(me, a);
		assertEquals("1", bind(me, id, aId));
		ReferenceToTasks stop = refToTasks(id);
		ListView lv = (ListView) stop.findViewById(R.id.ref_to_lv);
		// An existing binding shows its row checked when the screen opens.
		assertTrue(((CheckBox) row(lv, 0).findViewById(R.id.state_ck)).isChecked());
		click(lv, 0);
		stop.findViewById(R.id.do_sure).performClick();
		// Unchecking and confirming stops the listening on the listener's side, so state becomes
		// 0.
		TestSupport.waitUntil("stopped", () -> reference(aId, id).optInt("state") == 0);
		ReferenceToTasks recover = refToTasks(id);
		ListView lv2 = (ListView) recover.findViewById(R.id.ref_to_lv);
		View row = row(lv2, 0);
		// A stopped binding offers a recover action in the row's state_tv.
		assertEquals("恢复倾听", text(row, R.id.state_tv));
		row.findViewById(R.id.state_tv).performClick();
		// Recovering through state_tv sends its request at once, without do_sure.
		TestSupport.waitUntil("recovered", () -> reference(aId, id).optInt("state") == 1);
		TestSupport.waitUntil("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		View redrawn = row(lv2, 0);
		// After recovery the row is checked again, so a later do_sure keeps it.
		assertEquals(View.VISIBLE, redrawn.findViewById(R.id.state_ck).getVisibility());
		assertTrue(((CheckBox) redrawn.findViewById(R.id.state_ck)).isChecked());
		// Unchecked, then recovered from the redrawn row: confirming leaves it listening.
		click(lv2, 0);
		row(lv2, 0).findViewById(R.id.state_tv).performClick();
		TestSupport.waitUntil("recovered again", () -> !ShadowDialog.getLatestDialog().isShowing());
		recover.findViewById(R.id.do_sure).performClick();
		TestSupport.waitUntil("ReferenceToTasks to finish", recover::isFinishing);
		assertEquals(1, reference(aId, id).optInt("state"));
	}

	@Test
	public void referenceToTracksBindsMyTrackToListenToAnotherUsersTrack() throws Exception {
		User owner = TestSupport.otherUser("lead");
		int trackId = TestSupport.addTrack(owner, TestSupport.unique("climb"), "visibleRight", "-1");
		User me = TestSupport.newUser("trail");
		String mine = TestSupport.unique("hike");
		// The viewer's own track has visibleRight "0" and is still offered as one that can listen.
		int mineId = TestSupport.addTrack(me, mine, "visibleRight", "0");
		// trackType 5 comes with the notices view shown.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReferenceToTracks.class).putExtra("trackId", trackId)
				.putExtra("trackType", 5);
		ReferenceToTracks ref = Robolectric.buildActivity(ReferenceToTracks.class, intent).setup().get();
		assertEquals(View.VISIBLE, ref.findViewById(R.id.notices).getVisibility());
		ListView lv = (ListView) ref.findViewById(R.id.ref_to_lv);
		TestSupport.waitUntil("my track", () -> position(lv, R.id.task_topic, mine) >= 0);
		click(lv, position(lv, R.id.task_topic, mine));
		ref.findViewById(R.id.do_sure).performClick();
		TestSupport.waitUntil("ReferenceToTracks to finish", ref::isFinishing);
		assertEquals(ResultCode.REF_TO_TASK, shadowOf(ref).getResultCode());
		// Track bindings are stored in references as boundTrack and referenceTrack, with state 1
		// once made.
		assertTrue(db().rows("references").stream().anyMatch(r -> r.optInt("boundTrack") == mineId
				&& r.optInt("referenceTrack") == trackId && r.optInt("userA") == me.getUserId() && r.optInt("state") == 1));
	}

	@Test
	public void referenceToTracksOfAMissingTrackStopsTheSpinnerAndSaysSo() throws Exception {
		TestSupport.newUser("lost");
		// No track with this id exists, so loading must fail.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReferenceToTracks.class).putExtra("trackId", 999999);
		ReferenceToTracks ref = Robolectric.buildActivity(ReferenceToTracks.class, intent).setup().get();
		TestSupport.waitForToast("加载出错。");
		// The error also hides the spinner, so it does not turn forever.
		assertEquals(View.GONE, ref.findViewById(R.id.progress_bar).getVisibility());
	}

	@Test
	public void referenceToListsMyListenersWithTheirStateAndRefusesOne() throws Exception {
		User listener = TestSupport.otherUser("fan");
		User me = TestSupport.newUser("star");
		String topic = TestSupport.unique("show");
		int id = addTask(me, topic, "visibleRight", "-1");
		String theirs = TestSupport.unique("watch");
		int theirId = addTask(listener, theirs);
		// The listener's task listens to this user's task and then stops it from the listener's
		// side.
		assertEquals("1", bind(listener, id, theirId));
		int refId = reference(theirId, id).getInt("id");
		Map<String, String> p = new HashMap<String, String>();
		p.put("referenceId", refId + "");
		assertEquals("1", HttpUtil.postRequest("http://www.app.example/userTask/stopReference.action?taskId=" + theirId, p,
				listener.getSessionId()));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReferenceTo.class).putExtra("taskId", id);
		ReferenceTo page = Robolectric.buildActivity(ReferenceTo.class, intent).setup().get();
		ListView lv = (ListView) page.findViewById(R.id.ref_to_lv);
		TestSupport.waitUntil("listener shown", () -> lv.getChildCount() == 1);
		View row = lv.getChildAt(0);
		assertEquals(listener.getUserName(), text(row, R.id.ref_user_name));
		assertEquals(theirs, text(row, R.id.ref_task_topic));
		// The listener's stop shows in the owner's list as a state label.
		assertEquals("已停止", text(row, R.id.ref_state));
		lv.performItemClick(row, 0, 0);
		PopupWindow oper = TestSupport.latestPopup();
		oper.getContentView().findViewById(R.id.ref_refuse).performClick();
		TestSupport.waitUntil("refused", () -> !oper.isShowing());
		// Refusing from the owner's side sets toState to 0. Stopping from the listener's side sets
		// state instead, as in the ToReference test.
		assertEquals(0, reference(theirId, id).getInt("toState"));
	}

	@Test
	public void toReferenceListsTheTasksMyTaskListensToWithTheOwnersAnswerAndStopsOne() throws Exception {
		User owner = TestSupport.otherUser("host");
		String topic = TestSupport.unique("radio");
		int id = addTask(owner, topic, "visibleRight", "-1");
		User me = TestSupport.newUser("tune");
		int mine = addTask(me, TestSupport.unique("listen"));
		assertEquals("1", bind(me, id, mine));
		Map<String, String> p = new HashMap<String, String>();
		p.put("referenceId", reference(mine, id).getInt("id") + "");
		// The owner refuses the viewer's listening, which ToReference shows in the row's state.
		assertEquals("1", HttpUtil.postRequest("http://www.app.example/userTask/refuseReference.action?taskId=" + id, p, owner.getSessionId()));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToReference.class).putExtra("taskId", mine);
		ToReference page = Robolectric.buildActivity(ToReference.class, intent).setup().get();
		ListView lv = (ListView) page.findViewById(R.id.to_ref_lv);
		TestSupport.waitUntil("listened task shown", () -> lv.getChildCount() == 1);
		View row = lv.getChildAt(0);
		assertEquals(topic, text(row, R.id.ref_task_topic));
		assertEquals("被阻止", text(row, R.id.ref_state));
		lv.performItemClick(row, 0, 0);
		PopupWindow oper = TestSupport.latestPopup();
		oper.getContentView().findViewById(R.id.ref_stop).performClick();
		TestSupport.waitUntil("stopped", () -> !oper.isShowing());
		// Stopping from the listening side sets state 0, while toState keeps the owner's earlier
		// refusal.
		assertEquals(0, reference(mine, id).getInt("state"));
	}

	@Test
	public void proposeRecommendsMyTaskToAnotherUsersPublishedTask() throws Exception {
		User me = TestSupport.newUser("tip");
		int mine = addTask(me, TestSupport.unique("method"), "visibleRight", "-1");
		User owner = TestSupport.otherUser("goal");
		String topic = TestSupport.unique("learn");
		// A proposal is stored as a comment on the post of the target task, so that post's id is
		// looked up.
		int postId = postOf(addTask(owner, topic, "visibleRight", "-1"));
		Propose propose = propose(mine);
		ListView lv = (ListView) propose.findViewById(R.id.propose_lv);
		// Positions are found by topic because rows from other tests' public tasks can share the
		// list.
		TestSupport.waitUntil("published task listed", () -> position(lv, R.id.propose_to_task, topic) >= 0);
		int i = position(lv, R.id.propose_to_task, topic);
		assertEquals(owner.getUserName(), text(row(lv, i), R.id.propose_to_user));
		click(lv, i);
		((EditText) propose.findViewById(R.id.proposeContent)).setText("try this");
		propose.findViewById(R.id.add_propose_bt).performClick();
		TestSupport.waitUntil("Propose to finish", propose::isFinishing);
		assertEquals(ResultCode.PROPOSE_SUCCESS, shadowOf(propose).getResultCode());
		// The comment carries propose 1, the proposer and the text typed in.
		assertTrue(db().rows("comments").stream().anyMatch(c -> c.optInt("postId") == postId && c.optInt("propose") == 1
				&& c.optInt("userId") == me.getUserId() && "try this".equals(c.optString("content"))));
	}

	@Test
	public void proposeRefusesNoSelectionKeepsSelectionsOnRecycledRowsAndReportsANetworkFailure() throws Exception {
		User me = TestSupport.newUser("hint");
		int mine = addTask(me, TestSupport.unique("way"), "visibleRight", "-1");
		User owner = TestSupport.otherUser("aims");
		addTask(owner, TestSupport.unique("first"), "visibleRight", "-1");
		addTask(owner, TestSupport.unique("second"), "visibleRight", "-1");
		Propose propose = propose(mine);
		ListView lv = (ListView) propose.findViewById(R.id.propose_lv);
		TestSupport.waitUntil("two rows", () -> lv.getAdapter().getCount() >= 2);
		// With nothing selected, the button opens an alert instead of sending.
		propose.findViewById(R.id.add_propose_bt).performClick();
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你还没有选择要推荐给的任务！", shadowOf(none).getMessage().toString());
		// The button stays clickable after the refusal, so the user can pick a task and try again.
		assertTrue(propose.findViewById(R.id.add_propose_bt).isClickable());
		View first = lv.getAdapter().getView(0, null, lv);
		lv.performItemClick(first, 0, 0);
		// Reusing row 0's view for position 1 recycles it, the way scrolling does.
		lv.getAdapter().getView(1, first, lv);
		// Row 0, built fresh, is still checked, so the selection lives in the adapter and not in
		// the recycled view.
		assertTrue(((CheckBox) row(lv, 0).findViewById(R.id.propose_ck)).isChecked());
		offline(() -> {
			propose.findViewById(R.id.add_propose_bt).performClick();
			TestSupport.waitUntil("Propose to finish", propose::isFinishing);
		});
		// A failed send still finishes Propose, with PROPOSE_FAIL as the result for the caller,
		// and shows a failure toast.
		assertEquals(ResultCode.PROPOSE_FAIL, shadowOf(propose).getResultCode());
		TestSupport.waitForToast("推荐失败！");
	}

	@Test
	public void otherUserPageFromATaskShowsTheProfileAndFollowsAndUnfollows() throws Exception {
		User owner = TestSupport.otherUser("face");
		Map<String, String> p = new HashMap<String, String>();
		// These profile fields are stored through the owner's session. sex and boldType are codes
		// that the profile shows as the texts checked below.
		p.put("introduction", "I bake");
		p.put("location", "Oslo");
		p.put("hobby", "bread");
		p.put("sex", "0");
		p.put("boldType", "3");
		HttpUtil.postRequest("http://www.app.example/mobileUser/upMUserInfo.action", p, owner.getSessionId());
		String topic = TestSupport.unique("loaf");
		int id = addTask(owner, topic, "visibleRight", "-1");
		User me = TestSupport.newUser("fan");
		GeneralTaskProcess proc = process(id, owner);
		View taskUser = proc.findViewById(R.id.task_user);
		TestSupport.waitUntil("owner named", () -> owner.getUserName().equals(((TextView) taskUser).getText().toString()));
		taskUser.performClick();
		OtherUserActivity page = TestSupport.next(proc, OtherUserActivity.class);
		View root = page.getWindow().getDecorView();
		TestSupport.waitUntil("profile", () -> page.findViewById(R.id.dynamic_info_wrap).getVisibility() == View.VISIBLE);
		assertEquals(owner.getUserName(), text(root, R.id.user_name));
		assertEquals("I bake", text(root, R.id.user_intro));
		assertEquals("Oslo", text(root, R.id.user_location));
		assertEquals("女", text(root, R.id.sex));
		assertEquals("AB", text(root, R.id.bold));
		// No email was set, so the placeholder shows.
		assertEquals("--", text(root, R.id.email));
		assertEquals("粉丝 0", text(root, R.id.fans_count));
		ImageView face = (ImageView) page.findViewById(R.id.user_face);
		// The face is loaded from the image service and drawn through the image loader's rounded
		// displayer.
		TestSupport.waitUntil("face from getImg", () -> face.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		TextView follow = (TextView) page.findViewById(R.id.add_friend);
		assertEquals("加关注", follow.getText().toString());
		follow.performClick();
		TestSupport.waitUntil("followed", () -> "已关注".equals(follow.getText().toString()));
		// Following adds a friends row from the viewer to the owner, and the second click removes
		// it.
		assertTrue(following(me, owner));
		follow.performClick();
		TestSupport.waitUntil("unfollowed", () -> "加关注".equals(follow.getText().toString()));
		assertTrue(!following(me, owner));
	}

	@Test
	public void otherUserPageClosesTheProgressDialogWhenFollowingFails() throws Exception {
		User owner = TestSupport.otherUser("far");
		TestSupport.newUser("near");
		OtherUserActivity page = Robolectric.buildActivity(OtherUserActivity.class, profile(owner)).setup().get();
		TestSupport.waitUntil("profile", () -> page.findViewById(R.id.dynamic_info_wrap).getVisibility() == View.VISIBLE);
		offline(() -> {
			page.findViewById(R.id.add_friend).performClick();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// The dialog shown for the follow request must close when the request fails.
			TestSupport.waitUntil("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		});
		// A failed follow leaves the button's text unchanged.
		assertEquals("加关注", text(page.getWindow().getDecorView(), R.id.add_friend));
	}

	// ---- helpers ----

	/** Ends the user's session on the server, as an expiry would; returns the old session. */
	private static String expire(User u) throws Exception {
		String old = u.getSessionId();
		// The User object keeps the old session, so the app's next request with it meets an ended
		// session.
		HttpUtil.getRequest("http://www.app.example/mobileUser/logout.action", old);
		return old;
	}

	/** Saves the task as EditTask sends it. */
	private static void edit(User user, int id, String topic, String... extra) throws Exception {
		// taskFields builds the same fields used when adding a task, and taskId turns the save
		// into an update.
		Map<String, String> p = TestSupport.taskFields(topic, extra);
		p.put("taskId", id + "");
		HttpUtil.postRequest("http://www.app.example/mobileTask/upMUserTask.action", p, user.getSessionId());
	}

	/** Binds my task to listen to the task, as ReferenceToTasks sends it. */
	private static String bind(User user, int taskId, int myTaskId) throws Exception {
		// Everything travels in the query string with no body. The raw response is returned, which
		// is "1" when the binding is made.
		return HttpUtil.postRequest("http://www.app.example/userTask/addReference.action?userA=" + user.getUserId()
				+ "&referenceTask=" + taskId + "&boundTaskId=" + myTaskId, null, user.getSessionId());
	}

	/** The post that a task for everyone to see got when it was added. */
	private static int postOf(int taskId) throws Exception {
		// Matches the task's row whose recordId is 0. The test fails if no such post exists.
		for (JSONObject p : db().rows("posts"))
			if (p.optInt("taskId") == taskId && p.optInt("recordId") == 0)
				return p.getInt("id");
		throw new AssertionError("no post of task " + taskId);
	}

	/**
	 * Returns an empty JSONObject when nothing matches, so optInt gives 0 and the waits keep
	 * polling. getInt on it would throw instead.
	 */
	private static JSONObject reference(int boundTask, int referenceTask) {
		for (JSONObject r : db().rows("references"))
			if (r.optInt("boundTask") == boundTask && r.optInt("referenceTask") == referenceTask)
				return r;
		return new JSONObject();
	}

	private static boolean following(User follower, User followed) {
		// True when a friends row leads from follower to followed, in that direction only.
		return db().rows("friends").stream().anyMatch(f -> f.optInt("userId") == follower.getUserId()
				&& f.optInt("friendId") == followed.getUserId());
	}

	/** The extras that SearchTask, BBSFragment and the other openers send. */
	private static Intent open(Class<?> cls, int taskId, User owner, String topic) {
		// Every opener here sends taskType 0 with the owner's id and topic.
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("taskId", taskId)
				.putExtra("taskUserId", owner.getUserId()).putExtra("taskTopic", topic).putExtra("taskType", 0);
	}

	private static GeneralTaskProcess process(int taskId, User owner) {
		// The topic "t" is only a placeholder extra; the tests that check the topic wait for the
		// one loaded from the server.
		return Robolectric.buildActivity(GeneralTaskProcess.class, open(GeneralTaskProcess.class, taskId, owner, "t")).setup().get();
	}

	private static Intent profile(User u) {
		return new Intent(RuntimeEnvironment.getApplication(), OtherUserActivity.class).putExtra("userId", u.getUserId())
				.putExtra("userName", u.getUserName());
	}

	private static ReferenceToTasks refToTasks(int taskId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReferenceToTasks.class).putExtra("taskId", taskId);
		ReferenceToTasks ref = Robolectric.buildActivity(ReferenceToTasks.class, intent).setup().get();
		// Waits until the adapter holds at least one of the viewer's tasks, so callers can use row
		// 0 at once.
		TestSupport.waitUntil("my tasks", () -> ((ListView) ref.findViewById(R.id.ref_to_lv)).getAdapter().getCount() > 0);
		return ref;
	}

	private static Propose propose(int taskId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Propose.class).putExtra("taskId", taskId);
		return Robolectric.buildActivity(Propose.class, intent).setup().get();
	}

	/** Runs the steps while every request fails as without a network. */
	private static View row(ListView lv, int position) {
		// Asks the adapter for the position with no view to reuse, so the result shows the
		// adapter's current state, not an on-screen child.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static void click(ListView lv, int position) {
		// The position is also passed as the item id.
		lv.performItemClick(row(lv, position), position, position);
	}

	private static void touch(View v) {
		// A single ACTION_DOWN at (1, 1) with times of 0 and no ACTION_UP is all the father-topic
		// listener needs.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}
}
