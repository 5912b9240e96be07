// Backend stand-in: tracks (focus items) (see StubServer).
package com.torvilio.server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackRoutes {

	static final String[] TYPE_NAMES = { "我的坚持", "时间的故事", "忆童年", "父母时代", "焦点", "跟我来", "视角", "焦点", "价值焦点" };

	public static void register(final StubServer s) {
		final StubServer.Db db = s.db;
		s.route("/file/addMTrackItemContent.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			String content = req.param("trackItemContents", "").trim();
			if (content.isEmpty())
				return StubServer.state(0);
			String start = req.param("startTime", "").trim(), end = req.param("endTime", "").trim();
			if (start.isEmpty())
				start = Util.now();
			int cycleType = 0, cycleDay = 0;
			if (end.isEmpty()) {
				// The client's stated default: from the start, lasting three days, repeating weekly without end.
				Calendar c = Calendar.getInstance();
				c.setTime(Util.parse(start));
				cycleType = 2;
				cycleDay = c.get(Calendar.DAY_OF_WEEK);
				c.add(Calendar.DAY_OF_MONTH, 3);
				end = Util.format(c.getTime());
			}
			int visibleRight = req.intParam("visibleRight", 0);
			JSONObject track = db.insert("tracks", new JSONObject().put("userId", req.userId()).put("content", content)
					.put("startTime", start).put("endTime", end).put("visibleRight", visibleRight)
					.put("isJoinedToAggrAndRank", req.intParam("isJoinedToAggrAndRank", 0))
					.put("fatherTrackItemId", req.intParam("fatherTrackItemId", 0))
					.put("trackType", req.intParam("trackType", 0)).put("createTime", Util.now()).put("trackItemState", 0));
			// The track's auxiliary task: its time plan, runs and records.
			JSONObject task = db.insert("tasks", new JSONObject().put("userId", req.userId()).put("topic", content)
					.put("content", content).put("startTime", start).put("endTime", end).put("fatherTaskId", 0)
					.put("copyFromTaskId", 0).put("visibleRight", visibleRight).put("createTime", Util.now())
					.put("trackItemId", track.getInt("id")).put("cycleType", cycleType).put("cyclePeriod", 1)
					.put("cycleDay", cycleDay).put("cycleScope", -1));
			track.put("taskId", task.getInt("id"));
			share(db, track);
			return StubServer.state(1);
		});
		s.route("/mobileFile/userToday.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			List<JSONObject> today = new ArrayList<JSONObject>(), other = new ArrayList<JSONObject>();
			Date now = new Date();
			for (JSONObject t : ownTracks(db, req.userId())) {
				Date[] occ = todayOccurrence(db.get("tasks", t.optInt("taskId")), now);
				JSONObject item = listItem(db, t, now);
				if (occ != null)
					item.put("auxTaskTodayBTime", Util.format(occ[0])).put("auxTaskTodayETime", Util.format(occ[1]));
				(occ != null ? today : other).add(item);
			}
			if (today.isEmpty() && other.isEmpty())
				return new JSONArray().put("empty").put(0).put(0).put(new JSONArray());
			JSONArray all = StubServer.array(today);
			for (JSONObject o : other)
				all.put(o);
			return new JSONArray().put("success").put(today.size()).put(other.size()).put(all);
		});
		s.route("/mobileFile/findUserTrackItems.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			List<JSONObject> tracks = ownTracks(db, req.userId());
			java.util.Collections.reverse(tracks);
			JSONArray list = new JSONArray();
			for (JSONObject t : page(tracks, req))
				list.put(listItem(db, t, new Date()));
			return StubServer.state(1).put("size", list.length()).put("trackitemDataList", list);
		});
		s.route("/mobileFile/searchMTrackItems.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			String q = req.param("searchContent", "").trim().toLowerCase(Locale.ROOT);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject t : db.rows("tracks"))
				if (t.optInt("trackItemState") != 2 && isVisible(db, t, req.userId()) != 2
						&& t.optString("content").toLowerCase(Locale.ROOT).contains(q))
					found.add(t);
			JSONArray list = new JSONArray();
			for (JSONObject t : page(found, req)) {
				JSONObject post = post(db, t);
				int postId = post == null ? 0 : post.getInt("id"), comments = 0;
				for (JSONObject c : db.rows("comments"))
					if (postId > 0 && c.optInt("postId") == postId)
						comments++;
				list.put(new JSONObject().put("id", t.getInt("id")).put("content", t.optString("content"))
						.put("creatTime", t.optString("createTime")).put("commentNum", comments)
						.put("recordNum", records(db, t).size()).put("trackTypeCont", typeName(t.optInt("trackType")))
						.put("socialPostId", postId).put("userId", t.optInt("userId")).put("trackType", t.optInt("trackType")));
			}
			return StubServer.state(1).put("size", list.length()).put("trackItemMaps", list);
		});
		s.route("/mobileFile/findSimilarTracksOfATrack.action", req -> {
			JSONObject src = db.get("tracks", req.intParam("trackItemId", 0));
			JSONArray list = new JSONArray();
			if (req.user != null && src != null) {
				Set<String> words = words(src.optString("content"));
				for (JSONObject t : db.rows("tracks")) {
					Set<String> common = words(t.optString("content"));
					common.retainAll(words);
					if (t == src || common.isEmpty() || t.optInt("trackItemState") == 2 || isVisible(db, t, req.userId()) == 2)
						continue;
					list.put(new JSONObject().put("trackType", t.optInt("trackType")).put("trackShow", trackShow(db, t)));
				}
			}
			return new JSONObject().put("size", list.length()).put("trackShowList", list);
		});
		s.route("/mobileFile/showUserTrack.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject t = db.get("tracks", req.intParam("trackItemId", 0));
			int v = t == null ? 2 : isVisible(db, t, req.userId());
			return v == 2 ? StubServer.state(2).put("isVisible", 2) : info(db, t, req.userId(), v).put("state", 0);
		});
		s.route("/mobileFile/showTrackReference.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject t = db.get("tracks", req.intParam("trackItemId", 0));
			if (t == null)
				return StubServer.state(-2);
			int v = isVisible(db, t, req.userId());
			return v == 2 ? StubServer.state(1).put("isVisible", 2) : info(db, t, req.userId(), v).put("state", 1);
		});
		s.route("/mobileFile/showUpUserTrack.action", req -> {
			JSONObject t = db.get("tracks", req.intParam("trackItemId", 0));
			if (req.user == null || t == null || t.optInt("userId") != req.userId())
				return StubServer.state(-1);
			return StubServer.state(1).put("content", t.optString("content")).put("timeBegin", t.optString("startTime"))
					.put("timeEnd", t.optString("endTime")).put("visibleRight", t.optInt("visibleRight"))
					.put("trackType", typeName(t.optInt("trackType"))).put("trackItemState", t.optInt("trackItemState"))
					.put("rank", t.optInt("isJoinedToAggrAndRank"));
		});
		s.route("/file/upMTrackItem.action", req -> {
			JSONObject t = db.get("tracks", req.intParam("trackItemId", 0));
			String content = req.param("inputItemContent", "").trim();
			if (req.user == null || t == null || t.optInt("userId") != req.userId() || content.isEmpty())
				return StubServer.state(0);
			String start = req.param("taskStartTime", t.optString("startTime")).trim();
			String end = req.param("taskEndTime", "").trim();
			t.put("content", content).put("trackItemState", req.intParam("trackItemState", 0))
					.put("isJoinedToAggrAndRank", req.intParam("isJoinedToAggrAndRank", 0))
					.put("visibleRight", req.intParam("visibleRight", t.optInt("visibleRight"))).put("startTime", start);
			if (!end.isEmpty())
				t.put("endTime", end);
			JSONObject task = db.get("tasks", t.optInt("taskId"));
			if (task != null)
				task.put("topic", content).put("content", content).put("startTime", start).put("endTime", t.optString("endTime"))
						.put("visibleRight", t.optInt("visibleRight"));
			share(db, t);
			return StubServer.state(1);
		});
		s.route("/file/addReferenceForLightMyLife.action", req -> {
			JSONObject t = db.get("tracks", req.intParam("trackId", 0));
			if (req.user == null || t == null)
				return "0";
			for (JSONObject l : db.rows("lights"))
				if (l.optInt("userId") == req.userId() && l.optInt("trackItemId") == t.getInt("id")) {
					l.put("createTime", Util.now());
					return "2";
				}
			db.insert("lights", new JSONObject().put("userId", req.userId()).put("trackItemId", t.getInt("id"))
					.put("createTime", Util.now()));
			return "1";
		});
		s.route("/file/requestTrackCopy.action", req -> {
			JSONObject t = db.get("tracks", req.intParam("trackItemId", 0));
			String content = req.param("requestContent", "").trim();
			if (req.user == null || t == null || content.isEmpty() || isVisible(db, t, req.userId()) == 2)
				return "0";
			db.insert("trackCopyRequests", new JSONObject().put("userId", req.userId()).put("trackItemId", t.getInt("id"))
					.put("responseUserId", t.optInt("userId")).put("requestContent", content).put("createTime", Util.now()));
			return "1";
		});
	}

	/** A track that others may see is on the social board: it gets its post (SocialRoutes) once. */
	static void share(StubServer.Db db, JSONObject t) throws Exception {
		if (t.optInt("visibleRight") != 0 && post(db, t) == null)
			SocialRoutes.addPost(db, t.optInt("userId"), "", 0, t.getInt("id"), 0);
	}

	/** The track's own post (not a record's), or null. */
	static JSONObject post(StubServer.Db db, JSONObject t) {
		for (JSONObject p : db.rows("posts"))
			if (p.optInt("trackItemId") == t.optInt("id") && p.optInt("recordId") == 0 && p.optInt("postState") >= 0)
				return p;
		return null;
	}

	static String typeName(int type) {
		return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "焦点";
	}

	/** -1 the viewer owns the track, 0 visible with the owner named, 1 visible anonymously, 2 refused. */
	static int isVisible(StubServer.Db db, JSONObject track, int viewer) {
		int owner = track.optInt("userId"), right = track.optInt("visibleRight");
		if (owner == viewer)
			return -1;
		if (right == -1)
			return related(db, owner, viewer) ? 0 : 1;
		if (right > 0)
			for (JSONObject m : db.rows("groupMembers"))
				if (m.optInt("groupId") == right && m.optInt("friendId") == viewer)
					return 0;
		return 2;
	}

	static boolean related(StubServer.Db db, int a, int b) {
		for (JSONObject f : db.rows("friends"))
			if (f.optInt("userId") == a && f.optInt("friendId") == b || f.optInt("userId") == b && f.optInt("friendId") == a)
				return true;
		return false;
	}

	static List<JSONObject> ownTracks(StubServer.Db db, int userId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject t : db.rows("tracks"))
			if (t.optInt("userId") == userId && t.optInt("trackItemState") != 2)
				out.add(t);
		return out;
	}

	static List<JSONObject> page(List<JSONObject> rows, StubServer.Request req) {
		int from = Math.min(rows.size(), Math.max(0, req.intParam("offset", 0)));
		int max = req.intParam("maxsize", 0);
		return rows.subList(from, max > 0 ? Math.min(rows.size(), from + max) : rows.size());
	}

	/** The track's records, newest last. */
	static List<JSONObject> records(StubServer.Db db, JSONObject track) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject r : db.rows("records"))
			if (r.optInt("trackItemId") == track.optInt("id") || r.optInt("taskId") > 0 && r.optInt("taskId") == track.optInt("taskId"))
				out.add(r);
		return out;
	}

	/** Milliseconds of the task's runs; a run still going counts up to now. */
	static long runTime(StubServer.Db db, int taskId) {
		long sum = 0;
		for (JSONObject r : db.rows("runs"))
			if (r.optInt("taskId") == taskId) {
				Date b = Util.parse(r.optString("startTime")), e = Util.parse(r.optString("stopTime"));
				if (b != null)
					sum += (e == null ? System.currentTimeMillis() : e.getTime()) - b.getTime();
			}
		return sum;
	}

	/** The task's occurrence that covers part of today, or null; weekly cycles repeat every cyclePeriod weeks. */
	static Date[] todayOccurrence(JSONObject task, Date now) {
		if (task == null)
			return null;
		Date b = Util.parse(task.optString("startTime")), e = Util.parse(task.optString("endTime"));
		if (b == null || e == null)
			return null;
		Calendar day = Calendar.getInstance();
		day.setTime(now);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long dayStart = day.getTimeInMillis(), dayEnd = dayStart + 24L * 3600 * 1000, len = e.getTime() - b.getTime();
		long step = task.optInt("cycleType") == 2 ? Math.max(1, task.optInt("cyclePeriod", 1)) * 7L * 24 * 3600 * 1000 : 0;
		long occ = b.getTime();
		if (step > 0 && dayStart > occ + len)
			occ += (dayStart - occ - len) / step * step;
		for (; occ < dayEnd; occ += step) {
			if (occ + len > dayStart)
				return new Date[] { new Date(occ), new Date(occ + len) };
			if (step == 0)
				break;
		}
		return null;
	}

	/** A row of the track lists (userToday, findUserTrackItems). */
	static JSONObject listItem(StubServer.Db db, JSONObject t, Date now) throws Exception {
		List<JSONObject> recs = records(db, t);
		JSONObject last = recs.isEmpty() ? null : recs.get(recs.size() - 1);
		Date start = Util.parse(t.optString("startTime"));
		long run = runTime(db, t.optInt("taskId"));
		JSONObject tp = db.get("tracks", t.optInt("timePowerId")), compare = null;
		if (tp != null) {
			List<JSONObject> tpRecs = records(db, tp);
			compare = new JSONObject().put("tpTaskTimeTip", "<b>" + tp.optString("content") + "</b>")
					.put("tpTaskTimeTipExtraData", tpRecs.isEmpty() ? "" : tpRecs.get(tpRecs.size() - 1).optString("recordData"));
		}
		return new JSONObject().put("trackItemId", t.getInt("id")).put("trackItemType", t.optInt("trackType"))
				.put("auxTaskId", t.optInt("taskId")).put("trackItemContent", t.optString("content"))
				.put("auxTaskTodayBTime", t.optString("startTime")).put("auxTaskTodayETime", t.optString("endTime"))
				.put("sustainedTime", start == null ? 0 : now.getTime() - start.getTime()).put("totalExecutePeriodTime", run)
				.put("accumOfPayoutFromPerson", run / 3600000.0).put("tpTrackItemId", tp == null ? 0 : tp.getInt("id"))
				.put("timeCompareWithTimePowerDto", compare == null ? JSONObject.NULL : compare)
				.put("lastRecordDto", last == null ? JSONObject.NULL
						: new JSONObject().put("content", last.optString("recordContent")).put("recordData", last.optString("recordData"))
								.put("beginTimeOfCover", last.optString("beginTimeOfCover")))
				.put("recordData", last == null ? "" : last.optString("recordData"));
	}

	/** The track panel (showUserTrack, showTrackReference) as the viewer may see it. */
	static JSONObject info(StubServer.Db db, JSONObject t, int viewer, int visible) throws Exception {
		JSONObject owner = db.get("users", t.optInt("userId")), task = db.get("tasks", t.optInt("taskId"));
		int right = t.optInt("visibleRight"), likes = TaskRoutes.likes(db, t.optInt("taskId")), subTasks = 0;
		boolean liked = TaskRoutes.liked(db, t.optInt("taskId"), viewer);
		String rightCont = right == 0 ? "自身可见" : right == -1 ? "所有人可见" : "";
		JSONObject group = right > 0 ? db.get("friendGroups", right) : null;
		if (group != null)
			rightCont = group.optString("groupName");
		for (JSONObject k : db.rows("tasks"))
			if (task != null && k.optInt("fatherTaskId") == task.getInt("id"))
				subTasks++;
		Date start = Util.parse(t.optString("startTime"));
		long days = start == null ? 0 : Math.max(0, (System.currentTimeMillis() - start.getTime()) / (24L * 3600 * 1000));
		double hours = Math.round(runTime(db, t.optInt("taskId")) / 360000.0) / 10.0;
		String name = owner == null ? "" : owner.optString("nickName");
		return new JSONObject().put("userId", t.optInt("userId")).put("taskId", t.optInt("taskId"))
				.put("trackTypeCont", typeName(t.optInt("trackType"))).put("trackType", t.optInt("trackType"))
				.put("content", t.optString("content")).put("isCopyFromTrack", 0).put("copyFromNickName", "")
				.put("copyFromUserName", "").put("copyFromUserId", 0).put("copyFromTrackId", 0)
				.put("copyFromTrackContent", "").put("copyFromTrackType", 0).put("isVisible", visible)
				.put("userName", visible == 1 ? "" : name).put("visibleRightCont", rightCont)
				.put("timeBegin", t.optString("startTime")).put("timeEnd", t.optString("endTime"))
				.put("trackItemState", t.optInt("trackItemState")).put("recommendCount", likes)
				.put("passedTimePeriodOfTrack", days).put("staAccuInProc", hours).put("totalExecutePeriodTime", hours)
				.put("subTaskCount", subTasks).put("recordCount", records(db, t).size()).put("isRecommend", liked ? 0 : 1);
	}

	/** A card of the similar tracks grid. */
	static JSONObject trackShow(StubServer.Db db, JSONObject t) throws Exception {
		JSONObject owner = db.get("users", t.optInt("userId"));
		String cover = "", coverContent = t.optString("content");
		for (JSONObject r : records(db, t)) {
			String data = r.optString("recordData");
			if (data.startsWith("5:") && data.length() > 2)
				cover = "img/get/" + data.substring(2).split("[,;]")[0];
			coverContent = r.optString("recordContent");
		}
		Date start = Util.parse(t.optString("startTime")), end = endless(db, t) ? null : Util.parse(t.optString("endTime"));
		int lights = 0;
		for (JSONObject l : db.rows("lights"))
			if (l.optInt("trackItemId") == t.getInt("id"))
				lights++;
		boolean ended = t.optInt("trackItemState") == 1 || end != null && end.before(new Date());
		return new JSONObject().put("trackId", t.getInt("id")).put("topic", t.optString("content")).put("coverImage", cover)
				.put("coverContent", coverContent)
				.put("sustainedTime", start == null ? 0 : Math.max(0, (System.currentTimeMillis() - start.getTime()) / (24L * 3600 * 1000)))
				.put("endTime", ended ? t.optString("endTime") : JSONObject.NULL).put("countOfReferUser", lights)
				.put("referedUserName", owner == null ? "" : owner.optString("nickName"))
				.put("referedUserType", owner == null ? 0 : owner.optInt("boldType")).put("referedUserId", t.optInt("userId"))
				.put("trackType", t.optInt("trackType"));
	}

	/** Whether the track's auxiliary task repeats without end (a track added without an end): still on its way. */
	static boolean endless(StubServer.Db db, JSONObject t) {
		JSONObject task = db.get("tasks", t.optInt("taskId"));
		return task != null && task.optInt("cycleType") != 0 && task.optInt("cycleScope", -1) == -1;
	}

	/** Lower-case words, and each pair of neighbouring CJK characters. */
	static Set<String> words(String text) {
		Set<String> out = new HashSet<String>();
		for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (w.isEmpty())
				continue;
			if (Character.UnicodeScript.of(w.codePointAt(0)) != Character.UnicodeScript.HAN)
				out.add(w);
			else
				for (int i = 0; i + 1 < w.length(); i++)
					out.add(w.substring(i, i + 2));
		}
		return out;
	}
}
