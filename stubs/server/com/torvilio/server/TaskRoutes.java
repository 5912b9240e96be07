// Backend stand-in: tasks, sub-tasks, running and alerts (see StubServer).
package com.torvilio.server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TaskRoutes {

	static final String[] WEEK = { "", "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	static final long DAY = 24L * 3600 * 1000;

	public static void register(final StubServer s) {
		final StubServer.Db db = s.db;
		s.route("/mobileTask/addMUserTask.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject t = new JSONObject().put("userId", req.userId()).put("copyFromTaskId", 0).put("copyFromUserId", 0);
			int father = req.intParam("fatherTaskId", 0);
			JSONObject f = db.get("tasks", father);
			if (father != 0 && (f == null || f.optInt("userId") != req.userId()))
				return StubServer.state(0);
			if (!fill(t, req))
				return StubServer.state(0);
			db.insert("tasks", t.put("fatherTaskId", father).put("createTime", Util.now()));
			share(db, t);
			return StubServer.state(1).put("taskId", t.getInt("id"));
		});
		s.route("/mobileTask/upMUserTask.action", req -> {
			JSONObject t = own(db, req, "taskId");
			if (t == null)
				return StubServer.state(req.user == null ? -1 : 0);
			JSONObject copy = new JSONObject(t.toString());
			if (!fill(copy, req))
				return StubServer.state(0);
			db.table("tasks").put(t.getInt("id"), copy);
			share(db, copy);
			return StubServer.state(1);
		});
		s.route("/userTask/delTask.action", req -> {
			JSONObject t = own(db, req, "taskId");
			if (t == null)
				return "fail";
			delete(db, t.getInt("id"));
			return "success";
		});
		s.route("/mobileTask/findTodayTasks.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			Date dayStart = c.getTime(), dayEnd = new Date(dayStart.getTime() + DAY);
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject t : db.rows("tasks")) {
				if (t.optInt("userId") != req.userId())
					continue;
				Date[] today = null;
				for (Date[] o : occurrences(t, dayEnd))
					if (o[0].before(dayEnd) && o[1].after(dayStart))
						today = o;
				if (today != null)
					out.add(dto(db, t, today));
			}
			return list(out, 0, out.size());
		});
		s.route("/mobileTask/findAllUserTasks.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject t : db.rows("tasks"))
				if (t.optInt("userId") == req.userId())
					out.add(0, dto(db, t, current(t, new Date())));
			return list(out, req.intParam("offset", 0), req.intParam("maxsize", 10));
		});
		s.route("/mobileTask/searchMTasks.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			String text = req.param("searchContent", "").trim().toLowerCase();
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject t : db.rows("tasks"))
				if (!text.isEmpty() && visible(db, t, req.userId())
						&& (t.optString("topic").toLowerCase().contains(text) || t.optString("content").toLowerCase().contains(text)))
					out.add(dto(db, t, current(t, new Date())));
			return list(out, req.intParam("offset", 0), req.intParam("maxsize", 10));
		});
		s.route("/mobileTask/getUserGroup.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject groups = groups(db, req.userId());
			return StubServer.state(1).put("size", groups.length()).put("groups", groups);
		});
		s.route("/mobileTask/turnEditTask.action", req -> {
			JSONObject t = own(db, req, "taskId");
			if (t == null)
				return StubServer.state(req.user == null ? -1 : 0);
			JSONObject out = details(db, t, req.userId());
			JSONObject f = db.get("tasks", t.optInt("fatherTaskId"));
			JSONObject groups = groups(db, req.userId());
			String cycle = cycleText(t);
			return out.put("location", t.optString("location", "")).put("alarmType", t.optInt("alarmType"))
					.put("advanceAlarmTime", t.optString("advanceAlarmTime", "")).put("taskAlarmTime", t.optString("alarmTime", ""))
					.put("executeTimeStr", cycle.isEmpty() ? JSONObject.NULL : cycle)
					.put("groupSize", groups.length()).put("groups", groups).put("isRank", t.optInt("isJoinedToAggrAndRank"))
					.put("cycleEndTime", t.optString("cycleEnd", "").isEmpty() ? JSONObject.NULL : t.optString("cycleEnd"))
					.put("cycleDay", t.optInt("cycleDay")).put("cycleType", t.optInt("cycleType"))
					.put("cyclePeriod", t.optInt("cyclePeriod")).put("cycleScope", t.optInt("cycleScope", -1))
					.put("cycleNum", t.optInt("cycleNum")).put("fatherCycleScope", f == null ? -1 : f.optInt("cycleScope", -1));
		});
		s.route("/mobileTask/turnShowTask.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject t = db.get("tasks", req.intParam("taskId", 0));
			if (t == null)
				return StubServer.state(0);
			if (!visible(db, t, req.userId()))
				return StubServer.state(1).put("right", 0);
			JSONObject out = details(db, t, req.userId()).put("right", 1);
			JSONObject owner = db.get("users", t.optInt("userId"));
			boolean mine = t.optInt("userId") == req.userId();
			int v = t.optInt("visibleRight");
			JSONObject g = db.get("friendGroups", v);
			return out.put("taskUserName", owner == null ? "" : owner.optString("nickName")).put("isVisible", mine ? -1 : 0)
					.put("visibleRightCont", v == 0 ? "自身可见" : v == -1 ? "所有人可见" : g == null ? "" : g.optString("groupName"))
					.put("executeTimeStr", cycleText(t));
		});
		s.route("/userTask/taskRecommend.action", req -> {
			JSONObject t = db.get("tasks", req.intParam("taskId", 0));
			if (req.user == null || t == null || !visible(db, t, req.userId()) || liked(db, t.getInt("id"), req.userId()))
				return "0";
			db.insert("taskLikes", new JSONObject().put("userId", req.userId()).put("taskId", t.getInt("id")));
			return String.valueOf(likes(db, t.getInt("id")));
		});
		s.route("/userTask/requestTaskCopy.action", req -> {
			JSONObject t = db.get("tasks", req.intParam("taskId", 0));
			if (req.user == null || t == null || !visible(db, t, req.userId()) || req.param("requestContent", "").trim().isEmpty())
				return "0";
			db.insert("taskCopyRequests", new JSONObject().put("userId", req.userId()).put("taskId", t.getInt("id"))
					.put("responseUserId", t.optInt("userId")).put("requestContent", req.param("requestContent"))
					.put("createTime", Util.now()));
			return "1";
		});
		s.route("/mobileTask/transMUserTaskToWay.action", req -> {
			JSONObject t = own(db, req, "taskId");
			if (t == null)
				return StubServer.state(req.user == null ? -1 : 0);
			t.put("isWay", 1);
			return StubServer.state(1);
		});
		s.route("/userTask/beginTask.action", req -> {
			JSONObject t = own(db, req, "taskId");
			if (t == null)
				return StubServer.state(req.user == null ? -1 : 0);
			String start = req.param("practicalStartTime", "");
			closeRuns(req.userId(), db, Util.parse(start) == null ? Util.now() : start);
			JSONObject run = db.insert("runs", new JSONObject().put("userId", req.userId()).put("taskId", t.getInt("id"))
					.put("startTime", Util.parse(start) == null ? Util.now() : start).put("stopTime", "")
					.put("fmTaskId", req.intParam("fmTaskId", 0)));
			return StubServer.state(1).put("runId", run.getInt("id"));
		});
		s.route("/userTask/stopTask.action", req -> {
			if (req.user == null)
				return new JSONObject().put("result", -1);
			String stop = req.param("practicalStopTime", "");
			return new JSONObject().put("result", closeRuns(req.userId(), db, Util.parse(stop) == null ? Util.now() : stop));
		});
		s.route("/mobileTask/upFindShowTask.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			Date now = new Date();
			JSONObject curMaps = new JSONObject();
			for (JSONObject t : db.rows("tasks")) {
				if (t.optInt("userId") != req.userId() || t.optInt("alarmType") == 0)
					continue;
				Date[] o = current(t, now);
				Date alarm = alarmTime(t, o);
				if (alarm != null && !alarm.after(now) && o[1].after(now))
					curMaps.put("curMap" + curMaps.length(), new JSONObject().put("taskId", t.getInt("id"))
							.put("topic", t.optString("topic")).put("userId", t.optInt("userId"))
							.put("startTime", Util.format(o[0])).put("stopTime", Util.format(o[1])));
			}
			return StubServer.state(1).put("maps", new JSONObject().put("curMapSize", curMaps.length()).put("curMaps", curMaps));
		});
		s.route("/timer/followMeReTasks.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject fmMaps = new JSONObject();
			for (JSONObject r : db.rows("references")) {
				JSONObject a = db.get("tasks", r.optInt("boundTask")), b = db.get("tasks", r.optInt("referenceTask"));
				if (a == null || b == null || a.optInt("userId") != req.userId() || r.optInt("state", 1) != 1
						|| r.optInt("toState", 1) != 1)
					continue;
				for (JSONObject run : db.rows("runs")) {
					if (run.optInt("taskId") != b.getInt("id") || !run.optString("stopTime").isEmpty() || noticed(db, run, a))
						continue;
					db.insert("followNotices", new JSONObject().put("userId", req.userId()).put("runId", run.getInt("id"))
							.put("taskId", a.getInt("id")).put("responded", 0));
					JSONObject bUser = db.get("users", b.optInt("userId"));
					fmMaps.put("fmMap" + fmMaps.length(), new JSONObject().put("taskId", a.getInt("id"))
							.put("userId", req.userId()).put("topic", a.optString("topic"))
							.put("stopTime", Util.format(current(b, new Date())[1])).put("taskBid", b.getInt("id"))
							.put("taskBtopic", b.optString("topic")).put("taskBuserId", b.optInt("userId"))
							.put("taskBUserName", bUser == null ? "" : bUser.optString("nickName")));
				}
			}
			return StubServer.state(1).put("size", fmMaps.length()).put("fmMaps", fmMaps);
		});
		s.route("/timer/followMeNoticeResponded.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			for (JSONObject n : db.rows("followNotices"))
				if (n.optInt("userId") == req.userId())
					n.put("responded", 1);
			return StubServer.state(1);
		});
		s.route("/timer/followMeTaskState.action", req -> {
			if (req.user == null)
				return new JSONObject().put("result", -1);
			for (JSONObject run : db.rows("runs")) {
				JSONObject b = db.get("tasks", run.optInt("fmTaskId"));
				if (run.optInt("userId") != req.userId() || !run.optString("stopTime").isEmpty() || b == null)
					continue;
				boolean leaderRuns = false;
				for (JSONObject other : db.rows("runs"))
					leaderRuns |= other.optInt("taskId") == b.getInt("id") && other.optString("stopTime").isEmpty();
				if (!leaderRuns) {
					JSONObject bUser = db.get("users", b.optInt("userId"));
					return new JSONObject().put("result", 1).put("fmMap", new JSONObject().put("taskId", run.optInt("taskId"))
							.put("fmTaskUserName", bUser == null ? "" : bUser.optString("nickName"))
							.put("fmTaskTopic", b.optString("topic")));
				}
			}
			return new JSONObject().put("result", 0);
		});
	}

	/** Copies the task fields that addMUserTask and upMUserTask send; false when they are not valid. */
	static boolean fill(JSONObject t, StubServer.Request req) throws Exception {
		String topic = req.param("taskTopic", "").trim();
		Date start = Util.parse(req.param("startTime", "")), end = Util.parse(req.param("endTime", ""));
		if (topic.isEmpty() || start == null || end == null || !start.before(end))
			return false;
		t.put("topic", topic).put("content", req.param("taskContent", "")).put("taskType", req.intParam("taskType", 0))
				.put("location", req.param("taskLocation", "")).put("startTime", Util.format(start))
				.put("endTime", Util.format(end)).put("visibleRight", req.intParam("visibleRight", 0))
				.put("isJoinedToAggrAndRank", req.intParam("isJoinedToAggrAndRank", 0))
				.put("alarmType", req.intParam("alarmType", 0)).put("advanceAlarmTime", req.param("advanceAlarmTime", ""))
				.put("alarmTime", req.param("alarmTime", ""));
		for (String k : new String[] { "longitude", "latitude", "addrStr" })
			if (req.param(k) != null)
				t.put(k, req.param(k));
		boolean noCycle = req.intParam("isDelCycle", 1) == 1 || req.intParam("cycleType", 0) == 0;
		t.put("cycleType", noCycle ? 0 : req.intParam("cycleType", 0))
				.put("cycleScope", noCycle ? -1 : req.intParam("cycleScope", -1))
				.put("cycleNum", noCycle ? 0 : req.intParam("cycleNum", 0))
				.put("cycleEnd", noCycle || Util.parse(req.param("cycleEnd", "")) == null ? "" : req.param("cycleEnd"))
				.put("cyclePeriod", noCycle ? 0 : req.intParam("cyclePeriod", 0))
				.put("cycleDay", noCycle ? 0 : req.intParam("cycleDay", 0));
		return true;
	}

	/** A task that others may see is on the social board: it gets its post (SocialRoutes) once. */
	static void share(StubServer.Db db, JSONObject t) throws Exception {
		if (t.optInt("visibleRight") != 0 && ReferenceRoutes.post(db, t.getInt("id")) == null)
			SocialRoutes.addPost(db, t.optInt("userId"), "", t.getInt("id"), 0, 0);
	}

	/** The session user's own task named by the parameter, or null. */
	static JSONObject own(StubServer.Db db, StubServer.Request req, String param) {
		JSONObject t = db.get("tasks", req.intParam(param, 0));
		return req.user == null || t == null || t.optInt("userId") != req.userId() ? null : t;
	}

	static void delete(StubServer.Db db, int id) {
		db.table("tasks").remove(id);
		for (JSONObject c : db.rows("tasks"))
			if (c.optInt("fatherTaskId") == id)
				delete(db, c.optInt("id"));
	}

	/** Whether the user may see the task: the owner, everyone (-1), or a member of the task's friend group. */
	static boolean visible(StubServer.Db db, JSONObject t, int userId) {
		int v = t.optInt("visibleRight");
		if (t.optInt("userId") == userId || v == -1)
			return true;
		if (v > 0)
			for (JSONObject m : db.rows("groupMembers"))
				if (m.optInt("groupId") == v && m.optInt("friendId") == userId)
					return true;
		return false;
	}

	/** The user's friend groups, keyed group0, group1... as the task screens read them. */
	static JSONObject groups(StubServer.Db db, int userId) throws Exception {
		JSONObject groups = new JSONObject();
		for (JSONObject g : db.rows("friendGroups"))
			if (g.optInt("userId") == userId)
				groups.put("group" + groups.length(), new JSONObject().put("id", g.getInt("id")).put("name", g.optString("groupName")));
		return groups;
	}

	static JSONObject list(List<JSONObject> all, int offset, int max) throws Exception {
		List<JSONObject> page = all.subList(Math.min(Math.max(offset, 0), all.size()), Math.min(Math.max(offset, 0) + Math.max(max, 0), all.size()));
		return StubServer.state(1).put("taskSize", page.size()).put("taskDtoMaps", StubServer.array(page));
	}

	/** A list row: the occurrence shown, the cycle text, the location and the counts. */
	static JSONObject dto(StubServer.Db db, JSONObject t, Date[] o) throws Exception {
		JSONObject post = ReferenceRoutes.post(db, t.getInt("id"));
		int id = t.getInt("id"), postId = post == null ? 0 : post.getInt("id"), comments = 0;
		for (JSONObject c : db.rows("comments"))
			if (postId > 0 && c.optInt("postId") == postId)
				comments++;
		return new JSONObject().put("id", id).put("userId", t.optInt("userId")).put("topic", t.optString("topic"))
				.put("taskTimeBegin", Util.format(o[0])).put("taskTimeEnd", Util.format(o[1]))
				.put("executeTimeStr", cycleText(t)).put("taskLocation", t.optString("location", ""))
				.put("comment_num", comments).put("record_num", records(db, id)).put("socialPostId", postId)
				.put("cycleScope", t.optInt("cycleScope", -1));
	}

	/** What turnShowTask and turnEditTask both send: ids, copy source (both spellings), times and stats. */
	static JSONObject details(StubServer.Db db, JSONObject t, int viewer) throws Exception {
		int id = t.getInt("id");
		JSONObject f = db.get("tasks", t.optInt("fatherTaskId"));
		JSONObject src = db.get("tasks", t.optInt("copyFromTaskId")), srcUser = db.get("users", t.optInt("copyFromUserId"));
		Date now = new Date(), start = Util.parse(t.optString("startTime"));
		Date[] o = current(t, now);
		long runMs = 0;
		for (JSONObject r : db.rows("runs"))
			if (r.optInt("taskId") == id && Util.parse(r.optString("startTime")) != null) {
				Date stop = Util.parse(r.optString("stopTime"));
				runMs += (stop == null ? now : stop).getTime() - Util.parse(r.optString("startTime")).getTime();
			}
		int subs = 0;
		for (JSONObject c : db.rows("tasks"))
			if (c.optInt("fatherTaskId") == id)
				subs++;
		String srcTopic = src == null ? "" : src.optString("topic"), srcName = srcUser == null ? "" : srcUser.optString("nickName");
		return StubServer.state(1).put("taskUserId", t.optInt("userId")).put("visibleRight", t.optInt("visibleRight"))
				.put("copyFormUserId", t.optInt("copyFromUserId")).put("copyFromUserId", t.optInt("copyFromUserId"))
				.put("copyFormTaskId", t.optInt("copyFromTaskId")).put("copyFromTaskId", t.optInt("copyFromTaskId"))
				.put("copyFormUserName", srcName).put("copyFromNickName", srcName)
				.put("copyFormTaskTopic", srcTopic).put("copyFromTaskTopic", srcTopic)
				.put("fatherTaskId", f == null ? 0 : f.getInt("id")).put("fatherTaskTopic", f == null ? "" : f.optString("topic"))
				.put("topic", t.optString("topic")).put("content", t.optString("content"))
				.put("beginTime", t.optString("startTime")).put("endTime", t.optString("endTime"))
				.put("isCompleted", start != null && now.before(start) ? -2 : o[1].before(now) ? 1 : 0)
				.put("passedTimePeriodOfTrack", start == null || now.before(start) ? 0 : (int) ((now.getTime() - start.getTime()) / DAY))
				.put("totalExecutePeriodTime", (int) (runMs / 3600000)).put("subTaskCount", subs)
				.put("recordCount", records(db, id)).put("recommendCount", likes(db, id))
				.put("isRecommend", liked(db, id, viewer) ? 0 : 1);
	}

	static int records(StubServer.Db db, int taskId) {
		int n = 0;
		for (JSONObject r : db.rows("records"))
			if (r.optInt("taskId") == taskId)
				n++;
		return n;
	}

	static int likes(StubServer.Db db, int taskId) {
		int n = 0;
		for (JSONObject l : db.rows("taskLikes"))
			if (l.optInt("taskId") == taskId)
				n++;
		return n;
	}

	static boolean liked(StubServer.Db db, int taskId, int userId) {
		for (JSONObject l : db.rows("taskLikes"))
			if (l.optInt("taskId") == taskId && l.optInt("userId") == userId)
				return true;
		return false;
	}

	/** Closes the user's open runs at the time given; returns how many were open. */
	static int closeRuns(int userId, StubServer.Db db, String at) throws Exception {
		int n = 0;
		for (JSONObject r : db.rows("runs"))
			if (r.optInt("userId") == userId && r.optString("stopTime").isEmpty()) {
				r.put("stopTime", at);
				n++;
			}
		return n;
	}

	static boolean noticed(StubServer.Db db, JSONObject run, JSONObject task) {
		for (JSONObject n : db.rows("followNotices"))
			if (n.optInt("runId") == run.optInt("id") && n.optInt("taskId") == task.optInt("id"))
				return true;
		return false;
	}

	/** When the alarm of the occurrence rings: ahead of its start by advanceAlarmTime, or at the custom alarmTime. */
	static Date alarmTime(JSONObject t, Date[] o) {
		String[] ahead = t.optString("advanceAlarmTime").split(":");
		if (ahead.length == 3)
			return new Date(o[0].getTime() - ((Integer.parseInt(ahead[0]) * 60 + Integer.parseInt(ahead[1])) * 60
					+ Integer.parseInt(ahead[2])) * 1000L);
		return Util.parse(t.optString("alarmTime"));
	}

	/** The occurrence running at the time, else the next one, else the last one. */
	static Date[] current(JSONObject t, Date at) {
		List<Date[]> all = occurrences(t, new Date(at.getTime() + 400 * DAY));
		for (Date[] o : all)
			if (o[1].after(at))
				return o;
		return all.isEmpty() ? new Date[] { Util.parse(t.optString("startTime")), Util.parse(t.optString("endTime")) }
				: all.get(all.size() - 1);
	}

	/**
	 * The task's occurrences that start before the time, as {begin, end}: the stored times alone, or for a
	 * repeat cycle (cycleType 1 daily, 2 weekly, 3 monthly, 4 yearly; cycleScope -1 no end, 0 cycleNum
	 * times, 1 until cycleEnd) every matching day from the first one, at the same time of day and length.
	 */
	static List<Date[]> occurrences(JSONObject t, Date until) {
		List<Date[]> out = new ArrayList<Date[]>();
		Date start = Util.parse(t.optString("startTime")), end = Util.parse(t.optString("endTime"));
		if (start == null || end == null)
			return out;
		long length = end.getTime() - start.getTime();
		int type = t.optInt("cycleType"), period = Math.max(t.optInt("cyclePeriod"), 1), day = t.optInt("cycleDay");
		int scope = t.optInt("cycleScope", -1), num = t.optInt("cycleNum");
		Date cycleEnd = Util.parse(t.optString("cycleEnd"));
		if (type == 0) {
			out.add(new Date[] { start, end });
			return out;
		}
		Calendar first = Calendar.getInstance(), c = Calendar.getInstance();
		first.setTime(start);
		c.setTime(start);
		for (int n = 0; n < 20000 && c.getTime().before(until); n++, c.add(Calendar.DAY_OF_MONTH, 1)) {
			int dow = c.get(Calendar.DAY_OF_WEEK);
			int months = (c.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12 + c.get(Calendar.MONTH) - first.get(Calendar.MONTH);
			boolean match;
			if (type == 1)
				match = t.optInt("cyclePeriod") == 1 ? dow != Calendar.SATURDAY && dow != Calendar.SUNDAY
						: t.optInt("cyclePeriod") == 2 ? dow == Calendar.SATURDAY || dow == Calendar.SUNDAY
								: n % Math.max(day, 1) == 0;
			else if (type == 2)
				match = String.valueOf(day).contains(String.valueOf(dow))
						&& ((n + first.get(Calendar.DAY_OF_WEEK) - 1) / 7) % period == 0;
			else if (type == 3)
				match = c.get(Calendar.DAY_OF_MONTH) == day && months % period == 0;
			else
				match = c.get(Calendar.MONTH) == t.optInt("cyclePeriod") && c.get(Calendar.DAY_OF_MONTH) == day;
			if (!match)
				continue;
			if (scope == 0 && out.size() >= Math.max(num, 1) || scope == 1 && cycleEnd != null && c.getTime().after(cycleEnd))
				break;
			out.add(new Date[] { c.getTime(), new Date(c.getTimeInMillis() + length) });
		}
		return out;
	}

	/** The repeat cycle in words, "" without one. */
	static String cycleText(JSONObject t) {
		int type = t.optInt("cycleType"), period = t.optInt("cyclePeriod"), day = t.optInt("cycleDay");
		StringBuilder sb = new StringBuilder();
		if (type == 1)
			sb.append(period == 1 ? "每个工作日" : period == 2 ? "每个双休日" : "每隔" + day + "天");
		else if (type == 2) {
			sb.append("每").append(period).append("周的");
			for (char d : String.valueOf(day).toCharArray())
				if (d >= '1' && d <= '7')
					sb.append(WEEK[d - '0']).append("、");
			sb.setLength(sb.length() - 1);
		} else if (type == 3)
			sb.append("每").append(period).append("月的第").append(day).append("天");
		else if (type == 4)
			sb.append("每年").append(period + 1).append("月的第").append(day).append("天");
		else
			return "";
		int scope = t.optInt("cycleScope", -1);
		return sb.append(scope == 0 ? "，循环" + t.optInt("cycleNum") + "次后结束" : scope == 1 ? "，结束日期:" + t.optString("cycleEnd") : "")
				.toString();
	}
}
