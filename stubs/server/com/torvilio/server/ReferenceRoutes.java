// Backend stand-in: other users' tasks, listening references and proposals (see StubServer).
// Tables: references {userA (the listener), boundTask (the listener's task) and referenceTask (the task
// listened to), or boundTrack and referenceTrack for tracks, state (1 listening, 0 stopped: set by the
// listener), toState (1 allowed, 0 refused: set by the owner of the listened task), createTime};
// trackValueRefs {userId, trackValueTypeId, companyId, productId, trackItemId}. A proposal is stored as a
// comment with propose 1 on the target task's post (SocialRoutes' posts and comments).
package com.torvilio.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReferenceRoutes {

	public static void register(final StubServer s) {
		final StubServer.Db db = s.db;
		s.route("/mobileTask/showTaskReference.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject t = db.get("tasks", req.intParam("taskId", 0));
			if (t == null)
				return "";
			int me = req.userId();
			int isVisible = t.optInt("userId") == me ? -1 : TaskRoutes.visible(db, t, me) ? 0 : listens(db, t, me) ? 1 : 2;
			if (isVisible == 2)
				return StubServer.state(1).put("isVisible", 2);
			JSONObject out = TaskRoutes.details(db, t, me), owner = db.get("users", t.optInt("userId"));
			int v = t.optInt("visibleRight");
			JSONObject g = db.get("friendGroups", v);
			// anonymous (1): the owner's name is not told
			return out.put("isVisible", isVisible).put("copyFromUserName", out.getString("copyFromNickName"))
					.put("taskUserName", isVisible == 1 || owner == null ? "" : owner.optString("nickName"))
					.put("visibleRightCont", v == 0 ? "自身可见" : v == -1 ? "所有人可见" : g == null ? "" : g.optString("groupName"))
					.put("executeTimeStr", TaskRoutes.cycleText(t));
		});
		s.route("/userTask/findUserTasks.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			int target = req.intParam("taskId", 0);
			return db.get("tasks", target) == null ? StubServer.state(0) : ownRows(db, req, "tasks", "Task", target, "task");
		});
		s.route("/file/findUserTracksForReference.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			int target = req.intParam("trackId", 0);
			return db.get("tracks", target) == null ? StubServer.state(0) : ownRows(db, req, "tracks", "Track", target, "track");
		});
		s.route("/userTask/addReference.action", req -> bind(db, req, "tasks", "Task", req.intParam("referenceTask", 0), "boundTaskId"));
		s.route("/file/addTrackReference.action", req -> bind(db, req, "tracks", "Track", req.intParam("referenceTrack", 0), "bTrackATId"));
		// The listener stops or restarts listening; the owner of the listened task allows or refuses it.
		s.route("/userTask/stopReference.action", req -> set(db, req, "state", 0, false));
		s.route("/userTask/recoverReference.action", req -> set(db, req, "state", 1, false));
		s.route("/userTask/refuseReference.action", req -> set(db, req, "toState", 0, true));
		s.route("/userTask/allowReference.action", req -> set(db, req, "toState", 1, true));
		s.route("/userTask/findReferenceUser.action", req -> {
			JSONObject t = TaskRoutes.own(db, req, "taskId");
			if (t == null)
				return StubServer.state(req.user == null ? -1 : 0);
			JSONObject maps = new JSONObject();
			for (JSONObject r : db.rows("references")) {
				JSONObject a = db.get("tasks", r.optInt("boundTask")), listener = db.get("users", r.optInt("userA"));
				if (r.optInt("referenceTask") == t.getInt("id") && a != null)
					maps.put("referenceMap" + maps.length(), new JSONObject().put("referenceId", r.getInt("id"))
							.put("userName", listener == null ? "" : listener.optString("nickName"))
							.put("tasktopic", a.optString("topic")).put("state", r.optInt("state")).put("toState", r.optInt("toState")));
			}
			return StubServer.state(1).put("size", maps.length()).put("referenceMaps", maps);
		});
		s.route("/userTask/findReferenceTasks.action", req -> {
			JSONObject t = TaskRoutes.own(db, req, "taskId");
			if (t == null)
				return StubServer.state(req.user == null ? -1 : 0);
			JSONObject maps = new JSONObject();
			for (JSONObject r : db.rows("references")) {
				JSONObject b = db.get("tasks", r.optInt("referenceTask"));
				if (r.optInt("boundTask") == t.getInt("id") && b != null)
					maps.put("referenceMap" + maps.length(), new JSONObject().put("referenceId", r.getInt("id"))
							.put("taskBId", b.getInt("id")).put("taskBtopic", b.optString("topic"))
							.put("state", r.optInt("state")).put("toState", r.optInt("toState")));
			}
			return StubServer.state(1).put("size", maps.length()).put("referenceMaps", maps);
		});
		s.route("/userTask/addTrackValueRef.action", req -> {
			int type = req.intParam("trackValueTypeId", 0);
			if (req.user == null || type <= 0)
				return "0";
			for (JSONObject r : db.rows("trackValueRefs"))
				if (r.optInt("userId") == req.userId() && r.optInt("trackValueTypeId") == type
						&& r.optInt("trackItemId") == req.intParam("trackItemId", 0))
					return "2";
			db.insert("trackValueRefs", new JSONObject().put("userId", req.userId()).put("trackValueTypeId", type)
					.put("companyId", req.intParam("companyId", 0)).put("productId", req.intParam("productId", 0))
					.put("trackItemId", req.intParam("trackItemId", 0)));
			return "1";
		});
		s.route("/userTask/findVisibleTasks.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject mine = db.get("tasks", req.intParam("taskId", 0));
			if (mine == null || !TaskRoutes.visible(db, mine, req.userId()))
				return StubServer.state(0);
			JSONObject maps = new JSONObject();
			for (JSONObject t : db.rows("tasks")) {
				JSONObject p = post(db, t.getInt("id")), owner = db.get("users", t.optInt("userId"));
				if (p != null && t.optInt("userId") != req.userId() && t.getInt("id") != mine.getInt("id") && TaskRoutes.visible(db, t, req.userId()))
					maps.put("taskMap" + maps.length(), new JSONObject().put("postId", p.getInt("id"))
							.put("userId", t.optInt("userId")).put("userName", owner == null ? "" : owner.optString("nickName"))
							.put("taskTopic", t.optString("topic")));
			}
			return StubServer.state(1).put("size", maps.length()).put("taskMaps", maps);
		});
		s.route("/userTask/proposeToUserTask.action", req -> {
			JSONObject mine = db.get("tasks", req.intParam("taskId", 0));
			List<String> to = values(req, "proposeToPost");
			if (req.user == null || mine == null || !TaskRoutes.visible(db, mine, req.userId()) || to.isEmpty())
				return "0";
			List<JSONObject> posts = new ArrayList<JSONObject>();
			for (String pair : to) {
				String[] ids = pair.split("-");
				JSONObject p = ids.length == 2 ? db.get("posts", Integer.parseInt(ids[0])) : null;
				if (p == null || p.optInt("postState") < 0 || !ids[1].equals(p.optString("postUserId")))
					return "0";
				posts.add(p);
			}
			for (JSONObject p : posts)
				db.insert("comments", new JSONObject().put("postId", p.getInt("id")).put("userId", req.userId())
						.put("content", req.param("proposeContent", "")).put("imgIds", new JSONArray()).put("commentData", "")
						.put("replyTime", Util.now()).put("replyToUser", 0).put("replyToComment", 0).put("propose", 1)
						.put("proposeTaskId", mine.getInt("id")).put("state", 0).put("ownerSeen", 0).put("replySeen", 0));
			return "1";
		});
		s.route("/mobileUser/getOtherUserMsg.action", req -> {
			JSONObject u = db.get("users", req.intParam("userId", 0));
			if (u == null)
				return StubServer.state(req.user == null ? -1 : 0);
			if (req.user == null)
				return StubServer.state(-1);
			int id = u.getInt("id"), posts = 0, follows = 0, fans = 0, isFriend = 0;
			for (JSONObject p : db.rows("posts"))
				if (p.optInt("postUserId") == id && p.optInt("postState") >= 0)
					posts++;
			for (JSONObject f : db.rows("friends")) {
				follows += f.optInt("userId") == id ? 1 : 0;
				fans += f.optInt("friendId") == id ? 1 : 0;
				isFriend |= f.optInt("userId") == req.userId() && f.optInt("friendId") == id ? 1 : 0;
			}
			JSONObject out = StubServer.state(1).put("postCount", posts).put("focusUserCount", follows).put("fansCount", fans)
					.put("tagCount", count(db, "userTags", id)).put("photoAlbumCount", count(db, "photoAlbums", id))
					.put("introduction", u.optString("introduction", "")).put("sex", u.optInt("sex", 1))
					.put("boldType", u.optInt("boldType", 0)).put("isFriend", isFriend);
			// unset details go as JSON null, which the screen shows as "--"
			for (String k : new String[] { "location", "birthday", "hobby", "email", "MSN", "QQ", "telephone", "mobilephone" })
				out.put(k, u.optString(k, "").isEmpty() ? JSONObject.NULL : u.optString(k));
			return out;
		});
	}

	/** Whether a task of the user listens to the task, and its owner allows it. */
	static boolean listens(StubServer.Db db, JSONObject t, int userId) {
		for (JSONObject r : db.rows("references")) {
			JSONObject a = db.get("tasks", r.optInt("boundTask"));
			if (r.optInt("referenceTask") == t.optInt("id") && a != null && a.optInt("userId") == userId
					&& r.optInt("state") == 1 && r.optInt("toState") == 1)
				return true;
		}
		return false;
	}

	/** The reference that binds my task (or track) to the target, or null. */
	static JSONObject find(StubServer.Db db, String kind, int bound, int target) {
		for (JSONObject r : db.rows("references"))
			if (r.optInt("bound" + kind) == bound && r.optInt("reference" + kind) == target)
				return r;
		return null;
	}

	/** My own tasks (or tracks) but the target, each with the reference that binds it to the target. */
	static JSONObject ownRows(StubServer.Db db, StubServer.Request req, String table, String kind, int target, String key)
			throws Exception {
		JSONObject maps = new JSONObject();
		for (JSONObject t : db.rows(table))
			if (t.optInt("userId") == req.userId() && t.getInt("id") != target) {
				JSONObject r = find(db, kind, t.getInt("id"), target);
				maps.put(key + "Map" + maps.length(), new JSONObject().put("id", t.getInt("id"))
						.put("topic", t.optString(kind.equals("Task") ? "topic" : "content"))
						.put("referenceId", r == null ? 0 : r.getInt("id")).put("state", r == null ? 0 : r.optInt("state"))
						.put("toState", r == null ? 1 : r.optInt("toState")));
			}
		return StubServer.state(1).put("size", maps.length()).put(key + "Maps", maps);
	}

	/** Stops the references named referenceId, then binds (or rebinds) each of my tasks or tracks named. */
	static String bind(StubServer.Db db, StubServer.Request req, String table, String kind, int target, String boundParam)
			throws Exception {
		JSONObject b = db.get(table, target);
		int me = req.userId();
		if (req.user == null || b == null || req.intParam("userA", 0) != me || b.optInt("userId") == me)
			return "0";
		for (String id : values(req, "referenceId")) {
			JSONObject r = db.get("references", Integer.parseInt(id));
			if (r == null || r.optInt("userA") != me || r.optInt("reference" + kind) != target)
				return "0";
			r.put("state", 0);
		}
		for (String id : values(req, boundParam)) {
			JSONObject a = db.get(table, Integer.parseInt(id)), r = find(db, kind, Integer.parseInt(id), target);
			if (a == null || a.optInt("userId") != me || r == null && !TaskRoutes.visible(db, b, me))
				return "0";
			if (r == null)
				r = db.insert("references", new JSONObject().put("userA", me).put("bound" + kind, a.getInt("id"))
						.put("reference" + kind, target).put("toState", 1).put("createTime", Util.now()));
			r.put("state", 1);
		}
		return "1";
	}

	/** Sets the reference's state (the listener's side) or toState (the listened task's owner's side). */
	static String set(StubServer.Db db, StubServer.Request req, String field, int value, boolean ownerSide) throws Exception {
		JSONObject r = db.get("references", req.intParam("referenceId", 0));
		if (req.user == null || r == null)
			return "0";
		JSONObject b = db.get("tasks", r.optInt("referenceTask"));
		if (b == null)
			b = db.get("tracks", r.optInt("referenceTrack"));
		if (ownerSide ? b == null || b.optInt("userId") != req.userId() : r.optInt("userA") != req.userId())
			return "0";
		r.put(field, value);
		return "1";
	}

	/** The task's own post (not a record's), or null when it is not published. */
	static JSONObject post(StubServer.Db db, int taskId) {
		for (JSONObject p : db.rows("posts"))
			if (p.optInt("taskId") == taskId && p.optInt("recordId") == 0 && p.optInt("trackItemId") == 0
					&& p.optInt("postState") >= 0)
				return p;
		return null;
	}

	static int count(StubServer.Db db, String table, int userId) {
		int n = 0;
		for (JSONObject r : db.rows(table))
			if (r.optInt("userId") == userId)
				n++;
		return n;
	}

	/** Every value of a parameter that the URL repeats. */
	static List<String> values(StubServer.Request req, String name) {
		List<String> out = new ArrayList<String>();
		for (String pair : (req.query == null ? "" : req.query).split("&"))
			if (pair.startsWith(name + "="))
				out.add(pair.substring(name.length() + 1));
		return out;
	}
}
