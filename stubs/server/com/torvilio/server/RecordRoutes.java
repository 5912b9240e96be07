// Backend stand-in: task and track records, time power, lighten data and ways (see StubServer).
package com.torvilio.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordRoutes {

	public static void register(final StubServer s) {
		// Sharing a post outside (SocialPostShow): [a title, the text to share].
		s.route("/social/makeContentForOutsideShare.action", req -> {
			JSONObject p = s.db.get("posts", req.intParam("postId", 0));
			if (p == null)
				return null;
			JSONObject m = SocialRoutes.postMap(s.db, p, req.userId());
			return new JSONArray().put(m.getString("postUserName") + " " + m.getString("postTime"))
					.put(m.getString("postUserName") + "：" + m.getString("postContent"));
		});
	}
}
