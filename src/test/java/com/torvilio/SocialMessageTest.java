/*
 * Robolectric tests of replies, private messages, operator pushes and the echo screen of a task or
 * track. Each test creates users with SocialPostTest.newUser and content with server requests:
 * comment here, SocialPostTest.post, TestSupport.addPublicTask and addTrack. It then switches the
 * app's user with MainApplication.setUser before building a screen with open, so the screen loads
 * as the user who should see it. List rows are found with SocialPostTest.row, which waits until a
 * visible row shows the text. The test that uses the torvilio.pushes system property clears it in
 * a finally block.
 */
package com.torvilio;

import static com.torvilio.SocialPostTest.fragment;
import static com.torvilio.SocialPostTest.newUser;
import static com.torvilio.SocialPostTest.post;
import static com.torvilio.SocialPostTest.row;
import static com.torvilio.TestSupport.params;
import static com.torvilio.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvilio.application.MainApplication;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;

/** Replies, messages, conversations and the echoes of a task or track. */
@RunWith(RobolectricTestRunner.class)
public class SocialMessageTest {

	@Test
	public void replyListsShowCommentsOnMyPostsAndRepliesToMyComments() throws Exception {
		User ann = newUser("ann");
		JSONObject p = post(ann, TestSupport.unique("topic"), 0);
		User bob = newUser("bob");
		// bob comments on ann's post; c1 is his comment's id, used for ann's reply and later for
		// the delete.
		int c1 = comment(bob, p.getInt("id"), "first thought", 0, 0);
		// The reply names bob's user id and comment c1, so it counts as a reply to his comment.
		comment(ann, p.getInt("id"), "回复给@" + bob.getUserName() + " :agreed", bob.getUserId(), c1);

		MainApplication.getInstance().setUser(ann);
		// type 0 lists comments on the current user's posts; type 1, opened as bob below, lists
		// replies to his comments.
		PostReply mine = open(PostReply.class, new Intent().putExtra("type", 0));
		ListView lv = (ListView) mine.findViewById(R.id.data_list_wrap);
		assertEquals("对应发布: " + p.getString("postContent"), text(row(lv, "first thought"), R.id.reply_to_post));
		row(lv, "first thought").findViewById(R.id.reply_comment).performClick();
		AddMultiComment reply = TestSupport.next(mine, AddMultiComment.class);
		// Replying from the list fills the input with the prefix that names bob.
		assertEquals("回复给@" + bob.getUserName() + " :", ((EditText) reply.findViewById(R.id.content_input)).getText().toString());

		MainApplication.getInstance().setUser(bob);
		PostReply replies = open(PostReply.class, new Intent().putExtra("type", 1));
		ListView rv = (ListView) replies.findViewById(R.id.data_list_wrap);
		assertEquals("你的回复:first thought", text(row(rv, "agreed"), R.id.reply_to_comment));
		// The server answers 1 when the comment is deleted.
		assertEquals("1", HttpUtil.postRequest("http://www.socialsite.example/social/delComment.action",
				params("commentId", c1 + ""), bob.getSessionId()));
		// A new PostReply is built so that the list is loaded after the delete; the reply stays
		// listed, but its quoted comment shows as deleted.
		PostReply after = open(PostReply.class, new Intent().putExtra("type", 1));
		assertEquals("该回复已被删除", text(row((ListView) after.findViewById(R.id.data_list_wrap), "agreed"), R.id.reply_to_comment));
	}

	@Test
	public void aCommentWithTwoSpacesBeforeAMentionShowsWithTheMentionMarked() throws Exception {
		User ann = newUser("ann");
		JSONObject p = post(ann, TestSupport.unique("topic"), 0);
		User bob = newUser("bob");
		// Two spaces stand before the mention; the row is then looked up with a single space, so
		// the shown content has the spaces reduced to one.
		comment(bob, p.getInt("id"), "look  @" + ann.getUserName(), 0, 0);

		MainApplication.getInstance().setUser(ann);
		PostReply mine = open(PostReply.class, new Intent().putExtra("type", 0));
		TextView content = (TextView) row((ListView) mine.findViewById(R.id.data_list_wrap), "look @" + ann.getUserName())
				.findViewById(R.id.comment_content);
		Spanned shown = (Spanned) content.getText();
		// The first colour span must cover exactly @ followed by ann's name.
		ForegroundColorSpan mention = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
		assertEquals("@" + ann.getUserName(), shown.subSequence(shown.getSpanStart(mention), shown.getSpanEnd(mention)).toString());
	}

