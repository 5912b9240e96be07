/*
 * Robolectric tests for following, fans, user search and friend groups, run against the server the
 * app talks to. Each test first sets up server state with `call` under a session id. It then
 * drives the real screens from the home page, or from an intent built the way a caller builds it.
 * It checks both what is shown and what the server then reports. `accounts` creates the other
 * users. `following` and `members` read back the follow count and a group's members. `waitUntil`
 * and `waitForToast` make each step wait for its asynchronous load or save before the next step
 * runs.
 */
package com.torvilio;

import static com.torvilio.TestSupport.call;
import static com.torvilio.TestSupport.laidOutRow;
import static com.torvilio.TestSupport.latestPopupContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.torvilio.common.ResultCode;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;

/** Followed users, fans, user search and friend groups' members, with several accounts. */
@RunWith(RobolectricTestRunner.class)
public class UsersFriendsTest {

	@Test
	public void followedUsersComePageByPageAndAreUnfollowedAndFollowedAgain() throws Exception {
		// Twenty-one accounts are one more than the 20 rows the first page holds, so scrolling to
		// the end must bring exactly one more row (20 + 1 = 21).
		int[] ids = accounts("fl", 21);
		User me = TestSupport.newUser("fol");
		for (int id : ids)
			call("/friends/addFriend.action?friendId=" + id, me.getSessionId());
		// A single group is created, so the popup must show one entry even after two pages have
		// each delivered the groups.
		call("/friends/addFriendGroup.action?groupName=work", me.getSessionId());
		UserActivity home = TestSupport.openUserHome();
		home.findViewById(R.id.friends_count).performClick();
		Friends friends = TestSupport.next(home, Friends.class);
		ListView list = (ListView) friends.findViewById(R.id.data_list_wrap);
		TestSupport.waitUntil("the first page", () -> list.getCount() == 20);
		TestSupport.scrollToEnd(list, friends);
		TestSupport.waitUntil("the second page", () -> list.getCount() == 21);
		// The groups come with every page; the popup lists each once.
		laidOutRow(list, 20).findViewById(R.id.do_group).performClick();
		// If the groups from both pages were appended, this count would be 2.
		assertEquals(1, ((ListView) latestPopupContent().findViewById(R.id.group_lv)).getCount());
		latestPopupContent().findViewById(R.id.group_cancel).performClick();

		// The list was scrolled to its end, so it is brought back to the top before row 0 is laid
		// out and used.
		list.setSelection(0);
		// The operations control has to be opened before the follow toggle in the same row can be
		// clicked.
		laidOutRow(list, 0).findViewById(R.id.to_oper).performClick();
		TextView unfollow = (TextView) laidOutRow(list, 0).findViewById(R.id.do_del);
		unfollow.performClick();
		// The toggle's label turns into the follow label once the unfollow has gone through.
		TestSupport.waitUntil("unfollowed", () -> "添加关注".equals(((TextView) laidOutRow(list, 0).findViewById(R.id.do_del)).getText().toString()));
		// The server now reports 20 followed users, down from 21.
		assertEquals(20, following(me.getUserId(), me.getSessionId()));
		// After the rows are bound again the same control follows again.
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		// The operations control is opened again because the rows were just bound anew.
		laidOutRow(list, 0).findViewById(R.id.to_oper).performClick();
		laidOutRow(list, 0).findViewById(R.id.do_del).performClick();
		TestSupport.waitUntil("followed again", () -> "取消关注".equals(((TextView) laidOutRow(list, 0).findViewById(R.id.do_del)).getText().toString()));
		// The same control followed the user again, so the server count is back to 21.
		assertEquals(21, following(me.getUserId(), me.getSessionId()));
	}

