// Backend stand-in: user pages, friends, groups, tags, photos and albums (see StubServer).
package com.torvilio.server;

import org.json.JSONObject;

public class FriendRoutes {

	public static void register(final StubServer s) {
		final StubServer.Db db = s.db;
		// Following: a friends row {userId (the follower), friendId (the followed), remark}.
		s.route("/friends/addFriend.action", req -> {
			int friendId = req.intParam("friendId", 0);
			if (req.user == null || friendId == req.userId() || db.get("users", friendId) == null)
				return StubServer.state(req.user == null ? -1 : 0);
			if (follow(db, req.userId(), friendId) == null)
				db.insert("friends", new JSONObject().put("userId", req.userId()).put("friendId", friendId).put("remark", ""));
			return StubServer.state(1);
		});
		s.route("/friends/delFriend.action", req -> {
			JSONObject f = req.user == null ? null : follow(db, req.userId(), req.intParam("friendId", 0));
			if (f == null)
				return StubServer.state(req.user == null ? -1 : 0);
			db.table("friends").remove(f.getInt("id"));
			return StubServer.state(1);
		});
	}

	static JSONObject follow(StubServer.Db db, int userId, int friendId) {
		for (JSONObject f : db.rows("friends"))
			if (f.optInt("userId") == userId && f.optInt("friendId") == friendId)
				return f;
		return null;
	}
}
