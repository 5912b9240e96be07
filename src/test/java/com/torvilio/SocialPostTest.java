/*
 * Robolectric tests of the social board: the feed on MainActivity's third page, MyPost, post
 * detail in SocialPostShow with its info, comment and repost tabs, the compose screens, mentions,
 * search and paging. Content is set up directly on the server with the post, comment and delete
 * helpers, which send the same requests the compose screens send. Results are checked on screen,
 * by waiting for fragments with fragment and list rows with row, and on the server with findPost
 * and findPosts. Compose screens hand back their result through finishWithResult. Tests switch the
 * logged-in user with MainApplication.setUser, which is why newUser returns a copy.
 */
package com.torvilio;

import static com.torvilio.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilio.application.MainApplication;
import com.torvilio.common.ResultCode;
import com.torvilio.custom.view.RefreshListView;
import com.torvilio.entities.PhotoItem;
import com.torvilio.entities.User;
import com.torvilio.server.Util;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.IntentSpan;
import com.torvilio.util.PreferenceUtil;

/** The social board: feed, posts, reposts, comments, post detail, one user's posts and search. */
@RunWith(RobolectricTestRunner.class)
public class SocialPostTest {

	@Test
	public void feedShowsPostsPullsNewerOnesAndOpensAPost() throws Exception {
		User ann = newUser("ann");
		String first = TestSupport.unique("first");
		// ann posts before bob is created, so the feed is opened as bob.
		post(ann, first, 0);
		newUser("bob");
		MainActivity main = TestSupport.mainActivity();
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		BBSFragment bbs = fragment(main, BBSFragment.class);
		RefreshListView lv = (RefreshListView) bbs.getView().findViewById(R.id.post_list);
		row(lv, first);
		String newest = bbs.postList.get(0).getString("postTime");
		// Waits until the server clock is past the newest post's postTime, so the second post gets
		// a later time than anything already shown.
		TestSupport.waitUntil("a later second", () -> Util.now().compareTo(newest) > 0);
		String second = TestSupport.unique("second");
		post(ann, second, 0);
		// A finger pulls down step by step: when the list has scrolled its hidden header out of view, the first
		// steps bring it back to the top, and the rest of the pull uncovers the header.
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// Moves run from y 30 to 1490 in steps of 20, 74 moves in all, before the finger lifts at
		// 1500.
		for (int y = 30; y <= 1500; y += 20)
			lv.onTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 50, y, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 50, 1500, 0));
		// The pull puts the new post first, and the older post must still be listed exactly once.
		TestSupport.waitUntil("the new post on top", () -> bbs.postList.get(0).optString("postContent").equals(second));
		assertEquals(1, count(bbs.postList, first));
		// post_wrap reacts to touch events rather than clicks, so it is tapped through its touch
		// listener.
		tap(row(lv, second).findViewById(R.id.post_wrap));
		SocialPostShow show = TestSupport.next(main, SocialPostShow.class);
		SocialPostInfoFragment info = fragment(show, SocialPostInfoFragment.class);
		TestSupport.waitUntil("the post shown", () -> text(info.getView(), R.id.post_content).equals(second));
	}

	@Test
	public void myPostWritesAPostWithAPictureThatShowsOnceOnTop() throws Exception {
		User ann = newUser("ann");
		post(ann, TestSupport.unique("older"), 0);
		MyPost my = Robolectric.buildActivity(MyPost.class,
				new Intent(RuntimeEnvironment.getApplication(), MyPost.class).putExtra("userId", ann.getUserId())).setup().get();
		// postList is unset until the first load, hence the null check.
		TestSupport.waitUntil("ann's posts", () -> my.postList != null && my.postList.size() > 0);
		my.findViewById(R.id.add_post).performClick();
		AddMultiPost add = TestSupport.next(my, AddMultiPost.class);
		String text = TestSupport.unique("hello");
		((EditText) add.findViewById(R.id.content_input)).setText(text);
		add.findViewById(R.id.photo_album).performClick();
		Intent album = shadowOf(add).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), album.getComponent().getClassName());
		// Two 8x8 PNG files, each filled with one colour, are handed back as the album's picks.
		ArrayList<PhotoItem> picked = new ArrayList<PhotoItem>(Arrays.asList(new PhotoItem(0, png(0xFFFF0000)), new PhotoItem(0, png(0xFF00FF00))));
		// The picks come back under gl_arr with SELECT_PHOTO_SUC, which shows the thumbnail area.
		shadowOf(add).receiveResult(album, ResultCode.SELECT_PHOTO_SUC, new Intent().putExtra("gl_arr", picked));
		GridView thumbs = (GridView) add.findViewById(R.id.show_img_gv);
		assertEquals(View.VISIBLE, add.findViewById(R.id.show_upload_img).getVisibility());
		// Tapping thumbnail 0 opens the preview, whose result lists index 0 under deleteItems and
		// leaves one thumbnail.
		thumbs.performItemClick(null, 0, 0);
		Intent shown = shadowOf(add).getNextStartedActivity();
		assertEquals(ShowUploadImageActivity.class.getName(), shown.getComponent().getClassName());
		shadowOf(add).receiveResult(shown, ResultCode.SHOW_UPLOAD_SUC,
				new Intent().putExtra("deleteItems", new ArrayList<Integer>(Arrays.asList(0))));
		assertEquals(1, thumbs.getAdapter().getCount());
		add.findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(add).getNextStartedActivity();
		// A cancelled camera leaves the thumbnails as they were.
		shadowOf(add).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals(1, thumbs.getAdapter().getCount());
		// Pressing add sends the post, and MyPost must then show it on top exactly once.
		finishWithResult(my, add, () -> add.findViewById(R.id.add).performClick());
		TestSupport.waitUntil("the new post on top", () -> my.postList.get(0).optString("postContent").equals(text));
		assertEquals(1, count(my.postList, text));
		// imgSize 1: only the picture left after the delete was uploaded.
		assertEquals(1, my.postList.get(0).getInt("imgSize"));
		// The server's own list of ann's first 10 posts also holds the new post once.
		assertEquals(1, count(findPosts(ann, "findUserMPosts.action?offset=0&maxsize=10&userId=" + ann.getUserId()), text));
	}

	@Test
	public void repostFromTheInfoTabUsesTheDefaultTextAndShowsOnceInTheRepostTab() throws Exception {
		User ann = newUser("ann");
		JSONObject original = post(ann, TestSupport.unique("original"), 0);
		newUser("bob");
		SocialPostShow show = showPost(original, 0);
		SocialPostInfoFragment info = fragment(show, SocialPostInfoFragment.class);
		// The repost count text shows that the info tab has loaded the post before its button is
		// used.
		TestSupport.waitUntil("the post shown", () -> text(info.getView(), R.id.to_repost).equals("转发(0)"));
		info.getView().findViewById(R.id.to_repost).performClick();
		AddMultiPost add = TestSupport.next(show, AddMultiPost.class);
		assertEquals("编辑转发", add.getTitle().toString());
		// The repost is sent with the input left as the screen filled it, and the repost tab must
		// list one entry with that default text.
		finishWithResult(show, add, () -> add.findViewById(R.id.add).performClick());
		((ViewPager) show.findViewById(R.id.pager)).setCurrentItem(2);
		SocialRepostFragment reposts = fragment(show, SocialRepostFragment.class);
		TestSupport.waitUntil("the repost listed", () -> reposts.rePostList != null && reposts.rePostList.size() == 1);
		assertEquals("默认转发", reposts.rePostList.get(0).getString("postContent"));
	}

	@Test
	public void commentAndReplyShowOnceInTheCommentTab() throws Exception {
		User ann = newUser("ann");
		JSONObject p = post(ann, TestSupport.unique("topic"), 0);
		User bob = newUser("bob");
		SocialPostShow show = showPost(p, 0);
		SocialPostInfoFragment info = fragment(show, SocialPostInfoFragment.class);
		TestSupport.waitUntil("the post shown", () -> text(info.getView(), R.id.to_comment).equals("评论(0)"));
		info.getView().findViewById(R.id.to_comment).performClick();
		AddMultiComment add = TestSupport.next(show, AddMultiComment.class);
		((EditText) add.findViewById(R.id.content_input)).setText("nice");
		finishWithResult(show, add, () -> add.findViewById(R.id.add).performClick());
		SocialCommentFragment comments = fragment(show, SocialCommentFragment.class);
		// bob's comment must be listed exactly once in the comment tab.
		TestSupport.waitUntil("the comment listed", () -> count(comments.commentList, "nice") == 1);

		MainApplication.getInstance().setUser(ann);
		// As ann, the post is opened on tab 1 so that she can reply to bob's comment.
		SocialPostShow annShow = showPost(p, 1);
		SocialCommentFragment annComments = fragment(annShow, SocialCommentFragment.class);
		ListView lv = (ListView) annComments.getView().findViewById(R.id.comment_lv);
		row(lv, "nice").findViewById(R.id.reply_comment).performClick();
		AddMultiComment reply = TestSupport.next(annShow, AddMultiComment.class);
		EditText input = (EditText) reply.findViewById(R.id.content_input);
		assertEquals("回复给@" + bob.getUserName() + " :", input.getText().toString());
		// append keeps the prefix that names bob in front of the reply's words.
		input.append("thanks");
		finishWithResult(annShow, reply, () -> reply.findViewById(R.id.add).performClick());
		// Waits until the reply appears, then checks that it is not listed twice.
		TestSupport.waitUntil("the reply listed", () -> count(annComments.commentList, "thanks") > 0);
		assertEquals(1, count(annComments.commentList, "thanks"));
	}

	@Test
	public void authorDeletesACommentAndSharesThePost() throws Exception {
		User ann = newUser("ann");
		JSONObject p = post(ann, TestSupport.unique("shared"), 0);
		User bob = newUser("bob");
		// bob comments through the server, then ann, the author, opens the detail with only
		// postId, postUserId and tab 1.
		comment(bob, p.getInt("id"), "to be removed");
		MainApplication.getInstance().setUser(ann);
		// as PostReply opens it
		SocialPostShow show = Robolectric.buildActivity(SocialPostShow.class, new Intent(RuntimeEnvironment.getApplication(),
				SocialPostShow.class).putExtra("postId", p.getInt("id")).putExtra("postUserId", ann.getUserId()).putExtra("tabIndex", 1))
				.setup().get();
		SocialCommentFragment comments = fragment(show, SocialCommentFragment.class);
		View row = row((ListView) comments.getView().findViewById(R.id.comment_lv), "to be removed");
		row.findViewById(R.id.del_comment).performClick();
		// Deleting asks for confirmation in an AlertDialog.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil("the comment gone", () -> comments.commentList.isEmpty());
		// The server's commentCount drops back to 0.
		assertEquals(0, findPost(ann, p.getInt("id")).getInt("commentCount"));

		// The share menu item starts WBShareActivity, and its shareStr extra must contain the
		// post's text.
		assertTrue(shadowOf(show).clickMenuItem(R.id.action_task_share_sinna));
		WBShareActivity share = TestSupport.next(show, WBShareActivity.class);
		assertTrue(share.getIntent().getStringExtra("shareStr").contains(p.getString("postContent")));
	}

	@Test
	public void myPostOwnerDeletesAPostAndATapOnAPostOpensIt() throws Exception {
		User ann = newUser("ann");
		JSONObject gone = post(ann, TestSupport.unique("gone"), 0);
		String kept = TestSupport.unique("kept");
		post(ann, kept, 0);
		// as UserActivity's posts count opens it
		MyPost my = Robolectric.buildActivity(MyPost.class,
				new Intent(RuntimeEnvironment.getApplication(), MyPost.class).putExtra("userId", ann.getUserId())).setup().get();
		ListView lv = (ListView) my.findViewById(R.id.post_list);
		// more_social_oper opens a popup window whose do_del entry deletes the post.
		row(lv, gone.getString("postContent")).findViewById(R.id.more_social_oper).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.do_del).performClick();
		TestSupport.waitUntil("the post gone", () -> count(my.postList, gone.optString("postContent")) == 0);
		// findPost gives null once the server no longer returns the post.
		assertTrue(findPost(ann, gone.getInt("id")) == null);
		tap(row(lv, kept).findViewById(R.id.post_wrap));
		SocialPostShow show = TestSupport.next(my, SocialPostShow.class);
		// The detail screen receives the whole post as JSON under postObj.
		assertEquals(kept, new JSONObject(show.getIntent().getStringExtra("postObj")).getString("postContent"));
	}

	@Test
	public void searchHubKeepsHistoryAndPostSearchRunsNewQueries() throws Exception {
		User ann = newUser("ann");
		String needle = TestSupport.unique("needle"), other = TestSupport.unique("other");
		post(ann, "a " + needle + " b", 0);
		post(ann, other, 0);
		newUser("bob");
		Search search = Robolectric.buildActivity(Search.class).setup().get();
		String task = TestSupport.unique("task");
		((EditText) search.findViewById(R.id.search_content)).setText(task);
		search.findViewById(R.id.user_task).performClick();
		TestSupport.started(search, SearchTask.class);
		((EditText) search.findViewById(R.id.search_content)).setText(needle);
		search.findViewById(R.id.social_post).performClick();
		SearchPost result = TestSupport.next(search, SearchPost.class);
		// The post search is started with type po.
		assertEquals("po", result.getIntent().getStringExtra("type"));
		ListView lv = (ListView) result.findViewById(R.id.search_list);
		tap(row(lv, needle).findViewById(R.id.post_wrap));
		TestSupport.next(result, SocialPostShow.class);

		// The search box is the action view of the action_search item in the result screen's
		// ActionMenuView.
		ActionMenuView bar = find(result.getWindow().getDecorView(), ActionMenuView.class);
		SearchView sv = (SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.action_search));
		assertEquals("搜索", TestSupport.menuTitles(result));
		// Submitting a new query must replace the results rather than add to them.
		sv.setQuery(other, true);
		TestSupport.waitUntil("the new results", () -> result.postList.size() == 1
				&& result.postList.get(0).optString("postContent").equals(other));
		sv.setQuery(needle, true);
		TestSupport.waitUntil("the needle again", () -> result.postList.size() == 1
				&& result.postList.get(0).optString("postContent").contains(needle));

		// A new Search lists history entries with a kind prefix, for task queries and for social
		// queries; tapping the needle entry runs that query again.
		Search again = Robolectric.buildActivity(Search.class).setup().get();
		ListView history = (ListView) again.findViewById(R.id.history_list);
		row(history, "任务/" + task);
		row(history, "社交/" + other);
		View entry = row(history, "社交/" + needle);
		// The row's child index is passed as its position, which matches while the history list is
		// at its top.
		history.performItemClick(entry, history.indexOfChild(entry), 0);
		SearchPost replay = TestSupport.next(again, SearchPost.class);
		assertEquals(needle, replay.getIntent().getStringExtra("searchContent"));
	}

	@Test
	public void mentionsOpenTheirUsersEvenAfterAnUnknownName() throws Exception {
		User bob = newUser("bob");
		User ann = newUser("ann");
		// The text holds two mentions, an unknown name first and bob second; both get an
		// IntentSpan, and the second must still open bob.
		JSONObject p = post(ann, "hi @nobody" + TestSupport.unique("x") + ", and @" + bob.getUserName() + " there", 0);
		SocialPostShow show = showPost(p, 0);
		SocialPostInfoFragment info = fragment(show, SocialPostInfoFragment.class);
		TestSupport.waitUntil("the post shown", () -> text(info.getView(), R.id.post_content).startsWith("hi @nobody"));
		TextView content = (TextView) info.getView().findViewById(R.id.post_content);
		IntentSpan[] spans = ((Spanned) content.getText()).getSpans(0, content.length(), IntentSpan.class);
		assertEquals(2, spans.length);
		ForegroundColorSpan colour = ((Spanned) content.getText()).getSpans(0, content.length(), ForegroundColorSpan.class)[0];
		// Mentions are coloured with linkTextColor.
		assertEquals(show.getResources().getColor(R.color.linkTextColor), colour.getForegroundColor());
		spans[1].onClick(content);
		Intent open = shadowOf(show).getNextStartedActivity();
		assertEquals(OtherUserActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(bob.getUserId(), open.getIntExtra("userId", 0));
	}

	@Test
	public void aMentionInTheRepostedPostOpensItsOwnUser() throws Exception {
		User bob = newUser("bob");
		User ann = newUser("ann");
		JSONObject original = post(ann, "ask @" + bob.getUserName(), 0);
		User carl = newUser("carl");
		// carl reposts ann's post, since the third argument is the original's id.
		JSONObject repost = post(carl, "see this", original.getInt("id"));
		SocialPostShow show = showPost(repost, 0);
		SocialPostInfoFragment info = fragment(show, SocialPostInfoFragment.class);
		// forward_post_content shows the reposted post, and its first IntentSpan is the mention of
		// bob.
		TestSupport.waitUntil("the reposted post shown", () -> text(info.getView(), R.id.forward_post_content).startsWith("ask @"));
		TextView content = (TextView) info.getView().findViewById(R.id.forward_post_content);
		((Spanned) content.getText()).getSpans(0, content.length(), IntentSpan.class)[0].onClick(content);
		Intent open = shadowOf(show).getNextStartedActivity();
		assertEquals(OtherUserActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(bob.getUserId(), open.getIntExtra("userId", 0));
	}

	@Test
	public void aDeletedOriginalShowsAsDeletedInItsRepostAndOnlyTheAuthorMayDelete() throws Exception {
		User ann = newUser("ann");
		JSONObject original = post(ann, TestSupport.unique("original"), 0);
		User bob = newUser("bob");
		JSONObject repost = post(bob, "see this", original.getInt("id"));
		// Only the author may delete: bob gets 0 and ann gets 1.
		assertEquals("0", delete(bob, original.getInt("id")));
		assertEquals("1", delete(ann, original.getInt("id")));
		SocialPostShow show = showPost(repost, 0);
		SocialPostInfoFragment info = fragment(show, SocialPostInfoFragment.class);
		// The repost then shows the del_forward notice and hides forward_post_wrap.
		TestSupport.waitUntil("the notice", () -> info.getView().findViewById(R.id.del_forward).getVisibility() == View.VISIBLE);
		assertEquals("该发布已被删除", text(info.getView(), R.id.del_forward));
		assertEquals(View.GONE, info.getView().findViewById(R.id.forward_post_wrap).getVisibility());
	}

	@Test
	public void anEmptyCommentIsRefusedAndASecondLocateAttemptPosts() throws Exception {
		User ann = newUser("ann");
		JSONObject p = post(ann, TestSupport.unique("place"), 0);
		SocialPostShow show = showPost(p, 0);
		SocialPostInfoFragment info = fragment(show, SocialPostInfoFragment.class);
		TestSupport.waitUntil("the post shown", () -> text(info.getView(), R.id.to_comment).equals("评论(0)"));
		info.getView().findViewById(R.id.to_comment).performClick();
		AddMultiComment add = TestSupport.next(show, AddMultiComment.class);
		// An empty comment is refused with an alert dialog, the screen stays open, and the
		// server's count stays 0.
		add.findViewById(R.id.add).performClick();
		assertEquals("评论内容不能为空！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!add.isFinishing());
		assertEquals(0, findPost(ann, p.getInt("id")).getInt("commentCount"));

		((EditText) add.findViewById(R.id.content_input)).setText("here");
		((CheckBox) add.findViewById(R.id.locate)).setChecked(true);
		// With torvilio.latitude set to no fix, the send with locate checked fails with a toast;
		// the property is cleared in finally so the next press can locate and post.
		System.setProperty("torvilio.latitude", "no fix");
		try {
			add.findViewById(R.id.add).performClick();
			TestSupport.waitForToast("定位失败");
		} finally {
			System.clearProperty("torvilio.latitude");
		}
		finishWithResult(show, add, () -> add.findViewById(R.id.add).performClick());
		// Exactly one comment reached the server, from the second press.
		assertEquals(1, findPost(ann, p.getInt("id")).getInt("commentCount"));
	}

	@Test
	public void aBadSessionLogsInAgainOnceAndStopsWhenTheLoginFails() throws Exception {
		User ann = newUser("ann");
		JSONObject p = post(ann, TestSupport.unique("again"), 0);
		// The app's user gets the session expired; the test expects loading the post to log in
		// again and to store the new session both in the app's user and under userInfo_<id>.
		MainApplication.getInstance().setUser(new User(ann.getUserId(), ann.getUserName(), "", "expired", 1));
		SocialPostShow show = showPost(p, 0);
		SocialPostInfoFragment info = fragment(show, SocialPostInfoFragment.class);
		TestSupport.waitUntil("the post shown", () -> text(info.getView(), R.id.post_content).equals(p.optString("postContent")));
		assertEquals(PreferenceUtil.getString(show, "userInfo_" + ann.getUserId(), "SESSION_ID"),
				MainApplication.getInstance().getUser_2().getSessionId());

		// With the saved password replaced, the next login fails and the info tab shows no_data.
		PreferenceUtil.putString(show, "userInfo_" + ann.getUserId(), "PASS_WORD", "wrong");
		MainApplication.getInstance().setUser(new User(ann.getUserId(), ann.getUserName(), "", "expired", 1));
		SocialPostInfoFragment again = fragment(showPost(p, 0), SocialPostInfoFragment.class);
		TestSupport.waitUntil("no post", () -> again.getView().findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
	}

	@Test
	public void theRepostTabLoadsItsNextPageWhenScrolledToTheEnd() throws Exception {
		User ann = newUser("ann");
		JSONObject original = post(ann, TestSupport.unique("popular"), 0);
		// 21 reposts: a first page of 20 and one more on the second.
		for (int i = 0; i < 21; i++)
			post(ann, "r" + i, original.getInt("id"));
		SocialPostShow show = showPost(original, 2);
		SocialRepostFragment reposts = fragment(show, SocialRepostFragment.class);
		TestSupport.waitUntil("the first page", () -> reposts.rePostList != null && reposts.rePostList.size() == 20);
		ListView lv = (ListView) reposts.getView().findViewById(R.id.comment_lv);
		// Selecting row 19 and waiting until it is laid out brings the end of the list into view,
		// and an idle scroll state is then reported to the fragment.
		lv.setSelection(19);
		TestSupport.waitUntil("the last row laid out", () -> lv.getLastVisiblePosition() == 19);
		reposts.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitUntil("the second page", () -> reposts.rePostList.size() == 21);
		// The entry on the second page is r0, the first repost made, so the tab lists newest
		// first.
		assertEquals("r0", reposts.rePostList.get(20).getString("postContent"));
	}

	@Test
	public void aCameraPhotoOutlivesTheComposeScreensRecreation() throws Exception {
		newUser("cam");
		// The camera button needs mounted external storage and a provider registered under the
		// media authority.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(UsersPhotosTest.Gallery.class, "media");
		for (Class<? extends Activity> cls : Arrays.asList(AddMultiComment.class, AddMultiPost.class)) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls).setup();
			screen.get().findViewById(R.id.camera).performClick();
			Intent camera = shadowOf(screen.get()).getNextStartedActivity();
			// The path the camera was told to write to.
			String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
			// the system recreates the screen while the camera app is in front
			Activity again = screen.recreate().get();
			// The result reaches the recreated instance, which must still know the path, so the
			// first thumbnail carries it.
			shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
			GridView thumbs = (GridView) again.findViewById(R.id.show_img_gv);
			assertEquals(path, ((PhotoItem) thumbs.getAdapter().getItem(0)).getPath());
		}
	}

	@Test
	public void aPostOrCommentThatCannotBeSentSaysSoAndStaysToBeSentAgain() throws Exception {
		User ann = newUser("ann");
		JSONObject p = post(ann, TestSupport.unique("offline"), 0);
		Activity add = Robolectric.buildActivity(AddMultiPost.class).setup().get();
		Activity comment = Robolectric.buildActivity(AddMultiComment.class,
				new Intent(RuntimeEnvironment.getApplication(), AddMultiComment.class).putExtra("postId", p.getInt("id"))).setup().get();
		// Inside TestSupport.offline each send fails; the test waits until the latest dialog has
		// closed, then expects the failure toast and a screen still open.
		TestSupport.offline(() -> {
			for (Activity a : Arrays.asList(add, comment)) {
				((EditText) a.findViewById(R.id.content_input)).setText("not sent");
				a.findViewById(R.id.add).performClick();
				TestSupport.waitUntil("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
				assertEquals("发布失败！", ShadowToast.getTextOfLatestToast());
				assertTrue(!a.isFinishing());
			}
		});
	}

	@Test
	public void aPageOfAnEarlierQueryDoesNotJoinTheNewResults() throws Exception {
		User ann = newUser("ann");
		String old = TestSupport.unique("old"), fresh = TestSupport.unique("fresh");
		// 11 posts for the old query: a first page of 10 and one left for the next page.
		for (int i = 0; i < 11; i++)
			post(ann, old + " " + i, 0);
		post(ann, fresh, 0);
		SearchPost result = Robolectric.buildActivity(SearchPost.class, new Intent(RuntimeEnvironment.getApplication(),
				SearchPost.class).putExtra("searchContent", old).putExtra("type", "po")).setup().get();
		ListView lv = (ListView) result.findViewById(R.id.search_list);
		TestSupport.waitUntil("the first page", () -> result.postList != null && result.postList.size() == 10);
		SearchView sv = (SearchView) MenuItemCompat.getActionView(TestSupport.menu(result).findItem(R.id.action_search));
		// the next page of the old query is on its way, held at the server, when the new query is sent
		synchronized (TestSupport.db()) {
			TestSupport.scrollToEnd(lv, result);
			long asked = System.currentTimeMillis() + 300;
			TestSupport.waitUntil("the old page asked for", () -> System.currentTimeMillis() > asked);
			sv.setQuery(fresh, true);
		}
		TestSupport.waitUntil("the new result", () -> count(result.postList, fresh) == 1);
		// After one more second any late page of the old query would have arrived, and the list
		// must still hold only the fresh post.
		long until = System.currentTimeMillis() + 1000;
		TestSupport.waitUntil("a while", () -> System.currentTimeMillis() > until);
		assertEquals(1, result.postList.size());
	}

	// ---- helpers

	/** A new account, logged in; a copy, since a later login updates the app's user in place. */
	static User newUser(String prefix) throws Exception {
		User u = TestSupport.newUser(prefix);
		return new User(u.getUserId(), u.getUserName(), u.getPassWord(), u.getSessionId(), u.getIsBind());
	}

	/** Posts as AddMultiPost does: the multipart addMPost request. Returns the stored post. */
	static JSONObject post(User u, String text, int repostOf) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("postContent", text);
		// postId is 0 for a new post, or the id of the post being reposted.
		params.put("postId", repostOf + "");
		return new JSONObject(HttpUtil.postFileRequest("http://www.social-app.example/mobileSocial/addMPost.action", params,
				new ArrayList<File>(), u.getSessionId())).getJSONObject("postMap");
	}

	static void comment(User u, int postId, String text) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("commentContent", text);
		params.put("postId", postId + "");
		HttpUtil.postFileRequest("http://www.socialapp.example/mobileSocial/addMComment.action", params, new ArrayList<File>(),
				u.getSessionId());
	}

	static String delete(User u, int postId) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("postId", postId + "");
		// Returns the server's answer unparsed: the tests above expect 1 when the post is deleted
		// and 0 when refused.
		return HttpUtil.postRequest("http://www.social-site.example/social/delUserPost.action", params, u.getSessionId());
	}

	static JSONObject findPost(User u, int postId) throws Exception {
		// optJSONObject gives null when the answer has no postMap.
		return new JSONObject(HttpUtil.getRequest("http://www.social-host.example/mobileSocial/findMPost.action?&postId=" + postId,
				u.getSessionId())).optJSONObject("postMap");
	}

	static List<JSONObject> findPosts(User u, String query) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONObject o = new JSONObject(HttpUtil.getRequest("http://www.social-site.example/mobileSocial/" + query, u.getSessionId()));
		// Collects every entry of postMaps, in order.
		for (int i = 0; i < o.getJSONArray("postMaps").length(); i++)
			out.add(o.getJSONArray("postMaps").getJSONObject(i));
		return out;
	}

	/** Opens post detail the way the feed does, with the post's JSON and a tab. */
	static SocialPostShow showPost(JSONObject post, int tab) {
		// The whole post goes in as JSON under postObj, and tabIndex picks the tab shown first.
		return Robolectric.buildActivity(SocialPostShow.class, new Intent(RuntimeEnvironment.getApplication(), SocialPostShow.class)
				.putExtra("postObj", post.toString()).putExtra("tabIndex", tab)).setup().get();
	}

	/** Presses the button of the compose screen, waits until it finishes and hands its result to the screen that opened it. */
	static void finishWithResult(Activity from, Activity compose, Runnable press) {
		press.run();
		TestSupport.returnResult(compose, from);
		TestSupport.waitUntil("the result handled", () -> true);
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T fragment(FragmentActivity a, Class<T> cls) {
		// A one-slot array lets the lambda hand the fragment out.
		Object[] found = new Object[1];
		TestSupport.waitUntil(cls.getSimpleName(), () -> {
			// A fragment counts only once its view exists, because callers read views from it
			// straight away; with several matches, the last in the manager's list wins.
			for (Fragment f : a.getSupportFragmentManager().getFragments())
				if (cls.isInstance(f) && f.getView() != null)
					found[0] = f;
			return found[0] != null;
		});
		return (T) found[0];
	}

	/** Waits until a row of the list shows the text, and returns that row. */
	static View row(ListView lv, String text) {
		View[] found = new View[1];
		// Only rows currently laid out as children are searched, so the text must be on screen.
		TestSupport.waitUntil("a row with " + text, () -> {
			for (int i = 0; i < lv.getChildCount(); i++)
				if (holds(lv.getChildAt(i), text))
					found[0] = lv.getChildAt(i);
			return found[0] != null;
		});
		return found[0];
	}

	static boolean holds(View v, String text) {
		// Matches a shown TextView whose text contains the string, at any depth below v.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown())
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (holds(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first: the view itself, then each child in order, returning the first match found.
		if (cls.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (find(((ViewGroup) v).getChildAt(i), cls) != null)
					return find(((ViewGroup) v).getChildAt(i), cls);
		return null;
	}

	static int count(List<JSONObject> rows, String text) {
		int n = 0;
		// A null list counts 0. A row matches when its postContent, or content if that is missing,
		// equals the text, or when its content ends with it; for example, a reply stored as the
		// prefix naming bob followed by thanks matches thanks.
		if (rows != null)
			for (JSONObject o : rows)
				if (text.equals(o.optString("postContent", o.optString("content"))) || o.optString("content").endsWith(text))
					n++;
		return n;
	}

	/** A tap on a view that reacts to touches: down, then up. */
	static void tap(View v) {
		// The listener is taken from the shadow and called directly with a down and an up event.
		View.OnTouchListener l = shadowOf(v).getOnTouchListener();
		l.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		l.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static String png(int argb) throws Exception {
		// An 8x8 ARGB image filled with one colour is written as PNG to a temporary file that is
		// deleted when the JVM exits, and its path is returned.
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				img.setRGB(x, y, argb);
		File f = File.createTempFile("pic", ".png");
		f.deleteOnExit();
		ImageIO.write(img, "png", f);
		return f.getPath();
	}
}