	@Test
	public void aFollowedUserGetsARemarkAndGroups() throws Exception {
		int friend = accounts("rm", 1)[0];
		User me = TestSupport.newUser("rem");
		call("/friends/addFriend.action?friendId=" + friend, me.getSessionId());
		// The new group's id is read from `groupMap.id` in the reply and used later to ask the
		// server for its members.
		int group = new JSONObject(call("/friends/addFriendGroup.action?groupName=old", me.getSessionId()))
				.getJSONObject("groupMap").getInt("id");
		UserActivity home = TestSupport.openUserHome();
		home.findViewById(R.id.friends_count).performClick();
		Friends friends = TestSupport.next(home, Friends.class);
		ListView list = (ListView) friends.findViewById(R.id.data_list_wrap);
		TestSupport.waitUntil("the friend", () -> list.getCount() == 1);

		laidOutRow(list, 0).findViewById(R.id.to_oper).performClick();
		// The remark control opens a popup whose text field and confirm button are used next.
		laidOutRow(list, 0).findViewById(R.id.do_remark).performClick();
		((EditText) latestPopupContent().findViewById(R.id.remark)).setText("老同学");
		latestPopupContent().findViewById(R.id.do_sure).performClick();
		// The row shows the remark in parentheses, while the server stores it without them, as the
		// check below shows.
		TestSupport.waitUntil("the remark", () -> "(老同学)".equals(((TextView) laidOutRow(list, 0).findViewById(R.id.user_remark)).getText().toString()));
		assertEquals(View.VISIBLE, laidOutRow(list, 0).findViewById(R.id.user_remark).getVisibility());
		JSONObject stored = new JSONObject(call("/mobileFriends/findMFriends.action?uId=" + me.getUserId()
				+ "&offset=0&maxsize=20", me.getSessionId())).getJSONArray("friendDtos").getJSONObject(0);
		assertEquals("老同学", stored.getString("remark"));

		laidOutRow(list, 0).findViewById(R.id.do_group).performClick();
		ListView groups = (ListView) latestPopupContent().findViewById(R.id.group_lv);
		// The first group row is ticked; `old` is the only group this user has.
		groups.performItemClick(laidOutRow(groups, 0), 0, 0);
		latestPopupContent().findViewById(R.id.group_sure).performClick();
		// Saving the groups is asynchronous, so the test waits until the server lists one member.
		TestSupport.waitUntil("the friend in the group", () -> members(group, me.getSessionId()).length() == 1);
		assertEquals(friend, members(group, me.getSessionId()).getJSONObject(0).getInt("userId"));
	}

	@Test
	public void fansAreFollowedBackButNobodyFollowsHimself() throws Exception {
		JSONObject fan = TestSupport.registration(TestSupport.unique("fa"), "secret1"),
				friend = TestSupport.registration(TestSupport.unique("fb"), "secret1");
		User me = TestSupport.newUser("fan");
		call("/friends/addFriend.action?friendId=" + me.getUserId(), fan.getString("sessionId"));
		call("/friends/addFriend.action?friendId=" + me.getUserId(), friend.getString("sessionId"));
		call("/friends/addFriend.action?friendId=" + friend.getInt("userId"), me.getSessionId());
		UserActivity home = TestSupport.openUserHome();
		// Both follows are counted as new before the fan list has been opened.
		assertEquals("新增粉丝 2", ((TextView) home.findViewById(R.id.new_fans)).getText().toString());
		home.findViewById(R.id.fans_count).performClick();
		Fans fans = TestSupport.next(home, Fans.class);
		ListView list = (ListView) fans.findViewById(R.id.data_list_wrap);
		TestSupport.waitUntil("the fans", () -> list.getCount() == 2);
		TextView followBack = (TextView) laidOutRow(list, 0).findViewById(R.id.add_friend);
		// The test expects the fan not yet followed back in row 0, with the follow label, and the
		// followed one in row 1.
		assertEquals("加关注", followBack.getText().toString());
		assertEquals("已关注", ((TextView) laidOutRow(list, 1).findViewById(R.id.add_friend)).getText().toString());
		followBack.performClick();
		TestSupport.waitUntil("followed back", () -> "已关注".equals(followBack.getText().toString()));
		// Two followed users: `friend`, followed before, and `fan`, just followed back.
		assertEquals(2, following(me.getUserId(), me.getSessionId()));
		// Having seen them, the home page no longer counts them as new.
		assertEquals("新增粉丝 0", ((TextView) TestSupport.openUserHome().findViewById(R.id.new_fans)).getText().toString());

		// In the fans list of the user followed back, one's own row offers no follow.
		laidOutRow(list, 0).findViewById(R.id.fans_count).performClick();
		// The fan count in row 0 opens the fan list of the user just followed back, and my account
		// is that user's only fan.
		Fans theirFans = TestSupport.next(fans, Fans.class);
		ListView theirList = (ListView) theirFans.findViewById(R.id.data_list_wrap);
		TestSupport.waitUntil("their fans", () -> theirList.getCount() == 1);
		assertEquals(View.GONE, laidOutRow(theirList, 0).findViewById(R.id.do_fans).getVisibility());
		// Following oneself is refused. All non-digits of the reply are stripped, so the reply
		// must contain the digit 0 and no other digit.
		assertEquals("0", call("/friends/addFriend.action?friendId=" + me.getUserId(), me.getSessionId())
				.replaceAll("\\D", ""));
	}

