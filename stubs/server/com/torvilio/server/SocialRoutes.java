// Backend stand-in: posts, comments, replies, messages and echoes (see StubServer).
// Tables: posts {postUserId, postContent, postTime, imgIds, forwardPostId, taskId, trackItemId, recordId,
// postState (-1 deleted)}; comments {postId, userId, content, imgIds, commentData, replyTime, replyToUser,
// replyToComment, propose (1 = a recommendation), state (-1 deleted), ownerSeen, replySeen}; messages
// {sendUserId, receiveUserId, pushMsgId, dataId, type (0 user, 2 task, 3 track), messageContent,
// taskOrTrackUserId, topicContent, createTime, isRead}; pushMessages {userId (0 = everyone), messageContent,
// createTime}, the operator's pushes that the setting torvilio.pushes names (see pushes).
// Other areas add task, track and record posts with addPost.
package com.torvilio.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialRoutes {

	/** The client's own @mention pattern: the n-th match is tied to toUserMaps[n]. */
	static final Pattern MENTION = Pattern.compile("@([^@^\\s^:]{1,})([\\s\\:\\,\\;]{0,1})");

	public static void register(final StubServer s) {
		final StubServer.Db db = s.db;
		s.route("/mobileSocial/findMPosts.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			return page(req, posts(db, req.userId(), p -> true), p -> postMap(db, p, req.userId()), "postMaps")
					.put("state", 1);
		});
		s.route("/mobileSocial/findLatestPosts.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			java.util.Date last = Util.parse(req.param("lastTime", ""));
			List<JSONObject> rows = posts(db, req.userId(),
					p -> last == null || p.optString("postTime").compareTo(Util.format(last)) > 0);
			return page(rows, 0, rows.size(), p -> postMap(db, p, req.userId()), "postMaps").put("state", 1);
		});
		s.route("/mobileSocial/findUserMPosts.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			int userId = req.intParam("userId", 0);
			return page(req, posts(db, req.userId(), p -> p.optInt("postUserId") == userId),
					p -> postMap(db, p, req.userId()), "postMaps").put("state", 1);
		});
		s.route("/mobileSocial/contentSearch.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			String type = req.param("type", "po"), text = req.param("searchContent", "");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject p : posts(db, req.userId(), p -> true)) {
				JSONObject m = postMap(db, p, req.userId());
				String hay = type.equals("ta") ? (m.optInt("taskId") > 0 && m.optInt("recordId") == 0 ? m.optString("taskTopic") : null)
						: type.equals("tr") ? (m.optInt("trackItemId") > 0 ? m.optString("trackItemContent") : null)
								: m.optString("postContent");
				if (hay != null && hay.contains(text))
					rows.add(m);
			}
			return page(req, rows, m -> m, "postMaps").put("state", 1);
		});
		s.route("/mobileSocial/findMPost.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject p = db.get("posts", req.intParam("postId", 0));
			JSONObject out = StubServer.state(1);
			if (p != null && visible(db, p, req.userId()))
				out.put("postMap", postMap(db, p, req.userId()));
			return out;
		});
		s.route("/mobileSocial/addMPost.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject p = addPost(db, req.userId(), req.param("postContent", ""), 0, 0, 0);
			p.put("forwardPostId", req.intParam("postId", 0)).put("imgIds", images(db, req))
					.put("longitude", req.param("longitude", "")).put("latitude", req.param("latitude", ""))
					.put("addrStr", req.param("addrStr", ""));
			JSONObject m = postMap(db, p, req.userId());
			// MyPost and BBSFragment read postMap, SocialRepostFragment reads postMaps.
			return StubServer.state(1).put("postMap", m).put("postMaps", m);
		});
		s.route("/social/delUserPost.action", req -> {
			JSONObject p = db.get("posts", req.intParam("postId", 0));
			if (p == null || req.user == null || p.optInt("postUserId") != req.userId())
				return "0";
			p.put("postState", -1);
			return "1";
		});
		s.route("/mobileSocial/findMPostRePost.action", req -> {
			int postId = req.intParam("postId", 0);
			return page(req, posts(db, req.userId(), p -> p.optInt("forwardPostId") == postId),
					p -> postMap(db, p, req.userId()), "postMaps");
		});
		s.route("/mobileSocial/findMPostComment.action", req -> {
			int postId = req.intParam("postId", 0);
			return page(req, comments(db, c -> c.optInt("postId") == postId && c.optInt("propose") == 0),
					c -> commentMap(db, c), "commentMaps");
		});
		s.route("/mobileSocial/addMComment.action", req -> {
			JSONObject p = db.get("posts", req.intParam("postId", 0));
			String text = req.param("commentContent", "");
			if (req.user == null)
				return StubServer.state(-1);
			if (p == null || p.optInt("postState") < 0 || (text.trim().isEmpty() && req.files.isEmpty()))
				return StubServer.state(0);
			JSONArray imgs = images(db, req);
			JSONObject c = db.insert("comments", new JSONObject().put("postId", p.getInt("id"))
					.put("userId", req.userId()).put("content", text).put("imgIds", imgs)
					.put("commentData", imgs.length() == 0 ? "" : "5:" + imgs.join(",") + ";").put("replyTime", Util.now())
					.put("replyToUser", req.intParam("replyToUser", 0)).put("replyToComment", req.intParam("replyToComment", 0))
					.put("propose", 0).put("state", 0).put("ownerSeen", p.optInt("postUserId") == req.userId() ? 1 : 0)
					.put("replySeen", 0));
			return StubServer.state(1).put("commentMap", commentMap(db, c));
		});
		s.route("/social/delComment.action", req -> {
			JSONObject c = db.get("comments", req.intParam("commentId", 0));
			JSONObject p = c == null ? null : db.get("posts", c.optInt("postId"));
			if (p == null || req.user == null
					|| (p.optInt("postUserId") != req.userId() && c.optInt("userId") != req.userId()))
				return "0";
			c.put("state", -1);
			return "1";
		});
		s.route("/mobileUserMessage/findMReplys.action", req -> {
			int me = req.userId(), type = req.intParam("type", 0);
			List<JSONObject> rows = comments(db, c -> {
				JSONObject p = db.get("posts", c.optInt("postId"));
				if (me == 0 || c.optInt("userId") == me || p == null)
					return false;
				if (type == 1)
					return c.optInt("replyToUser") == me && c.optInt("propose") == 0;
				return p.optInt("postUserId") == me && c.optInt("propose") == (type == 2 ? 1 : 0);
			});
			for (JSONObject c : rows)
				c.put(type == 1 ? "replySeen" : "ownerSeen", 1);
			// The client puts each row on top, so the page goes oldest to newest.
			JSONObject out = page(req, rows, c -> replyDto(db, c, me), "mobileCommentDtos");
			reverse(out.getJSONArray("mobileCommentDtos"));
			return out;
		});
		s.route("/mobileUserMessage/findMTaskOrTrackReplys.action", req -> {
			int taskId = req.intParam("taskId", 0), trackId = req.intParam("trackId", 0);
			return page(req, comments(db, c -> c.optInt("propose") == 0 && toType(db, c, taskId, trackId) >= 0), c -> {
				JSONObject p = db.get("posts", c.optInt("postId"));
				return replyDto(db, c, req.userId()).put("commentToType", toType(db, c, taskId, trackId))
						.put("postUserId", p.optInt("postUserId"));
			}, "mobileCommentDtos");
		});
		s.route("/mobileUserMessage/findMTaskPrivateMsgs.action", req -> {
			int taskId = req.intParam("taskId", 0), trackId = req.intParam("trackId", 0);
			// One row a sender: the latest message that someone other than the owner sent about it.
			List<JSONObject> rows = latest(db, m -> m.optInt("sendUserId") != m.optInt("taskOrTrackUserId")
					&& m.optInt("dataId") > 0 && m.optInt("dataId") == (m.optInt("type") == 3 ? trackId : m.optInt("type") == 2 ? taskId : -1),
					m -> m.optInt("sendUserId") + "");
			return page(req, rows, m -> messageDto(db, m), "userMobileMessageDtos");
		});
		s.route("/mobileUserMessage/findMUserMsgs.action", req -> {
			int me = req.userId(), type = req.intParam("type", 0);
			List<JSONObject> rows;
			if (type == 1) {
				rows = new ArrayList<JSONObject>();
				for (JSONObject m : pushes(db))
					if (me > 0 && (m.optInt("userId") == 0 || m.optInt("userId") == me))
						rows.add(0, new JSONObject().put("createTime", m.optString("createTime"))
								.put("pushMessage", new JSONObject().put("id", m.getInt("id"))
										.put("messageContent", m.optString("messageContent"))));
			} else {
				// One row a conversation: the partner's latest message to me.
				rows = latest(db, m -> m.optInt("receiveUserId") == me && me > 0
						&& (type == 0 ? m.optInt("type") == 0 : m.optInt("type") >= 2),
						m -> m.optInt("sendUserId") + "/" + m.optInt("type") + "/" + m.optInt("dataId"));
				for (JSONObject m : db.rows("messages"))
					if (m.optInt("receiveUserId") == me && (m.optInt("type") == 0) == (type == 0))
						m.put("isRead", 1);
			}
			// The client puts each row on top, so the page goes oldest to newest.
			JSONObject out = page(req, rows, m -> m.has("pushMessage") ? m : messageDto(db, m), "userMobileMessageDtos");
			reverse(out.getJSONArray("userMobileMessageDtos"));
			return out;
		});
		s.route("/mobileUserMessage/findMUserMessage.action", req -> {
			int me = req.userId(), other = req.intParam("sendUserId", 0), type = req.intParam("type", 0);
			int pushMsgId = req.intParam("pushMsgId", 0), dataId = req.intParam("dataId", 0),
					dataType = req.intParam("data_type", 0);
			if (me == 0)
				return new JSONObject().put("size", 0);
			JSONObject out = new JSONObject();
			if (type == 0)
				out.put("communicatedUser", new JSONObject().put("nickName", userName(db, other)));
			else if (type == 1) {
				JSONObject push = db.get("pushMessages", pushMsgId);
				out.put("pushMessage", new JSONObject().put("messageContent", push == null ? "" : push.optString("messageContent")));
			} else
				out.put("topicContent", topic(db, dataType, dataId));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject m : db.rows("messages")) {
				boolean mine = m.optInt("sendUserId") == me, toMe = m.optInt("receiveUserId") == me;
				boolean match = type == 1 ? m.optInt("pushMsgId") == pushMsgId && (mine || toMe)
						: (mine && m.optInt("receiveUserId") == other || toMe && m.optInt("sendUserId") == other)
								&& (type == 0 ? m.optInt("type") == 0 : m.optInt("type") == dataType && m.optInt("dataId") == dataId);
				if (match) {
					rows.add(0, m);
					if (toMe)
						m.put("isRead", 1);
				}
			}
			// Newest first a page; the client turns it over and loads older pages at the top.
			JSONObject list = page(req, rows, m -> messageDto(db, m), "reUserMessageDtos");
			return out.put("size", list.getInt("size")).put("reUserMessageDtos", list.getJSONArray("reUserMessageDtos"));
		});
		s.route("/mobileUserMessage/addMUserMessage.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			int type = req.intParam("type", 0), receiver = req.intParam("receiveUserId", 0),
					dataId = req.intParam("dataId", 0), pushMsgId = req.intParam("pushMsgId", 0);
			String text = req.param("message", "");
			if (text.trim().isEmpty() || (pushMsgId == 0 && db.get("users", receiver) == null))
				return StubServer.state(0);
			JSONObject owner = type == 2 ? db.get("tasks", dataId) : type == 3 ? db.get("tracks", dataId) : null;
			JSONObject m = db.insert("messages", new JSONObject().put("sendUserId", req.userId())
					.put("receiveUserId", receiver).put("pushMsgId", pushMsgId).put("dataId", dataId).put("type", type)
					.put("messageContent", text).put("taskOrTrackUserId", owner == null ? 0 : owner.optInt("userId"))
					.put("topicContent", topic(db, type, dataId)).put("createTime", Util.now()).put("isRead", 0));
			return StubServer.state(1).put("userMobileMessageDto", messageDto(db, m));
		});
	}

	/** The operator's pushes, each to every user, from the setting torvilio.pushes ("text;text"); each is stored once, keeping its id. */
	static List<JSONObject> pushes(StubServer.Db db) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (String text : System.getProperty("torvilio.pushes", "").split(";")) {
			JSONObject push = null;
			for (JSONObject p : db.rows("pushMessages"))
				if (p.optString("messageContent").equals(text))
					push = p;
			if (!text.trim().isEmpty())
				out.add(push != null ? push : db.insert("pushMessages", new JSONObject().put("userId", 0)
						.put("messageContent", text).put("createTime", Util.now())));
		}
		return out;
	}

	/** Stores a post of the user; a task, track or record post names its target by id (0 for none). */
	public static JSONObject addPost(StubServer.Db db, int userId, String content, int taskId, int trackItemId,
			int recordId) throws Exception {
		return db.insert("posts", new JSONObject().put("postUserId", userId).put("postContent", content)
				.put("postTime", Util.now()).put("imgIds", new JSONArray()).put("forwardPostId", 0).put("taskId", taskId)
				.put("trackItemId", trackItemId).put("recordId", recordId).put("postState", 0));
	}

	/** The counts the user's home page shows: posts, and what is new for the user since the lists were read. */
	public static JSONObject counts(StubServer.Db db, int me) throws Exception {
		int posts = 0, comments = 0, replies = 0, proposals = 0, userMsgs = 0, pushMsgs = 0, dataMsgs = 0;
		for (JSONObject p : db.rows("posts"))
			if (p.optInt("postUserId") == me && p.optInt("postState") >= 0)
				posts++;
		for (JSONObject c : comments(db, c -> c.optInt("userId") != me)) {
			JSONObject p = db.get("posts", c.optInt("postId"));
			if (p != null && p.optInt("postUserId") == me && c.optInt("ownerSeen") == 0) {
				if (c.optInt("propose") == 1)
					proposals++;
				else
					comments++;
			}
			if (c.optInt("replyToUser") == me && c.optInt("replySeen") == 0)
				replies++;
		}
		for (JSONObject m : db.rows("messages"))
			if (m.optInt("receiveUserId") == me && m.optInt("isRead") == 0) {
				if (m.optInt("pushMsgId") > 0)
					pushMsgs++;
				else if (m.optInt("type") == 0)
					userMsgs++;
				else
					dataMsgs++;
			}
		return new JSONObject().put("postCount", posts).put("commentCount", comments).put("commentReplyCount", replies)
				.put("proposeCommentCount", proposals).put("addedUserMsgCount", userMsgs)
				.put("replyToTaskOrTrackCount", dataMsgs).put("replyToPushMsgCount", pushMsgs);
	}

	interface RowMapper {
		JSONObject map(JSONObject o) throws Exception;
	}

	/** Rows newest first as {size, <key>: [...]}, paged by the request's offset and maxsize. */
	static JSONObject page(StubServer.Request req, List<JSONObject> rows, RowMapper f, String key) throws Exception {
		return page(rows, req.intParam("offset", 0), req.intParam("maxsize", 20), f, key);
	}

	static JSONObject page(List<JSONObject> rows, int offset, int max, RowMapper f, String key) throws Exception {
		JSONArray a = new JSONArray();
		for (int i = Math.max(offset, 0); i < rows.size() && a.length() < max; i++)
			a.put(f.map(rows.get(i)));
		return new JSONObject().put("size", a.length()).put(key, a);
	}

	static void reverse(JSONArray a) throws Exception {
		for (int i = 0, j = a.length() - 1; i < j; i++, j--) {
			Object t = a.get(i);
			a.put(i, a.get(j));
			a.put(j, t);
		}
	}

	/** The posts the viewer may see, newest first. */
	static List<JSONObject> posts(StubServer.Db db, int viewer, Predicate<JSONObject> f) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject p : db.rows("posts"))
			if (visible(db, p, viewer) && f.test(p))
				out.add(p);
		Collections.reverse(out);
		return out;
	}

	/** A post shows while not deleted, and a task or track post while its target is not private to another user. */
	static boolean visible(StubServer.Db db, JSONObject p, int viewer) {
		if (p.optInt("postState") < 0)
			return false;
		JSONObject target = p.optInt("trackItemId") > 0 ? db.get("tracks", p.optInt("trackItemId"))
				: p.optInt("taskId") > 0 ? db.get("tasks", p.optInt("taskId")) : null;
		return target == null || target.optInt("userId") == viewer || target.optInt("visibleRight") != 0;
	}

	/** Comments that are not deleted, newest first. */
	static List<JSONObject> comments(StubServer.Db db, Predicate<JSONObject> f) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : db.rows("comments"))
			if (c.optInt("state") >= 0 && f.test(c))
				out.add(0, c);
		return out;
	}

	/** The newest message of each group, newest first. */
	static List<JSONObject> latest(StubServer.Db db, Predicate<JSONObject> f, java.util.function.Function<JSONObject, String> key) {
		Map<String, JSONObject> last = new LinkedHashMap<String, JSONObject>();
		for (JSONObject m : db.rows("messages"))
			if (f.test(m)) {
				last.remove(key.apply(m));
				last.put(key.apply(m), m);
			}
		List<JSONObject> out = new ArrayList<JSONObject>(last.values());
		Collections.reverse(out);
		return out;
	}

	static String userName(StubServer.Db db, int id) {
		JSONObject u = db.get("users", id);
		return u == null ? "" : u.optString("nickName");
	}

	/** One entry a @mention, in text order, even for a name no user has (userId 0). */
	static JSONArray toUserMaps(StubServer.Db db, String text) throws Exception {
		JSONArray out = new JSONArray();
		Matcher m = MENTION.matcher(text);
		while (m.find()) {
			String name = m.group(1).replaceAll("[,;]+$", "");
			int id = 0;
			for (JSONObject u : db.rows("users"))
				if (name.equals(u.optString("nickName")))
					id = u.getInt("id");
			out.put(new JSONObject().put("userId", id).put("userName", name));
		}
		return out;
	}

	static JSONArray images(StubServer.Db db, StubServer.Request req) {
		JSONArray ids = new JSONArray();
		for (StubServer.Upload u : req.files)
			if (u.data.length > 0)
				ids.put(db.addImage(u.data));
		return ids;
	}

	static String topic(StubServer.Db db, int type, int dataId) {
		JSONObject t = type == 2 ? db.get("tasks", dataId) : type == 3 ? db.get("tracks", dataId) : null;
		return t == null ? "" : t.optString(type == 2 ? "topic" : "content");
	}

	/** The post as its readers take it: counts, images, the forwarded post and the task, track or record it is about. */
	static JSONObject postMap(StubServer.Db db, JSONObject p, int viewer) throws Exception {
		int id = p.getInt("id"), reposts = 0, comments = 0;
		for (JSONObject o : db.rows("posts"))
			if (o.optInt("forwardPostId") == id && o.optInt("postState") >= 0)
				reposts++;
		for (JSONObject c : db.rows("comments"))
			if (c.optInt("postId") == id && c.optInt("state") >= 0 && c.optInt("propose") == 0)
				comments++;
		JSONArray imgs = p.optJSONArray("imgIds") == null ? new JSONArray() : p.optJSONArray("imgIds");
		String content = p.optString("postContent");
		JSONObject m = new JSONObject().put("id", id).put("postUserId", p.optInt("postUserId"))
				.put("postUserName", userName(db, p.optInt("postUserId"))).put("postContent", content)
				.put("postTime", p.optString("postTime")).put("repostCount", reposts).put("commentCount", comments)
				.put("imgSize", imgs.length()).put("imgIds", imgs).put("forwardPostId", p.optInt("forwardPostId"))
				.put("toUserMaps", toUserMaps(db, content)).put("postState", visible(db, p, viewer) ? p.optInt("postState") : -1);
		JSONObject record = db.get("records", p.optInt("recordId"));
		JSONObject track = db.get("tracks", record != null ? record.optInt("trackItemId") : p.optInt("trackItemId"));
		int taskId = record == null ? p.optInt("taskId")
				: record.optInt("taskId") > 0 || track == null ? record.optInt("taskId") : track.optInt("taskId");
		JSONObject task = db.get("tasks", taskId);
		// A record post is told by recordId, so it goes out with trackItemId 0 and its task.
		if (record != null)
			track = null;
		m.put("trackItemId", record == null ? p.optInt("trackItemId") : 0)
				.put("trackItemContent", track == null ? "" : track.optString("content"))
				.put("trackType", track == null ? 0 : track.optInt("trackType"))
				.put("findTraskItem", track != null && (track.optInt("userId") == viewer || track.optInt("visibleRight") != 0) ? 1 : 0)
				.put("recordId", p.optInt("recordId")).put("recordConent", record == null ? "" : record.optString("recordContent"))
				.put("taskId", taskId).put("taskTopic", task == null ? "" : task.optString("topic"))
				.put("taskType", task == null ? 0 : task.optInt("taskType"))
				.put("findTask", task != null && (task.optInt("userId") == viewer || task.optInt("visibleRight") != 0) ? 1 : 0);
		if (p.optInt("forwardPostId") > 0) {
			JSONObject f = db.get("posts", p.optInt("forwardPostId"));
			m.put("forwardPostMap", f == null ? new JSONObject().put("postState", -1) : postMap(db, f, viewer));
		}
		return m;
	}

	static JSONObject commentMap(StubServer.Db db, JSONObject c) throws Exception {
		JSONArray imgs = c.optJSONArray("imgIds") == null ? new JSONArray() : c.optJSONArray("imgIds");
		return new JSONObject().put("commentId", c.getInt("id")).put("userId", c.optInt("userId"))
				.put("userName", userName(db, c.optInt("userId"))).put("content", c.optString("content"))
				.put("imgSize", imgs.length()).put("imgIds", imgs).put("replyTime", c.optString("replyTime"))
				.put("toUserMaps", toUserMaps(db, c.optString("content")));
	}

	/** A comment as the reply lists read it, with its post and the comment it answers. */
	static JSONObject replyDto(StubServer.Db db, JSONObject c, int viewer) throws Exception {
		JSONObject p = postMap(db, db.get("posts", c.optInt("postId")), viewer);
		JSONObject replied = db.get("comments", c.optInt("replyToComment"));
		String postText = p.optString("postContent").isEmpty()
				? p.optString(p.optInt("trackItemId") > 0 ? "trackItemContent" : "taskTopic") : p.optString("postContent");
		return new JSONObject().put("commentId", c.getInt("id")).put("userId", c.optInt("userId"))
				.put("userName", userName(db, c.optInt("userId"))).put("commentContent", c.optString("content"))
				.put("createTime", c.optString("replyTime")).put("commentData", c.optString("commentData"))
				.put("postContent", postText).put("postId", p.getInt("id")).put("postUserId", p.optInt("postUserId"))
				.put("replyCommentId", c.optInt("replyToComment"))
				.put("replyCommentIsDel", replied == null || replied.optInt("state") < 0 ? 1 : 0)
				.put("replyCommentContent", replied == null ? "" : replied.optString("content"))
				.put("toUserMaps", toUserMaps(db, c.optString("content")));
	}

	/** 0 for the track's post, 1 for the task's post, 2 for a record post of either; -1 for another post. */
	static int toType(StubServer.Db db, JSONObject c, int taskId, int trackId) {
		JSONObject p = db.get("posts", c.optInt("postId"));
		if (p == null || p.optInt("postState") < 0)
			return -1;
		JSONObject r = db.get("records", p.optInt("recordId"));
		if (r != null)
			return (taskId > 0 && r.optInt("taskId") == taskId) || (trackId > 0 && r.optInt("trackItemId") == trackId) ? 2 : -1;
		if (trackId > 0 && p.optInt("trackItemId") == trackId)
			return 0;
		return taskId > 0 && p.optInt("trackItemId") == 0 && p.optInt("taskId") == taskId ? 1 : -1;
	}

	static JSONObject messageDto(StubServer.Db db, JSONObject m) throws Exception {
		return new JSONObject().put("createTime", m.optString("createTime")).put("userMessageDto", new JSONObject()
				.put("sendUserId", m.optInt("sendUserId")).put("sendUserNickName", userName(db, m.optInt("sendUserId")))
				.put("messageContent", m.optString("messageContent")).put("type", m.optInt("type"))
				.put("taskOrTrackUserId", m.optInt("taskOrTrackUserId")).put("dataId", m.optInt("dataId"))
				.put("topicContent", m.optString("topicContent")));
	}
}
