// Backend stand-in: tracks (focus items) (see StubServer).
package com.torvilio.server;

import java.util.Calendar;

import org.json.JSONObject;

public class TrackRoutes {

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
			if (end.isEmpty()) {
				// The client's stated default: from the start, lasting three days.
				Calendar c = Calendar.getInstance();
				c.setTime(Util.parse(start));
				c.add(Calendar.DAY_OF_MONTH, 3);
				end = Util.format(c.getTime());
			}
			db.insert("tracks", new JSONObject().put("userId", req.userId()).put("content", content)
					.put("startTime", start).put("endTime", end).put("visibleRight", req.intParam("visibleRight", 0))
					.put("isJoinedToAggrAndRank", req.intParam("isJoinedToAggrAndRank", 0))
					.put("fatherTrackItemId", req.intParam("fatherTrackItemId", 0))
					.put("trackType", req.intParam("trackType", 0)).put("createTime", Util.now()));
			return StubServer.state(1);
		});
	}
}