	@Test
	public void searchFindsUsersPageByPageAndOpensOne() throws Exception {
		// The unique key matches 12 accounts: one named exactly `key` and eleven named `key_0` to
		// `key_10`.
		String key = TestSupport.unique("srch");
		int exact = TestSupport.register(key, "secret1");
		for (int i = 0; i < 11; i++)
			TestSupport.register(key + "_" + i, "secret1");
		TestSupport.newUser("seek");
		Intent fromSearch = new Intent(RuntimeEnvironment.getApplication(), SearchUser.class).putExtra("searchContent", key);
		SearchUser search = Robolectric.buildActivity(SearchUser.class, fromSearch).setup().get();
		ListView list = (ListView) search.findViewById(R.id.search_list);
		// The search result's first page holds 11 rows, and scrolling brings the 12th.
		TestSupport.waitUntil("the first page", () -> list.getCount() == 11);
		TestSupport.scrollToEnd(list, search);
		TestSupport.waitUntil("the second page", () -> list.getCount() == 12);
		// Distinct names prove that the second page repeats no user from the first: 12 rows give
		// 12 names.
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is scrolled into view first so that it is laid out before its name is read.
			list.setSelection(i);
			names.add(((TextView) laidOutRow(list, i).findViewById(R.id.user_name)).getText().toString());
		}
		assertEquals(12, names.size());

		list.setSelection(0);
		// Row 0 is expected to be the exact match. Its userId and name travel to OtherUserActivity
		// as extras.
		list.performItemClick(laidOutRow(list, 0), 0, 0);
		Intent user = shadowOf(search).getNextStartedActivity();
		assertEquals(OtherUserActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(exact, user.getIntExtra("userId", 0));
		assertEquals(key, user.getStringExtra("userName"));
	}

