// Backend stand-in: task and track records, time power, lighten data and ways (see StubServer).
package com.torvilio.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordRoutes {

	public static void register(final StubServer s) {
		final StubServer.Db db = s.db;
		// The processes (tracks) of one type that the user may see, a page at a time.
		s.route("/mobileFile/findMProcesses.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			List<JSONObject> shows = new ArrayList<JSONObject>();
			for (JSONObject t : db.rows("tracks"))
				if (t.optInt("trackType") == req.intParam("trackType", 1)
						&& (t.optInt("visibleRight") == -1 || t.optInt("userId") == req.userId()))
					shows.add(processShow(db, t));
			int offset = Math.min(req.intParam("offset", 0), shows.size());
			shows = shows.subList(offset, Math.min(shows.size(), offset + req.intParam("maxsize", 15)));
			return StubServer.state(1).put(req.intParam("findMode", 0) == 0 ? "timePowerShows" : "normalTrackShows",
					StubServer.array(shows));
		});
		// Records and runs of a task (and its sub-tasks) or of a track, newest first; a period and paging are optional.
		s.route("/mobileTask/findMProcessDataInTimePeriod.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject track = db.get("tracks", req.intParam("trackId", 0));
			JSONObject task = db.get("tasks", track != null ? track.optInt("taskId") : req.intParam("taskId", 0));
			if (track == null && task != null)
				track = db.get("tracks", task.optInt("trackItemId"));
			if (task == null || (track != null ? TrackRoutes.isVisible(db, track, req.userId()) == 2
					: task.optInt("userId") != req.userId() && task.optInt("visibleRight") == 0))
				return StubServer.state(0);
			Set<Integer> taskIds = new HashSet<Integer>();
			taskIds.add(task.getInt("id"));
			for (JSONObject k : db.rows("tasks"))
				if (k.optInt("fatherTaskId") == task.getInt("id"))
					taskIds.add(k.getInt("id"));
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject r : db.rows("records"))
				if (taskIds.contains(r.optInt("taskId")) || track != null && r.optInt("trackItemId") == track.getInt("id"))
					items.add(item(db, r, task));
			for (int id : taskIds) {
				int n = 0;
				for (JSONObject run : db.rows("runs"))
					if (run.optInt("taskId") == id)
						items.add(runItem(db, run, ++n));
			}
			items.sort((a, b) -> b.optString("beginTimeOfCover").compareTo(a.optString("beginTimeOfCover")) != 0
					? b.optString("beginTimeOfCover").compareTo(a.optString("beginTimeOfCover"))
					: b.optInt("dataId") - a.optInt("dataId"));
			String begin = task.optString("startTime"), end = task.optString("endTime"), now = Util.now();
			for (JSONObject i : items)
				if (i.optString("beginTimeOfCover").compareTo(begin) < 0)
					begin = i.optString("beginTimeOfCover");
			if (end.compareTo(now) < 0)
				end = now;
			String from = req.param("beginTimeOfRPd"), to = req.param("endTimeOfRPd");
			List<JSONObject> picked = new ArrayList<JSONObject>();
			for (JSONObject i : items)
				if ((from == null || i.optString("beginTimeOfCover").compareTo(from) >= 0)
						&& (to == null || i.optString("beginTimeOfCover").compareTo(to) < 0))
					picked.add(i);
			int wayId = 0;
			for (JSONObject w : db.rows("ways"))
				if (w.optInt("taskId") == task.getInt("id"))
					wayId = w.getInt("id");
			return StubServer.state(1).put("taskId", task.getInt("id")).put("userId", task.optInt("userId"))
					.put("visibleRight", task.optInt("visibleRight")).put("cycleScope", task.optInt("cycleScope", -1))
					.put("cycleEnd", task.optString("cycleEnd", "")).put("wayId", wayId).put("processPeriodBeginTime", begin)
					.put("processPeriodEndTime", end).put("processDataList", StubServer.array(TrackRoutes.page(picked, req)));
		});
		s.route("/mobileTask/addRecord.action", req -> {
			JSONObject task = db.get("tasks", req.intParam("taskId", 0));
			if (req.user == null || task == null)
				return StubServer.state(-1);
			String history = req.param("newHistoryRTimeStr", "").trim();
			StringBuilder data = new StringBuilder();
			for (StubServer.Upload u : req.files)
				data.append(data.length() == 0 ? "5:" : ",").append(db.addImage(u.data));
			int trackId = task.optInt("trackItemId");
			JSONObject r = db.insert("records", new JSONObject().put("userId", req.userId()).put("taskId", trackId > 0 ? 0 : task.getInt("id"))
					.put("trackItemId", trackId).put("recordContent", req.param("recordContent", ""))
					.put("recordData", data.length() == 0 ? "" : data + ";").put("subType", history.isEmpty() ? 0 : 9)
					.put("beginTimeOfCover", history.isEmpty() ? Util.now() : history).put("createTime", Util.now())
					.put("longitude", req.param("longitude", "")).put("latitude", req.param("latitude", ""))
					.put("addrStr", req.param("addrStr", "")));
			return StubServer.state(1).put("processDataDto", item(db, r, task));
		});
		s.route("/userTask/delTaskRecord.action", req -> {
			JSONObject r = db.get("records", req.intParam("recordId", 0));
			if (req.user == null || r == null || !mayChange(db, r, req.userId()))
				return "0";
			String data = r.optString("recordData");
			if (data.startsWith("5:"))
				for (String id : data.substring(2).replace(";", "").split(","))
					db.images.remove(Integer.valueOf(id));
			db.table("records").remove(r.getInt("id"));
			return "1";
		});
		s.route("/social/getProcessDataSocialInfo.action", req -> {
			int recordId = req.intParam("recordId", 0), postId = 0, comments = 0, wayId = 0;
			if (req.user == null)
				return StubServer.state(-1);
			for (JSONObject p : db.rows("posts"))
				if (p.optInt("recordId") == recordId)
					postId = p.getInt("id");
			for (JSONObject c : db.rows("comments"))
				if (postId > 0 && c.optInt("postId") == postId)
					comments++;
			for (JSONObject w : db.rows("ways"))
				if (w.optInt("recordId") == recordId)
					wayId = w.getInt("id");
			return new JSONArray().put(postId).put(comments).put(wayId);
		});
		s.route("/mobileTask/transMRecordToWay.action", req -> {
			JSONObject r = db.get("records", req.intParam("recordId", 0));
			if (req.user == null || r == null || !mayChange(db, r, req.userId()))
				return StubServer.state(0);
			for (JSONObject w : db.rows("ways"))
				if (w.optInt("recordId") == r.getInt("id"))
					return StubServer.state(w.getInt("id"));
			return StubServer.state(db.insert("ways", new JSONObject().put("userId", req.userId())
					.put("taskId", taskOf(db, r).optInt("id")).put("recordId", r.getInt("id"))
					.put("content", r.optString("recordContent")).put("recordData", r.optString("recordData"))
					.put("createTime", Util.now())).getInt("id"));
		});
		// Share text for a track (dataType 2), a task (dataType 6) or a post.
		s.route("/social/makeContentForOutsideShare.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			if (req.param("postId") != null) {
				// A post (SocialPostShow): [a title, the text to share].
				JSONObject p = db.get("posts", req.intParam("postId", 0));
				if (p == null)
					return null;
				JSONObject m = SocialRoutes.postMap(db, p, req.userId());
				return new JSONArray().put(m.getString("postUserName") + " " + m.getString("postTime"))
						.put(m.getString("postUserName") + "：" + m.getString("postContent"));
			}
			int type = req.intParam("dataType", 0), id = req.intParam("dataId", 0);
			JSONObject row = db.get(type == 2 ? "tracks" : "tasks", id);
			if (row == null)
				return new JSONArray().put(0).put("");
			String text = row.optString("content", row.optString("topic"));
			return new JSONArray().put(1).put(text + " " + s.baseUrl() + "/share?dataType=" + type + "&dataId=" + id);
		});
	}

	/** The task a record belongs to: its own, or its track's auxiliary task. */
	static JSONObject taskOf(StubServer.Db db, JSONObject r) {
		JSONObject task = db.get("tasks", r.optInt("taskId"));
		JSONObject track = db.get("tracks", r.optInt("trackItemId"));
		return task != null ? task : track != null && db.get("tasks", track.optInt("taskId")) != null
				? db.get("tasks", track.optInt("taskId")) : new JSONObject();
	}

	/** The author, or the owner of the task or track, may change a record. */
	static boolean mayChange(StubServer.Db db, JSONObject r, int userId) {
		return r.optInt("userId") == userId || taskOf(db, r).optInt("userId") == userId;
	}

	static JSONObject item(StubServer.Db db, JSONObject r, JSONObject screenTask) throws Exception {
		JSONObject task = taskOf(db, r);
		return new JSONObject().put("dataId", r.getInt("id")).put("dataType", "record").put("subType", r.optInt("subType"))
				.put("exeOrCyc", "e").put("numOfSubCoverPeriod", 0).put("taskId", task.optInt("id", screenTask.getInt("id")))
				.put("taskTopic", task.optString("topic")).put("beginTimeOfCover", r.optString("beginTimeOfCover"))
				.put("relaBeginTimeOfCover", r.optString("beginTimeOfCover")).put("endTimeOfCover", "")
				.put("content", r.optString("recordContent")).put("recordData", r.optString("recordData"))
				.put("userId", r.optInt("userId")).put("findComment", false);
	}

	static JSONObject runItem(StubServer.Db db, JSONObject run, int n) throws Exception {
		JSONObject task = db.get("tasks", run.optInt("taskId"));
		return new JSONObject().put("dataId", run.getInt("id")).put("dataType", "task").put("subType", 0).put("exeOrCyc", "e")
				.put("numOfSubCoverPeriod", n).put("taskId", run.optInt("taskId")).put("taskTopic", task == null ? "" : task.optString("topic"))
				.put("beginTimeOfCover", run.optString("startTime")).put("relaBeginTimeOfCover", run.optString("startTime"))
				.put("endTimeOfCover", run.optString("stopTime", "")).put("content", "").put("recordData", "")
				.put("userId", run.optInt("userId")).put("findComment", false);
	}

	/** A track as a process: its latest image or text as the cover, its days so far, who takes part. */
	static JSONObject processShow(StubServer.Db db, JSONObject t) throws Exception {
		String cover = "", coverContent = t.optString("content");
		Set<Integer> users = new HashSet<Integer>();
		users.add(t.optInt("userId"));
		for (JSONObject r : db.rows("records"))
			if (r.optInt("trackItemId") == t.getInt("id")) {
				users.add(r.optInt("userId"));
				coverContent = r.optString("recordContent");
				for (String part : r.optString("recordData").split(";"))
					if (part.startsWith("5:") && part.length() > 2)
						cover = "img/get/" + part.substring(2).split(",")[0];
			}
		Date start = Util.parse(t.optString("startTime")), end = Util.parse(t.optString("endTime")), now = new Date();
		boolean ended = end != null && end.before(now);
		long days = start == null ? 0 : ((ended ? end : now).getTime() - start.getTime()) / (24L * 3600 * 1000);
		JSONObject owner = db.get("users", t.optInt("userId"));
		return new JSONObject().put("trackId", t.getInt("id")).put("trackType", t.optInt("trackType"))
				.put("topic", t.optString("content")).put("coverImage", cover).put("coverContent", coverContent)
				.put("sustainedTime", days).put("endTime", ended ? t.optString("endTime") : JSONObject.NULL)
				.put("countOfReferUser", users.size()).put("referedUserId", t.optInt("userId"))
				.put("referedUserName", owner == null ? "" : owner.optString("nickName"))
				.put("referedUserType", owner == null ? 0 : owner.optInt("boldType"));
	}
}