	@Test
	public void privateMessagesReachTheOtherUserWhoAnswers() throws Exception {
		User bob = newUser("bob");
		User ann = newUser("ann");
		// as Friends' message button opens it
		PrivateMsg talk = open(PrivateMsg.class, new Intent().putExtra("userId", bob.getUserId()));
		// The title is filled in after the screen starts, so it is polled until it names bob.
		TestSupport.waitUntil("the title", () -> text(talk.getWindow().getDecorView(), R.id.msg_title).contains(bob.getUserName()));
		// An empty message is refused with a toast.
		talk.findViewById(R.id.add_msg).performClick();
		TestSupport.waitForToast("信息不能为空");
		send(talk, "hi bob");
		// msgList grows by one for each message sent from this screen.
		TestSupport.waitUntil("my message listed", () -> talk.msgList.size() == 1);

		MainApplication.getInstance().setUser(bob);
		// As bob, type 0 shows ann's message with a title that names her.
		UserMsgs msgs = open(UserMsgs.class, new Intent().putExtra("type", 0));
		ListView lv = (ListView) msgs.findViewById(R.id.data_list_wrap);
		assertEquals("用户" + ann.getUserName() + "发来的最新私信 ", text(row(lv, "hi bob"), R.id.msg_title));
		// Tapping the message content opens the conversation, which already holds ann's message.
		row(lv, "hi bob").findViewById(R.id.msg_content).performClick();
		PrivateMsg answer = TestSupport.next(msgs, PrivateMsg.class);
		row((ListView) answer.findViewById(R.id.msg_list), "hi bob");
		send(answer, "hi ann");
		// The conversation held ann's message, so after bob's answer it has two.
		TestSupport.waitUntil("the answer listed", () -> answer.msgList.size() == 2);

		MainApplication.getInstance().setUser(ann);
		UserMsgs annMsgs = open(UserMsgs.class, new Intent().putExtra("type", 0));
		// Back as ann, her own message list shows bob's answer.
		row((ListView) annMsgs.findViewById(R.id.data_list_wrap), "hi ann");
	}

	@Test
	public void operatorPushesAreListedAndAReplyShowsInItsConversation() throws Exception {
		String first = TestSupport.unique("push"), second = TestSupport.unique("push");
		// Two unique push texts joined by a semicolon, so their rows can be found among other
		// pushes.
		System.setProperty("torvilio.pushes", first + ";" + second);
		try {
			newUser("ann");
			UserMsgs pushes = open(UserMsgs.class, new Intent().putExtra("type", 1));
			ListView lv = (ListView) pushes.findViewById(R.id.data_list_wrap);
			row(lv, first);
			// Tapping the second push opens a conversation titled with its text.
			row(lv, second).findViewById(R.id.msg_content).performClick();
			PrivateMsg talk = TestSupport.next(pushes, PrivateMsg.class);
			TestSupport.waitUntil("the title", () -> text(talk.getWindow().getDecorView(), R.id.msg_title).contains(second));
			send(talk, "thanks");
			TestSupport.waitUntil("my reply listed", () -> talk.msgList.size() == 1);
			// A copy of the same intent reopens the conversation, which must now show the reply
			// that was saved.
			PrivateMsg again = open(PrivateMsg.class, new Intent(talk.getIntent()));
			row((ListView) again.findViewById(R.id.msg_list), "thanks");
		} finally {
			System.clearProperty("torvilio.pushes");
		}
	}

	@Test
	public void echoOfATaskShowsItsRepliesAndPrivateMessages() throws Exception {
		User ann = newUser("ann");
		String topic = TestSupport.unique("topic");
		int taskId = TestSupport.addPublicTask(ann.getSessionId(), topic);
		// Adding a public task also stored a post for it, and targetPost finds that post so that
		// bob can comment on it.
		JSONObject taskPost = targetPost(taskId, 0);
		User bob = newUser("bob");
		comment(bob, taskPost.getInt("id"), "how is it going", 0, 0);
		// as OthersTaskRecord's private message item opens it
		PrivateMsg ask = open(PrivateMsg.class, new Intent().putExtra("userId", ann.getUserId()).putExtra("dataId", taskId)
				.putExtra("type", 2).putExtra("data_type", 2).putExtra("taskOrTrackUserId", ann.getUserId()));
		// msgList is unset until the conversation loads, so the test waits before sending and
		// before counting.
		TestSupport.waitUntil("the conversation loaded", () -> ask.msgList != null);
		send(ask, "may I join");
		TestSupport.waitUntil("sent", () -> ask.msgList.size() == 1);

		MainApplication.getInstance().setUser(ann);
		// type 2 lists private messages about tasks; the title names bob and the task's topic.
		UserMsgs taskMsgs = open(UserMsgs.class, new Intent().putExtra("type", 2));
		assertEquals("与用户" + bob.getUserName() + "对应任务" + topic + "的私信",
				text(row((ListView) taskMsgs.findViewById(R.id.data_list_wrap), "may I join"), R.id.msg_title));
		// as TaskRecord's echo item opens it
		Echo echo = open(Echo.class, new Intent().putExtra("taskId", taskId));
		EchoReplyFragment replies = fragment(echo, EchoReplyFragment.class);
		ListView rv = (ListView) replies.getView().findViewById(R.id.data_list_wrap);
		// A comment on a task's post is labelled as a comment on a task.
		assertEquals("对任务发布的评论", text(row(rv, "how is it going"), R.id.comment_to_type));
		row(rv, "how is it going").findViewById(R.id.reply_comment).performClick();
		AddMultiComment reply = TestSupport.next(echo, AddMultiComment.class);
		assertEquals("回复给@" + bob.getUserName() + " :", ((EditText) reply.findViewById(R.id.content_input)).getText().toString());

		((ViewPager) echo.findViewById(R.id.pager)).setCurrentItem(1);
		EchoPrivateMsgFragment msgs = fragment(echo, EchoPrivateMsgFragment.class);
		ListView mv = (ListView) msgs.getView().findViewById(R.id.data_list_wrap);
		row(mv, "may I join").findViewById(R.id.msg_content).performClick();
		PrivateMsg talk = TestSupport.next(echo, PrivateMsg.class);
		// data_type 2 carries over to the opened conversation, so it is still about a task.
		assertEquals(2, talk.getIntent().getIntExtra("data_type", 0));
		// Tapping bob's name in the conversation must start OtherUserActivity with his id and name
		// as extras.
		row((ListView) talk.findViewById(R.id.msg_list), bob.getUserName()).findViewById(R.id.user_name).performClick();
		Intent other = shadowOf(talk).getNextStartedActivity();
		assertEquals(OtherUserActivity.class.getName(), other.getComponent().getClassName());
		assertEquals(bob.getUserId(), other.getIntExtra("userId", 0));
		assertEquals(bob.getUserName(), other.getStringExtra("userName"));
	}

