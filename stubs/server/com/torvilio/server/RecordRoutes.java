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
		// Sharing a post outside (SocialPostShow): [a title, the text to share].
		s.route("/social/makeContentForOutsideShare.action", req -> {
			JSONObject p = s.db.get("posts", req.intParam("postId", 0));
			if (p == null)
				return null;
			JSONObject m = SocialRoutes.postMap(s.db, p, req.userId());
			return new JSONArray().put(m.getString("postUserName") + " " + m.getString("postTime"))
					.put(m.getString("postUserName") + "：" + m.getString("postContent"));
		});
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
