// Backend stand-in: task and track records, time power, lighten data and ways (see StubServer).
package com.torvilio.server;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordRoutes {

	public static void register(final StubServer s) {
		final StubServer.Db db = s.db;
		// A process's items newest first: the records, and for a task its occurrences ("c": those begun
		// and the next one) and runs ("e") with those of its sub-tasks, these for its owner asking with
		// isProcOwner=1 only. Optional window [beginTimeOfRPd, endTimeOfRPd) and page offset/maxsize (0 = all).
		// A track (trackId, or its auxiliary task's taskId) has its own records.
		s.route("/mobileTask/findMProcessDataInTimePeriod.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject aux = db.get("tasks", req.intParam("taskId", 0));
			int trackId = req.intParam("trackId", aux == null ? 0 : aux.optInt("trackItemId"));
			JSONObject owner = trackId > 0 ? db.get("tracks", trackId) : aux;
			if (owner == null)
				return StubServer.state(0);
			List<JSONObject> items = new ArrayList<JSONObject>();
			if (trackId > 0 ? TrackRoutes.isVisible(db, owner, req.userId()) != 2 : canSee(db, owner, req.userId()))
				items = trackId > 0 ? trackItems(db, owner) : taskItems(db, owner);
			Date[] period = period(owner, items);
			Date from = Util.parse(req.param("beginTimeOfRPd", "")), to = Util.parse(req.param("endTimeOfRPd", ""));
			List<JSONObject> window = new ArrayList<JSONObject>();
			boolean own = owner.optInt("userId") == req.userId() && req.intParam("isProcOwner", 0) == 1;
			for (JSONObject i : items) {
				Date b = Util.parse(i.getString("beginTimeOfCover"));
				if ((own || !"task".equals(i.optString("dataType"))) && (from == null || !b.before(from)) && (to == null || b.before(to)))
					window.add(i);
			}
			int offset = Math.min(Math.max(req.intParam("offset", 0), 0), window.size()), max = req.intParam("maxsize", 0);
			List<JSONObject> page = window.subList(offset, max > 0 ? Math.min(offset + max, window.size()) : window.size());
			JSONObject out = StubServer.state(1).put("size", page.size()).put("processDataList", StubServer.array(page))
					.put("processPeriodBeginTime", Util.format(period[0])).put("processPeriodEndTime", Util.format(period[1]))
					.put("visibleRight", owner.optInt("visibleRight")).put("cycleScope", owner.optInt("cycleScope", -1))
					.put("wayId", owner.optInt("isWay") == 1 && trackId == 0 ? owner.getInt("id") : 0)
					.put("taskId", trackId > 0 ? owner.optInt("taskId") : owner.getInt("id")).put("userId", owner.optInt("userId"));
			if (!owner.optString("cycleEnd").isEmpty())
				out.put("cycleEnd", owner.optString("cycleEnd"));
			return out;
		});
		// A record of one's own task, or of a track (trackItemId/trackId, or the track's auxiliary task:
		// tracks.taskId <-> tasks.trackItemId): instant (now, subType 0) or history (newHistoryRTimeStr, subType 9), with the
		// uploaded photos; upToPost=1 also posts it when the task is not private.
		s.route("/mobileTask/addRecord.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			int taskId = req.intParam("taskId", 0), trackId = req.intParam("trackItemId", req.intParam("trackId", 0));
			JSONObject aux = db.get("tasks", taskId);
			if (trackId == 0 && aux != null && db.get("tracks", aux.optInt("trackItemId")) != null)
				trackId = aux.optInt("trackItemId");
			JSONObject owner = trackId > 0 ? db.get("tracks", trackId) : db.get("tasks", taskId);
			String content = req.param("recordContent", ""), history = req.param("newHistoryRTimeStr", "").trim();
			if (owner == null || owner.optInt("userId") != req.userId() || content.trim().isEmpty()
					|| !history.isEmpty() && Util.parse(history) == null)
				return StubServer.state(0);
			JSONObject r = new JSONObject().put("userId", req.userId()).put("taskId", trackId > 0 ? 0 : taskId)
					.put("trackItemId", trackId).put("createTime", Util.now());
			fill(db, r, req, content, history, new ArrayList<Integer>());
			db.insert("records", r);
			post(db, r, owner, req);
			return StubServer.state(1).put("processDataDto", item(db, r));
		});
		// Edits one's own record: text, time, the old images named by imgIds (the others are dropped) and
		// the new uploads.
		s.route("/mobileTask/upRecord.action", req -> {
			JSONObject r = db.get("records", req.intParam("recordId", 0));
			String content = req.param("recordContent", ""), history = req.param("newHistoryRTimeStr", "").trim();
			if (req.user == null)
				return StubServer.state(-1);
			if (r == null || r.optInt("userId") != req.userId() || content.trim().isEmpty()
					|| !history.isEmpty() && Util.parse(history) == null)
				return StubServer.state(0);
			List<Integer> keep = new ArrayList<Integer>(), old = imageIds(r);
			for (String pair : (req.query == null ? "" : req.query).split("&"))
				if (pair.startsWith("imgIds=") && old.contains(Integer.valueOf(URLDecoder.decode(pair.substring(7), "UTF-8").trim())))
					keep.add(Integer.valueOf(URLDecoder.decode(pair.substring(7), "UTF-8").trim()));
			for (Integer id : old)
				if (!keep.contains(id))
					db.images.remove(id);
			fill(db, r, req, content, history, keep);
			JSONObject owner = r.optInt("trackItemId") > 0 ? db.get("tracks", r.optInt("trackItemId")) : db.get("tasks", r.optInt("taskId"));
			if (owner != null && postOf(db, r) == null)
				post(db, r, owner, req);
			return StubServer.state(1).put("processDataDto", item(db, r));
		});
		s.route("/userTask/delTaskRecord.action", req -> {
			JSONObject r = db.get("records", req.intParam("recordId", 0));
			if (r == null || req.user == null || r.optInt("userId") != req.userId())
				return "0";
			for (Integer id : imageIds(r))
				db.images.remove(id);
			JSONObject p = postOf(db, r);
			if (p != null)
				p.put("postState", -1);
			db.table("records").remove(r.getInt("id"));
			return "1";
		});
		// [postId (0 = none), its comment count, the way the record may go to (0 = none)]
		s.route("/social/getProcessDataSocialInfo.action", req -> {
			JSONObject r = db.get("records", req.intParam("recordId", 0));
			if (req.user == null || r == null)
				return new JSONArray().put(0).put(0).put(0);
			JSONObject p = postOf(db, r), t = wayOf(db, r);
			int comments = 0;
			for (JSONObject c : db.rows("comments"))
				if (p != null && c.optInt("postId") == p.getInt("id") && c.optInt("state") >= 0 && c.optInt("propose") == 0)
					comments++;
			return new JSONArray().put(p == null ? 0 : p.getInt("id")).put(comments)
					.put(t != null && t.optInt("isWay") == 1 ? t.getInt("id") : 0);
		});
		// Copies one's own record into its task's way (the task, once made a way; for a track record the
		// track's auxiliary task): the way's text gains it.
		s.route("/mobileTask/transMRecordToWay.action", req -> {
			JSONObject r = db.get("records", req.intParam("recordId", 0));
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject t = r == null ? null : wayOf(db, r);
			if (t == null || r.optInt("userId") != req.userId() || t.optInt("isWay") != 1)
				return StubServer.state(0);
			t.put("content", t.optString("content") + "<p>" + r.optString("recordContent") + "</p>");
			return StubServer.state(1);
		});
		// [1, the text to share] for a track (trackItemIdStr, or dataType 2 and dataId) or a task (dataType 6,
		// dataId); for a post (SocialPostShow) [a title, the text to share]; [0, ""] when there is none to see.
		s.route("/social/makeContentForOutsideShare.action", req -> {
			JSONObject p = db.get("posts", req.intParam("postId", 0));
			if (p != null && SocialRoutes.visible(db, p, req.userId())) {
				JSONObject m = SocialRoutes.postMap(db, p, req.userId());
				return new JSONArray().put(m.getString("postUserName") + " " + m.getString("postTime"))
						.put(m.getString("postUserName") + "：" + m.getString("postContent"));
			}
			int type = req.intParam("dataType", 0), trackId = req.intParam("trackItemIdStr", 0);
			JSONObject tr = db.get("tracks", trackId > 0 ? trackId : type == 2 ? req.intParam("dataId", 0) : 0);
			JSONObject t = type == 6 ? db.get("tasks", req.intParam("dataId", 0)) : null;
			String text = tr != null && TrackRoutes.isVisible(db, tr, req.userId()) != 2 ? "焦点“" + tr.optString("content") + "”"
					: t != null && canSee(db, t, req.userId()) ? "任务“" + t.optString("topic") + "”：" + t.optString("content") : null;
			return text == null ? new JSONArray().put(0).put("") : new JSONArray().put(1).put(text);
		});
		// The tasks B that task A listens to (references boundTask A -> referenceTask B), each with the
		// part of B's process that maps onto A's: refStartTimePoint + referredScale x (A time - A's begin).
		s.route("/userTask/findTaskReference.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject a = db.get("tasks", req.intParam("taskId", 0));
			if (a == null || !canSee(db, a, req.userId()))
				return StubServer.state(0);
			Date[] period = period(a, taskItems(db, a));
			JSONObject maps = new JSONObject();
			for (JSONObject r : references(db, a)) {
				JSONObject b = db.get("tasks", r.optInt("referenceTask"));
				Date refStart = refStart(r, b);
				long scale = Math.max(1, r.optInt("referredScale", 1)), aBegin = Util.parse(a.optString("startTime")).getTime();
				maps.put("referenceMap" + maps.length(), new JSONObject().put("taskBId", b.getInt("id"))
						.put("taskBtopic", b.optString("topic")).put("taskType", b.optInt("taskType"))
						.put("isVisible", r.optInt("isVisible", 1)).put("userBId", b.optInt("userId"))
						.put("referenceStartDate", Util.format(new Date(refStart.getTime() + scale * (period[0].getTime() - aBegin))))
						.put("referenceEndDate", Util.format(new Date(refStart.getTime() + scale * (period[1].getTime() - aBegin))))
						.put("taskBBeginTime", b.optString("startTime")).put("refStartTimePoint", Util.format(refStart))
						.put("referredScale", scale));
			}
			return StubServer.state(1).put("size", maps.length()).put("referenceMaps", maps)
					.put("taskAReferBeginTime", Util.format(period[0])).put("taskAReferEndTime", Util.format(period[1]))
					.put("taskABeginTime", a.optString("startTime"));
		});
		// For each of my tasks A and each task B it listens to, B's records whose time mapped onto A's
		// (relaBeginTimeOfCover = A's begin + (B time - refStartTimePoint) / referredScale) falls today.
		s.route("/mobileTask/findTodayLigData.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject lMaps = new JSONObject();
			int size = 0;
			for (List<JSONObject> perA : lighten(db, req.userId())) {
				JSONObject rMaps = new JSONObject();
				for (JSONObject list : perA) {
					rMaps.put("rJsonMap" + rMaps.length(), list);
					size += list.getJSONArray("processDataList").length();
				}
				lMaps.put("lJsonMap" + lMaps.length(), new JSONObject().put("rJsonMaps", rMaps));
			}
			return StubServer.state(1).put("size", size).put("lTaskSize", lMaps.length()).put("lJsonMaps", lMaps);
		});
		// How many of today's lighten data came to light after preLightTime and by now.
		s.route("/mobileTask/getNewLigtenDataCount.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			Date after = Util.parse(req.param("preLightTime", "")), now = new Date();
			int count = 0;
			for (List<JSONObject> perA : lighten(db, req.userId()))
				for (JSONObject list : perA)
					for (int i = 0; i < list.getJSONArray("processDataList").length(); i++) {
						Date d = Util.parse(list.getJSONArray("processDataList").getJSONObject(i).getString("relaBeginTimeOfCover"));
						if ((after == null || d.after(after)) && !d.after(now))
							count++;
					}
			return StubServer.state(1).put("count", count);
		});
		// The tracks I listen to to light my life (TrackRoutes' addReferenceForLightMyLife: lights {userId, trackItemId}).
		s.route("/mobileFile/findMReferenceOfLightMyLife.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject l : db.rows("lights"))
				if (l.optInt("userId") == req.userId() && db.get("tracks", l.optInt("trackItemId")) != null)
					out.add(timePower(db, db.get("tracks", l.optInt("trackItemId"))));
			List<JSONObject> page = page(out, req);
			return StubServer.state(1).put("size", page.size()).put("specialTPShows", StubServer.array(page));
		});
		// Public processes of a type, newest first: time powers (findMode 0) or visions (findMode 1).
		s.route("/mobileFile/findMProcesses.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject tr : db.rows("tracks"))
				if (tr.optInt("visibleRight") == -1 && tr.optInt("trackType") == req.intParam("trackType", 1))
					out.add(0, timePower(db, tr));
			return StubServer.state(1).put(req.intParam("findMode", 0) == 1 ? "normalTrackShows" : "timePowerShows",
					StubServer.array(page(out, req)));
		});
		// The time powers (public tracks of type 1) a track may take, by their recorder: findMode 0 a
		// person, 1 an organisation (users.boldType 1), 2 an invited recorder (boldType 2).
		s.route("/mobileFile/findMTimePower.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject tr : db.rows("tracks")) {
				JSONObject tp = timePower(db, tr);
				int type = tp.getInt("referedUserType"), mode = req.intParam("findMode", 0);
				if (tr.optInt("visibleRight") == -1 && tr.optInt("trackType") == 1 && tr.getInt("id") != req.intParam("trackId", 0)
						&& (mode == 0 ? type != 1 && type != 2 : type == mode))
					out.add(0, tp);
			}
			return StubServer.state(1).put("timePowerShows", StubServer.array(page(out, req)));
		});
		s.route("/file/replaceTimePower.action", req -> {
			JSONObject a = db.get("tracks", req.intParam("trackAId", 0)), b = db.get("tracks", req.intParam("trackBId", 0));
			if (a == null || b == null || a == b)
				return "0";
			a.put("timePowerId", b.getInt("id"));
			return "1";
		});
		// Where the time power stood after as long as my track has run, and my track's last record.
		s.route("/mobileTask/reCompareTimepowerForChange.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject a = db.get("tracks", req.intParam("trackId", 0)), b = db.get("tracks", req.intParam("timePowerId", 0));
			if (a == null || b == null || a.optInt("timePowerId") != b.getInt("id"))
				return StubServer.state(0);
			long ran = System.currentTimeMillis() - Util.parse(a.optString("startTime")).getTime();
			Date bAt = new Date(Util.parse(b.optString("startTime")).getTime() + ran);
			JSONObject tip = null, last = null;
			for (JSONObject r : trackItems(db, b))
				if (tip == null && !Util.parse(r.getString("beginTimeOfCover")).after(bAt))
					tip = r;
			List<JSONObject> mine = trackItems(db, a);
			if (!mine.isEmpty())
				last = mine.get(0);
			return StubServer.state(1).put("lastRecordDto", last == null ? JSONObject.NULL : last).put("timeCompareWithTimePowerDto",
					tip == null ? JSONObject.NULL : new JSONObject().put("tpTaskTimeTip", "“" + b.optString("content") + "”此时：" + tip.getString("content"))
							.put("tpTaskTimeTipExtraData", tip.getString("recordData")));
		});
		// A task made a way: right 1 when the user may see it.
		s.route("/mobileTask/turnShowWay.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject t = db.get("tasks", req.intParam("taskId", 0));
			if (t == null || t.optInt("isWay") != 1 || !canSee(db, t, req.userId()))
				return StubServer.state(1).put("right", 0);
			return TaskRoutes.details(db, t, req.userId()).put("right", 1).put("executeTimeStr", TaskRoutes.cycleText(t));
		});
	}

	/** Sets a record's text, time (now unless a history time or an earlier one), images and place. */
	static void fill(StubServer.Db db, JSONObject r, StubServer.Request req, String content, String history, List<Integer> images)
			throws Exception {
		for (StubServer.Upload u : req.files)
			images.add(db.addImage(u.data));
		StringBuilder data = new StringBuilder();
		for (Integer id : images)
			data.append(data.length() == 0 ? "5:" : ",").append(id);
		r.put("recordContent", content).put("recordData", data.length() == 0 ? "" : data.append(";").toString())
				.put("subType", history.isEmpty() ? 0 : 9)
				.put("beginTimeOfCover", history.isEmpty() ? r.optString("beginTimeOfCover", Util.now()) : Util.format(Util.parse(history)));
		for (String k : new String[] { "longitude", "latitude", "addrStr" })
			if (req.param(k) != null)
				r.put(k, req.param(k));
	}

	static List<Integer> imageIds(JSONObject r) {
		List<Integer> ids = new ArrayList<Integer>();
		for (String part : r.optString("recordData").split(";"))
			if (part.startsWith("5:"))
				for (String id : part.substring(2).split(","))
					if (!id.trim().isEmpty())
						ids.add(Integer.valueOf(id.trim()));
		return ids;
	}

	/** Posts the record when asked (upToPost=1) and its task or track is not private. */
	static void post(StubServer.Db db, JSONObject r, JSONObject owner, StubServer.Request req) throws Exception {
		if (req.intParam("upToPost", 0) == 1 && owner.optInt("visibleRight") != 0)
			SocialRoutes.addPost(db, r.optInt("userId"), r.optString("recordContent"), r.optInt("taskId"),
					r.optInt("trackItemId"), r.getInt("id"));
	}

	/** The task whose way a record may go to: its own task, or its track's auxiliary task. */
	static JSONObject wayOf(StubServer.Db db, JSONObject r) {
		JSONObject tr = db.get("tracks", r.optInt("trackItemId"));
		return db.get("tasks", r.optInt("taskId") > 0 || tr == null ? r.optInt("taskId") : tr.optInt("taskId"));
	}

	static JSONObject postOf(StubServer.Db db, JSONObject r) {
		for (JSONObject p : db.rows("posts"))
			if (p.optInt("recordId") == r.optInt("id") && p.optInt("postState") >= 0)
				return p;
		return null;
	}

	/** A record as the timelines read it ("process data"). */
	static JSONObject item(StubServer.Db db, JSONObject r) throws Exception {
		JSONObject t = db.get("tasks", r.optInt("taskId"));
		return new JSONObject().put("dataId", r.getInt("id")).put("dataType", "record").put("subType", r.optInt("subType"))
				.put("exeOrCyc", "").put("taskId", r.optInt("taskId")).put("taskTopic", t == null ? "" : t.optString("topic"))
				.put("trackItemId", r.optInt("trackItemId")).put("numOfSubCoverPeriod", 0).put("userId", r.optInt("userId"))
				.put("userName", VisionRoutes.nickName(db, r.optInt("userId")))
				.put("beginTimeOfCover", r.optString("beginTimeOfCover")).put("endTimeOfCover", "")
				.put("content", r.optString("recordContent")).put("recordData", r.optString("recordData", ""));
	}

	/** A period of a task: an occurrence ("c") or a run ("e"); the end is "" while it lasts. */
	static JSONObject period(JSONObject t, String exeOrCyc, int n, int id, Date begin, Date end) throws Exception {
		return new JSONObject().put("dataId", id).put("dataType", "task").put("subType", 0).put("exeOrCyc", exeOrCyc)
				.put("taskId", t.getInt("id")).put("taskTopic", t.optString("topic")).put("trackItemId", 0)
				.put("numOfSubCoverPeriod", n).put("userId", t.optInt("userId")).put("beginTimeOfCover", Util.format(begin))
				.put("endTimeOfCover", end == null || end.after(new Date()) ? "" : Util.format(end)).put("content", "")
				.put("recordData", "");
	}

	/** The task's items, and the periods of its sub-tasks, newest first. */
	static List<JSONObject> taskItems(StubServer.Db db, JSONObject t) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		List<JSONObject> tasks = new ArrayList<JSONObject>();
		tasks.add(t);
		for (JSONObject c : db.rows("tasks"))
			if (c.optInt("fatherTaskId") == t.getInt("id"))
				tasks.add(c);
		Date now = new Date();
		for (JSONObject k : tasks) {
			int n = 0;
			for (Date[] o : TaskRoutes.occurrences(k, now))
				if (!o[0].after(now))
					out.add(period(k, "c", ++n, n, o[0], o[1]));
			Date[] next = TaskRoutes.current(k, now);
			if (next[0] != null && next[0].after(now))
				out.add(period(k, "c", ++n, n, next[0], next[1]));
			n = 0;
			for (JSONObject run : db.rows("runs"))
				if (run.optInt("taskId") == k.getInt("id"))
					out.add(period(k, "e", ++n, run.getInt("id"), Util.parse(run.optString("startTime")), Util.parse(run.optString("stopTime"))));
		}
		for (JSONObject r : db.rows("records"))
			if (r.optInt("taskId") == t.getInt("id"))
				out.add(item(db, r));
		return newestFirst(out);
	}

	static List<JSONObject> trackItems(StubServer.Db db, JSONObject tr) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject r : db.rows("records"))
			if (r.optInt("trackItemId") == tr.getInt("id") || tr.optInt("taskId") > 0 && r.optInt("taskId") == tr.optInt("taskId"))
				out.add(item(db, r));
		return newestFirst(out);
	}

	/** Newest first by beginTimeOfCover; of equal times, the one added later first. */
	static List<JSONObject> newestFirst(List<JSONObject> items) {
		Collections.reverse(items);
		Collections.sort(items, (x, y) -> y.optString("beginTimeOfCover").compareTo(x.optString("beginTimeOfCover")));
		return items;
	}

	/** From the process's begin (or an earlier item) to its end, or now, or a later item. */
	static Date[] period(JSONObject owner, List<JSONObject> items) {
		Date begin = Util.parse(owner.optString("startTime")), end = Util.parse(owner.optString("endTime")), now = new Date();
		if (begin == null)
			begin = now;
		if (end == null || end.before(now))
			end = now;
		for (JSONObject i : items) {
			Date b = Util.parse(i.optString("beginTimeOfCover")), e = Util.parse(i.optString("endTimeOfCover"));
			if (b.before(begin))
				begin = b;
			if (e != null && e.after(end))
				end = e;
		}
		return new Date[] { begin, end.after(begin) ? end : new Date(begin.getTime() + 60000) };
	}

	/** The owner, everyone for a public task, its friend group, or the owner of a task that listens to it. */
	static boolean canSee(StubServer.Db db, JSONObject t, int userId) {
		return TaskRoutes.visible(db, t, userId) || ReferenceRoutes.listens(db, t, userId);
	}

	/** The references in force from task A to the tasks it listens to. */
	static List<JSONObject> references(StubServer.Db db, JSONObject a) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject r : db.rows("references"))
			if (r.optInt("boundTask") == a.optInt("id") && r.optInt("state", 1) == 1 && r.optInt("toState", 1) == 1
					&& db.get("tasks", r.optInt("referenceTask")) != null)
				out.add(r);
		return out;
	}

	static Date refStart(JSONObject r, JSONObject b) {
		Date d = Util.parse(r.optString("refStartTimePoint"));
		return d != null ? d : Util.parse(b.optString("startTime"));
	}

	/** Per task of mine (that listens to any), per listened task, its records that map onto today. */
	static List<List<JSONObject>> lighten(StubServer.Db db, int userId) throws Exception {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long dayStart = c.getTimeInMillis(), dayEnd = dayStart + TaskRoutes.DAY;
		List<List<JSONObject>> out = new ArrayList<List<JSONObject>>();
		for (JSONObject a : db.rows("tasks")) {
			List<JSONObject> perA = new ArrayList<JSONObject>();
			for (JSONObject r : a.optInt("userId") == userId ? references(db, a) : new ArrayList<JSONObject>()) {
				JSONObject b = db.get("tasks", r.optInt("referenceTask"));
				long refStart = refStart(r, b).getTime(), scale = Math.max(1, r.optInt("referredScale", 1));
				long aBegin = Util.parse(a.optString("startTime")).getTime();
				List<JSONObject> today = new ArrayList<JSONObject>();
				for (JSONObject rec : db.rows("records")) {
					long rela = aBegin + (Util.parse(rec.optString("beginTimeOfCover")).getTime() - refStart) / scale;
					if (rec.optInt("taskId") == b.getInt("id") && rela >= dayStart && rela < dayEnd)
						today.add(item(db, rec).put("relaBeginTimeOfCover", Util.format(new Date(rela))));
				}
				Collections.sort(today, (x, y) -> x.optString("relaBeginTimeOfCover").compareTo(y.optString("relaBeginTimeOfCover")));
				perA.add(new JSONObject().put("taskBId", b.getInt("id")).put("processDataList", StubServer.array(today)));
			}
			if (!perA.isEmpty())
				out.add(perA);
		}
		return out;
	}

	/** A track as the time-power grids show it: cover, days so far, whether it ended, listeners and recorder. */
	static JSONObject timePower(StubServer.Db db, JSONObject tr) throws Exception {
		Date start = Util.parse(tr.optString("startTime")), now = new Date();
		Date end = TrackRoutes.endless(db, tr) ? null : Util.parse(tr.optString("endTime"));
		Date until = end != null && end.before(now) ? end : now;
		String cover = "";
		for (JSONObject r : trackItems(db, tr))
			if (!imageIds(r).isEmpty())
				cover = "img/get/" + imageIds(r).get(0);
		List<Integer> users = new ArrayList<Integer>();
		for (JSONObject o : db.rows("tracks"))
			if (o.optInt("timePowerId") == tr.getInt("id") && !users.contains(o.optInt("userId")))
				users.add(o.optInt("userId"));
		JSONObject u = db.get("users", tr.optInt("userId"));
		return new JSONObject().put("trackId", tr.getInt("id")).put("trackType", tr.optInt("trackType"))
				.put("topic", tr.optString("content")).put("coverImage", cover).put("coverContent", tr.optString("content"))
				.put("sustainedTime", start == null || until.before(start) ? 0 : (int) ((until.getTime() - start.getTime()) / TaskRoutes.DAY))
				.put("endTime", end != null && end.before(now) ? tr.optString("endTime") : JSONObject.NULL)
				.put("countOfReferUser", users.size()).put("referedUserName", u == null ? "" : u.optString("nickName"))
				.put("referedUserId", tr.optInt("userId")).put("referedUserType", u == null ? 0 : u.optInt("boldType"));
	}

	static List<JSONObject> page(List<JSONObject> all, StubServer.Request req) {
		int offset = Math.min(Math.max(req.intParam("offset", 0), 0), all.size()), max = req.intParam("maxsize", 0);
		return all.subList(offset, max > 0 ? Math.min(offset + max, all.size()) : all.size());
	}
}