	@Test
	public void echoOfATrackLoadsItsNextPageOfReplies() throws Exception {
		User ann = newUser("ann");
		int trackId = TestSupport.addTrack(ann, TestSupport.unique("track"), "visibleRight", "-1");
		JSONObject trackPost = targetPost(0, trackId);
		// 21 comments are one more than the 20 of the first page, so exactly one arrives with the
		// second page.
		for (int i = 0; i < 21; i++)
			comment(ann, trackPost.getInt("id"), "note " + i, 0, 0);
		// as TracksFragment's echoes count opens it
		Echo echo = open(Echo.class, new Intent().putExtra("taskId", 0).putExtra("trackId", trackId));
		EchoReplyFragment replies = fragment(echo, EchoReplyFragment.class);
		TestSupport.waitUntil("the first page", () -> replies.replyList.size() == 20);
		ListView lv = (ListView) replies.getView().findViewById(R.id.data_list_wrap);
		// note 20, the last comment added, is in the first page, so the list is newest first and
		// note 0 is left for the second page.
		assertEquals("对焦点发布的评论", text(row(lv, "note 20"), R.id.comment_to_type));
		// Selecting row 19 and waiting until it is laid out brings the end of the list into view,
		// and an idle scroll state is then reported as a finished scroll would report it.
		lv.setSelection(19);
		TestSupport.waitUntil("the last row laid out", () -> lv.getLastVisiblePosition() == 19);
		replies.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitUntil("the second page", () -> replies.replyList.size() == 21);
	}

	// ---- helpers

	static <T extends Activity> T open(Class<T> cls, Intent extras) {
		// The intent gets the target class and is used to build, create, start and resume the
		// activity, so it is ready for clicks when returned.
		return Robolectric.buildActivity(cls, extras.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	static void send(PrivateMsg screen, String text) {
		((EditText) screen.findViewById(R.id.msg_input)).setText(text);
		screen.findViewById(R.id.add_msg).performClick();
	}

	/** Comments as AddMultiComment does; returns the comment's id. */
	static int comment(User u, int postId, String text, int replyToUser, int replyToComment) throws Exception {
		// The multipart request carries no files; replyToUser and replyToComment of 0 make a plain
		// comment, and the id is read from commentMap in the JSON answer.
		return new JSONObject(HttpUtil.postFileRequest("http://www.socialapp.example/mobileSocial/addMComment.action",
				params("commentContent", text, "postId", postId + "", "replyToUser", replyToUser + "", "replyToComment",
						replyToComment + ""), new ArrayList<File>(), u.getSessionId())).getJSONObject("commentMap").getInt("commentId");
	}

	/** The post that a task or track for everyone to see got when it was added. */
	static JSONObject targetPost(int taskId, int trackId) throws Exception {
		// A task's post must have trackItemId 0 and a track's post taskId 0, and recordId must be
		// 0 in both cases; optInt gives 0 for a missing key, so an absent field also matches. The
		// first match is returned, and no match fails the test.
		for (JSONObject p : TestSupport.server().db.rows("posts"))
			if (p.optInt("taskId") == taskId && p.optInt("trackItemId") == trackId && p.optInt("recordId") == 0)
				return p;
		throw new AssertionError("no post of task " + taskId + " / track " + trackId);
	}
}