	@Test
	public void theSearchOpenedFromTheHomePageLeadsBackThereWhenItClosesNotWhenItTurns() throws Exception {
		String key = TestSupport.unique("posts");
		TestSupport.register(key, "secret1");
		TestSupport.newUser("turn");
		ActivityController<SearchUser> started = Robolectric.buildActivity(SearchUser.class, new Intent(
				RuntimeEnvironment.getApplication(), SearchUser.class).putExtra("searchContent", key).putExtra("fromType", 1)).setup();
		// Activities started during setup are cleared, so the check after `recreate` sees only
		// what recreation started.
		shadowOf(started.get()).clearNextStartedActivities();
		started.recreate();
		SearchUser search = started.get();
		// Recreating the screen, as on rotation, starts no activity, so the home page is not
		// reopened when the screen turns.
		assertNull(shadowOf(search).getNextStartedActivity());
		ListView list = (ListView) search.findViewById(R.id.search_list);
		TestSupport.waitUntil("the user", () -> list.getCount() == 1);
		laidOutRow(list, 0).findViewById(R.id.posts_count).performClick();
		// Clicking the posts count started MyPost, and closing the screen afterwards starts
		// UserActivity. The two intents are read in that order.
		started.pause().stop().destroy();
		// The posts open on top of the home page, which Back then shows.
		assertEquals(MyPost.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		assertEquals(UserActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void twoSearchesFromTheUserListBothStayInTheHistory() throws Exception {
		TestSupport.newUser("hist");
		String first = TestSupport.unique("first"), second = TestSupport.unique("second");
		SearchUser search = Robolectric.buildActivity(SearchUser.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchUser.class).putExtra("searchContent", first)).setup().get();
		SearchView sv = (SearchView) MenuItemCompat.getActionView(TestSupport.menu(search).findItem(R.id.action_search));
		// Passing `true` submits each query, so both must be recorded in the search history.
		sv.setQuery(first, true);
		sv.setQuery(second, true);
		// A fresh Search screen reads the stored history. Each entry is prefixed with the user
		// category and a slash.
		ListView history = (ListView) Robolectric.buildActivity(Search.class).setup().get().findViewById(R.id.history_list);
		SocialPostTest.row(history, "用户/" + first);
		SocialPostTest.row(history, "用户/" + second);
	}

	@Test
	public void groupMembersAreListedAndRemoved() throws Exception {
		int[] ids = accounts("gm", 2);
		User me = TestSupport.newUser("mem");
		for (int id : ids)
			call("/friends/addFriend.action?friendId=" + id, me.getSessionId());
		// One request creates the group `team` and puts both friends in it through the repeated
		// `friendIds` parameter. The new id comes back under `friendGroup.id`.
		int group = new JSONObject(HttpUtil.postRequest("http://www.app.example/friends/addMobileFriendsToGroup.action?groupIds=0&friendIds="
				+ ids[0] + "&friendIds=" + ids[1] + "&groupName=team&fromType=0", null, me.getSessionId()))
				.getJSONObject("friendGroup").getInt("id");
		UserActivity home = TestSupport.openUserHome();
		// `openGroups` waits for exactly one group, which is the one just created.
		ListView groups = openGroups(home);
		groups.performItemClick(laidOutRow(groups, 0), 0, 0);
		GroupUser members = TestSupport.next(home, GroupUser.class);
		// The group's members are shown with the operations bar hidden.
		assertEquals(View.GONE, members.findViewById(R.id.oper_wrap).getVisibility());
		GridView grid = (GridView) members.findViewById(R.id.data_list_wrap);
		TestSupport.waitUntil("the members", () -> grid.getCount() == 2);
		// The test expects members in the order they were added, so position 1 is `ids[1]`.
		grid.performItemClick(laidOutRow(grid, 1), 1, 1);
		assertEquals(ids[1], shadowOf(members).getNextStartedActivity().getIntExtra("userId", 0));

		// A long press asks for confirmation, and the positive button removes member 0 both from
		// the grid and on the server.
		grid.getOnItemLongClickListener().onItemLongClick(grid, laidOutRow(grid, 0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitForToast("从分组移除好友成功！");
		assertEquals(1, grid.getCount());
		JSONArray left = members(group, me.getSessionId());
		assertEquals(1, left.length());
		assertEquals(ids[1], left.getJSONObject(0).getInt("userId"));
	}

	@Test
	public void friendsAreAddedToAGroupFromTheHomePage() throws Exception {
		int[] ids = accounts("ga", 2);
		User me = TestSupport.newUser("add");
		for (int id : ids)
			call("/friends/addFriend.action?friendId=" + id, me.getSessionId());
		int group = new JSONObject(call("/friends/addFriendGroup.action?groupName=club", me.getSessionId()))
				.getJSONObject("groupMap").getInt("id");
		// `ids[1]` is put in the group beforehand, so only `ids[0]` is still outside it.
		call("/mobileFriends/upFriendToGroups.action?friendId=" + ids[1] + "&addGroupIds=" + group, me.getSessionId());
		UserActivity home = TestSupport.openUserHome();
		ListView groups = openGroups(home);
		// A long press on the group opens a popup whose add-member action opens the picker.
		groups.getOnItemLongClickListener().onItemLongClick(groups, laidOutRow(groups, 0), 0, 0);
		latestPopupContent().findViewById(R.id.do_add_member).performClick();
		GroupUser pick = TestSupport.next(home, GroupUser.class);
		// Adding to an existing group hides the group-name field.
		assertEquals(View.GONE, pick.findViewById(R.id.group_name_wrap).getVisibility());
		GridView grid = (GridView) pick.findViewById(R.id.data_list_wrap);
		// The picker lists only friends outside the group, so it shows one.
		TestSupport.waitUntil("the friends outside the group", () -> grid.getCount() == 1);
		grid.performItemClick(laidOutRow(grid, 0), 0, 0);
		pick.findViewById(R.id.do_add).performClick();
		TestSupport.waitForToast("添加好友到分组成功！");
		// After a successful add the picker closes itself, and the group then has both friends.
		assertTrue(pick.isFinishing());
		assertEquals(2, members(group, me.getSessionId()).length());
	}

	@Test
	public void aNewGroupKeepsTheTicksOfEveryPageAndGoesBackToTheScreenThatAsked() throws Exception {
		// Twenty friends fill two pages of 10 in the picker grid.
		int[] ids = accounts("gn", 20);
		User me = TestSupport.newUser("new");
		for (int id : ids)
			call("/friends/addFriend.action?friendId=" + id, me.getSessionId());
		// As AddTask asks for a group to see a task.
		Intent ask = new Intent(RuntimeEnvironment.getApplication(), GroupUser.class).putExtra("groupId", 0)
				.putExtra("type", 0).putExtra("fromType", 2);
		GroupUser pick = Robolectric.buildActivity(GroupUser.class, ask).setup().get();
		// With `groupId` 0 a new group is made, so the name field is shown.
		assertEquals(View.VISIBLE, pick.findViewById(R.id.group_name_wrap).getVisibility());
		GridView grid = (GridView) pick.findViewById(R.id.data_list_wrap);
		TestSupport.waitUntil("the first page", () -> grid.getCount() == 10);
		grid.performItemClick(laidOutRow(grid, 0), 0, 0);
		TestSupport.scrollToEnd(grid, pick);
		TestSupport.waitUntil("the second page", () -> grid.getCount() == 20);
		// Laying out row 19 and then returning to row 0 makes row 0 be bound again, so the tick
		// must come from saved state and not from the old view.
		grid.setSelection(19);
		laidOutRow(grid, 19);
		grid.setSelection(0);
		assertTrue(((android.widget.CheckBox) laidOutRow(grid, 0).findViewById(R.id.state_ck)).isChecked());

		// Without a name, adding fails with the failure toast and the screen stays open.
		pick.findViewById(R.id.do_add).performClick();
		TestSupport.waitForToast("添加好友到分组失败！");
		String name = TestSupport.unique("见证");
		((EditText) pick.findViewById(R.id.groupName)).setText(name);
		pick.findViewById(R.id.do_add).performClick();
		TestSupport.waitUntil("the group returned", pick::isFinishing);
		// The picker returns ADD_GROUP_SUC and the new group as JSON under `newJsonObjStr` to the
		// screen that started it.
		assertEquals(ResultCode.ADD_GROUP_SUC, shadowOf(pick).getResultCode());
		JSONObject made = new JSONObject(shadowOf(pick).getResultIntent().getStringExtra("newJsonObjStr"));
		assertEquals(name, made.getString("groupName"));
		JSONArray in = members(made.getInt("id"), me.getSessionId());
		// Only the friend ticked on the first page, `ids[0]`, is in the new group.
		assertEquals(1, in.length());
		assertEquals(ids[0], in.getJSONObject(0).getInt("userId"));
	}

	/**
	 * Opens the home page's group list and waits until it shows exactly one group, so callers must
	 * have created exactly one.
	 */
	private static ListView openGroups(UserActivity home) {
		home.findViewById(R.id.friend_groups).performClick();
		ListView groups = (ListView) home.findViewById(R.id.group_list);
		TestSupport.waitUntil("the groups", () -> groups.getCount() == 1);
		return groups;
	}

	/**
	 * Returns the `size` field of my followed-users list, fetched with a page of 100, which is the
	 * number of users the account follows.
	 */
	private static int following(int userId, String session) throws Exception {
		return new JSONObject(call("/mobileFriends/findMFriends.action?uId=" + userId + "&offset=0&maxsize=100", session))
				.getInt("size");
	}

	/**
	 * Returns the `friendDtos` array of the group's members, up to 100. Any failure becomes an
	 * AssertionError, so callers need not handle checked exceptions.
	 */
	private static JSONArray members(int group, String session) {
		try {
			return new JSONObject(call("/mobileFriends/findInGroupFriends.action?offset=0&maxsize=100&groupId=" + group,
					session)).getJSONArray("friendDtos");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Registers `n` new accounts with unique names built from `prefix` and one password, and
	 * returns their user ids in creation order.
	 */
	private static int[] accounts(String prefix, int n) throws Exception {
		int[] ids = new int[n];
		for (int i = 0; i < n; i++)
			ids[i] = TestSupport.register(TestSupport.unique(prefix), "secret1");
		return ids;
	}
}
