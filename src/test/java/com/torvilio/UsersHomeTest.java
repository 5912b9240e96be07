/*
 * Robolectric tests of the logged-in user's own home screen and the screens it leads to. They
 * cover the counters and the intent behind each link, logging in again after the session ends,
 * adding, renaming and deleting friend groups, and tags seen by their owner and by another
 * account. State is set up on the server with `call`, and the result is checked both on screen and
 * through further server queries. Each failing path runs inside `TestSupport.offline`, and the
 * same action is then repeated online. `endSessions` and `text` are small helpers used by several
 * tests.
 */
package com.torvilio;

import static com.torvilio.TestSupport.call;
import static com.torvilio.TestSupport.laidOutRow;
import static com.torvilio.TestSupport.latestPopupContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilio.entities.User;
import com.torvilio.util.MD5Util;
import com.torvilio.util.PreferenceUtil;

/** The user's own home page (UserActivity), its links, friend groups and tags. */
@RunWith(RobolectricTestRunner.class)
public class UsersHomeTest {

	@Test
	public void homePageShowsCountsAndOpensEachLink() throws Exception {
		// One followed user and one fan, plus one tag, one photo and one post, so every counter on
		// the home page should read 1.
		JSONObject followed = TestSupport.registration(TestSupport.unique("hf"), "secret1"),
				fan = TestSupport.registration(TestSupport.unique("hn"), "secret1");
		User me = TestSupport.newUser("home");
		call("/friends/addFriend.action?friendId=" + followed.getInt("userId"), me.getSessionId());
		call("/friends/addFriend.action?friendId=" + me.getUserId(), fan.getString("sessionId"));
		call("/mobileUseTag/addMUserTag.action?tagContent=" + TestSupport.unique("t"), me.getSessionId());
		call("/img/addMPhoto.action?photoName=trip&photoDes=", me.getSessionId());
		// my task for everyone is on the social board; the fan comments on it and proposes a task of its own
		TestSupport.addPublicTask(me.getSessionId(), TestSupport.unique("garden"));
		// My public task appears on the social board. Its post id is taken from the first task in
		// my task list.
		int post = new JSONObject(call("/mobileTask/findAllUserTasks.action?offset=0&maxsize=10", me.getSessionId()))
				.getJSONArray("taskDtoMaps").getJSONObject(0).getInt("socialPostId");
		call("/mobileSocial/addMComment.action?commentContent=nice&postId=" + post, fan.getString("sessionId"));
		// `proposeToPost` has the form post id, dash, owner id. The proposed task is a new public
		// task of the fan's.
		call("/userTask/proposeToUserTask.action?proposeContent=try&proposeToPost=" + post + "-" + me.getUserId() + "&taskId="
				+ TestSupport.addPublicTask(fan.getString("sessionId"), TestSupport.unique("compost")), fan.getString("sessionId"));
		UserActivity home = TestSupport.openUserHome();
		assertEquals("关注 1", text(home, R.id.friends_count));
		assertEquals("粉丝 1", text(home, R.id.fans_count));
		assertEquals("新增粉丝 1", text(home, R.id.new_fans));
		assertEquals("标签 1", text(home, R.id.tags));
		assertEquals("相册 1", text(home, R.id.photos));
		assertEquals("发布 1", text(home, R.id.posts_count));
		assertEquals("新增评论 1", text(home, R.id.comment));
		assertEquals("新增推荐 1", text(home, R.id.propose_comment));
		// Clicking the detail toggle shows the detail panel.
		home.findViewById(R.id.detail_info).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.detail_info_wrap).getVisibility());

		// `links`, `screens` and `types` are parallel arrays: link i must open screen i with
		// `type` extra i, where -1 means no `type` extra.
		int[] links = { R.id.friends_count, R.id.fans_count, R.id.new_fans, R.id.posts_count, R.id.tags, R.id.photos,
				R.id.comment, R.id.comment_reply, R.id.propose_comment, R.id.private_msg, R.id.push_msg,
				R.id.task_or_track_msg, R.id.user_tracks, R.id.user_tasks };
		Class<?>[] screens = { Friends.class, Fans.class, Fans.class, MyPost.class, UserTag.class, UserPhotoAlbum.class,
				PostReply.class, PostReply.class, PostReply.class, UserMsgs.class, UserMsgs.class, UserMsgs.class,
				MyTrackItems.class, MyTasks.class };
		// For example, i = 7 (`comment_reply`) must open PostReply with `type` 1 and no userId,
		// and i = 10 (`push_msg`) opens UserMsgs with `type` 1.
		int[] types = { -1, -1, -1, -1, -1, -1, 0, 1, 2, 0, 1, 2, -1, -1 };
		for (int i = 0; i < links.length; i++) {
			home.findViewById(links[i]).performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Only the first six links (follows to photos) pass my userId. The rest pass none,
			// which the default 0 stands for.
			assertEquals(i < 6 ? me.getUserId() : 0, started.getIntExtra("userId", 0));
			assertEquals(types[i], started.getIntExtra("type", -1));
		}
		// The add-friend link opens the user search with an empty query and `fromType` 1, and it
		// finishes the home screen.
		home.findViewById(R.id.add_user_friend).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchUser.class.getName(), search.getComponent().getClassName());
		assertEquals("", search.getStringExtra("searchContent"));
		assertEquals(1, search.getIntExtra("fromType", 0));
		assertTrue(home.isFinishing());
	}

	@Test
	public void homePageLogsInAgainOnceWhenTheSessionIsLost() throws Exception {
		User me = TestSupport.newUser("relog");
		String lost = me.getSessionId();
		// With every session of the account ended, the home page must log in again on its own to
		// load.
		endSessions(lost);
		UserActivity home = TestSupport.openUserHome();
		assertEquals("关注 0", text(home, R.id.friends_count));
		// The app's user is updated in place by the new login.
		String session = me.getSessionId();
		assertNotEquals(lost, session);

		// When the saved password no longer logs in, the screen asks for a login instead of trying on.
		endSessions(session);
		// The saved password hash for this user is replaced by the MD5 of a different password, so
		// the automatic login fails and the Login screen opens.
		PreferenceUtil.putString(home, "userInfo_" + me.getUserId(), "PASS_WORD", MD5Util.MD5("changed"));
		UserActivity again = Robolectric.buildActivity(UserActivity.class).setup().get();
		TestSupport.next(again, Login.class);

		// Without the server the page says so instead of loading on.
		TestSupport.offline(() -> {
			UserActivity unreached = Robolectric.buildActivity(UserActivity.class).setup().get();
			TestSupport.waitForToast("加载数据出错！");
			// After the load error, the progress bar is hidden and not left spinning.
			assertEquals(View.GONE, unreached.findViewById(R.id.dynamic_progress_bar).getVisibility());
		});
	}

	@Test
	public void friendGroupsAreAddedRenamedAndDeleted() throws Exception {
		User me = TestSupport.newUser("grp");
		UserActivity home = TestSupport.openUserHome();
		home.findViewById(R.id.friend_groups).performClick();
		TestSupport.waitUntil("no groups", () -> home.findViewById(R.id.no_groups).getVisibility() == View.VISIBLE);
		ListView groups = (ListView) home.findViewById(R.id.group_list);

		home.findViewById(R.id.add_group).performClick();
		// Confirming with an empty name is refused with a toast before any request is sent.
		latestPopupContent().findViewById(R.id.do_sure).performClick();
		TestSupport.waitForToast("分组名不能为空！");
		((EditText) latestPopupContent().findViewById(R.id.groupName)).setText("家人");
		TestSupport.offline(() -> {
			latestPopupContent().findViewById(R.id.do_sure).performClick();
			TestSupport.waitForToast("添加分组失败！");
		});
		home.findViewById(R.id.add_group).performClick();
		((EditText) latestPopupContent().findViewById(R.id.groupName)).setText("家人");
		latestPopupContent().findViewById(R.id.do_sure).performClick();
		TestSupport.waitForToast("添加分组成功！");
		// The list item's text is the group name.
		assertEquals("家人", groups.getItemAtPosition(0).toString());
		home.findViewById(R.id.add_group).performClick();
		((EditText) latestPopupContent().findViewById(R.id.groupName)).setText("家人");
		latestPopupContent().findViewById(R.id.do_sure).performClick();
		// A second group with the same name is refused, and the list keeps one entry.
		TestSupport.waitForToast("该分组已添加过！");
		assertEquals(1, groups.getCount());

		groups.getOnItemLongClickListener().onItemLongClick(groups, laidOutRow(groups, 0), 0, 0);
		// The edit action opens the name popup with the current name filled in.
		latestPopupContent().findViewById(R.id.do_edit).performClick();
		EditText name = (EditText) latestPopupContent().findViewById(R.id.groupName);
		assertEquals("家人", name.getText().toString());
		name.setText("亲人");
		TestSupport.offline(() -> {
			latestPopupContent().findViewById(R.id.do_sure).performClick();
			TestSupport.waitForToast("修改分组失败！");
		});
		// A rename that failed offline leaves the old name in the list.
		assertEquals("家人", groups.getItemAtPosition(0).toString());
		groups.getOnItemLongClickListener().onItemLongClick(groups, laidOutRow(groups, 0), 0, 0);
		latestPopupContent().findViewById(R.id.do_edit).performClick();
		((EditText) latestPopupContent().findViewById(R.id.groupName)).setText("亲人");
		latestPopupContent().findViewById(R.id.do_sure).performClick();
		TestSupport.waitForToast("修改分组成功！");
		assertEquals("亲人", groups.getItemAtPosition(0).toString());
		JSONObject stored = new JSONObject(call("/friends/findFriendGroup.action", me.getSessionId()));
		// The server keeps groups under `groupMaps`, keyed `groupMap0` onward, so the renamed
		// group is found under `groupMap0`.
		assertEquals("亲人", stored.getJSONObject("groupMaps").getJSONObject("groupMap0").getString("groupName"));

		groups.getOnItemLongClickListener().onItemLongClick(groups, laidOutRow(groups, 0), 0, 0);
		TestSupport.offline(() -> {
			latestPopupContent().findViewById(R.id.do_del).performClick();
			TestSupport.waitForToast("删除分组失败！");
		});
		// A delete that failed offline keeps the group.
		assertEquals(1, groups.getCount());
		groups.getOnItemLongClickListener().onItemLongClick(groups, laidOutRow(groups, 0), 0, 0);
		latestPopupContent().findViewById(R.id.do_del).performClick();
		TestSupport.waitForToast("删除分组成功！");
		assertEquals(0, groups.getCount());
		assertEquals(0, new JSONObject(call("/friends/findFriendGroup.action", me.getSessionId())).getInt("size"));
	}

	@Test
	public void tagsAreKeptByTheirOwnerAndOnlyShownToOthers() throws Exception {
		// A second account is registered first and logged in near the end to view this user's
		// tags.
		String otherNick = TestSupport.unique("tv");
		TestSupport.register(otherNick, "secret1");
		int me = TestSupport.newUser("tag").getUserId();
		String tag = TestSupport.unique("跑步");
		UserActivity home = TestSupport.openUserHome();
		home.findViewById(R.id.tags).performClick();
		UserTag tags = TestSupport.next(home, UserTag.class);
		TestSupport.waitUntil("no tags", () -> tags.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
		GridView grid = (GridView) tags.findViewById(R.id.tag_gv);
		EditText input = (EditText) tags.findViewById(R.id.tag_input);

		// An empty tag is refused with a toast.
		tags.findViewById(R.id.add_tag).performClick();
		TestSupport.waitForToast("标签不能为空！");
		input.setText(tag);
		tags.findViewById(R.id.add_tag).performClick();
		TestSupport.waitUntil("the tag", () -> grid.getCount() == 1);
		assertEquals(tag, ((TextView) laidOutRow(grid, 0).findViewById(R.id.tag_name)).getText().toString());
		input.setText(tag);
		tags.findViewById(R.id.add_tag).performClick();
		// Adding an existing tag again is refused, and the grid keeps one entry.
		TestSupport.waitForToast("该标签已存在。");
		TestSupport.offline(() -> {
			laidOutRow(grid, 0).findViewById(R.id.do_del).performClick();
			// A delete that failed offline keeps the tag.
			TestSupport.waitForToast("操作失败！");
		});
		assertEquals(1, grid.getCount());
		laidOutRow(grid, 0).findViewById(R.id.do_del).performClick();
		TestSupport.waitUntil("the tag deleted", () -> grid.getCount() == 0);
		// Tags are read by userId without a session, and none is left after the delete.
		JSONObject stored = new JSONObject(call("/mobileUseTag/findMUserTags.action?userId=" + me, null));
		assertEquals(0, stored.getInt("userTagSize"));

		// Another account sees the owner's tags without the controls to change them.
		input.setText(tag);
		tags.findViewById(R.id.add_tag).performClick();
		TestSupport.waitUntil("the tag again", () -> grid.getCount() == 1);
		TestSupport.login(otherNick, "secret1");
		Intent fromOtherUser = new Intent(RuntimeEnvironment.getApplication(), UserTag.class).putExtra("userId",
				me);
		UserTag seen = Robolectric.buildActivity(UserTag.class, fromOtherUser).setup().get();
		GridView seenGrid = (GridView) seen.findViewById(R.id.tag_gv);
		TestSupport.waitUntil("the owner's tag", () -> seenGrid.getCount() == 1);
		// Opened with another user's id, the screen hides the input bar and each tag's delete
		// button.
		assertEquals(View.GONE, seen.findViewById(R.id.oper_wrap).getVisibility());
		assertEquals(View.GONE, laidOutRow(seenGrid, 0).findViewById(R.id.do_del).getVisibility());
	}

	@Test
	public void userTabShowsTheLoggedInUsersName() throws Exception {
		User me = TestSupport.newUser("tab");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The user fragment is placed in a bare FragmentActivity's content view. Pending
		// transactions are run so that its view exists before the name is read.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		assertEquals(me.getUserName(), text(host, R.id.user_name));
	}

	/** Logs out until no session of the user is left. */
	private static void endSessions(String session) throws Exception {
		// Logout is repeated while the returned `state` is above 0 and stops at the first reply of
		// 0 or less. The loop has no body.
		while (new JSONObject(call("/mobileUser/logout.action", session)).getInt("state") > 0)
			;
	}

	private static String text(android.app.Activity a, int id) {
		// Returns the text of the TextView with id `id` in activity `a`.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
