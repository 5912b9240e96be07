// Backend stand-in: user pages, friends, groups, tags, photos and albums (see StubServer).
// Tables: friends {userId (follower), friendId (followed), remark, seen (the followed user has
// listed this fan)}; friendGroups {userId, groupName}; groupMembers {groupId, friendId}; tags
// {tagContent}; userTags {userId, tagId}; photoAlbums {userId, photoName, description};
// photoImages {photoId, userId, imgName, description}, keyed by the id that db.addImage gave.
package com.torvilio.server;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the stub backend's friend, group, tag and album routes on a StubServer. All state
 * lives in the server's in-memory tables, and the static helpers below do the lookups that the
 * routes share.
 */
public class FriendRoutes {

	/**
	 * Each handler captures this one Db instance, so every route reads and changes the same
	 * tables.
	 */
	public static void register(final StubServer s) {
		final StubServer.Db db = s.db;

		// The home page: profile and counts of the session user.
		s.route("/mobileUser/getUserMsg.action", req -> {
			// Answers state -1, not 0, when no user is signed in.
			if (req.user == null)
				return StubServer.state(-1);
			int me = req.userId();
			JSONObject out = StubServer.state(1);
			// Each profile field named in AccountRoutes.PROFILE is copied, with "" for a field the
			// user row lacks.
			for (String k : AccountRoutes.PROFILE)
				out.put(k, req.user.optString(k, ""));
			// Counts follows of this user whose seen flag is still false. findMFans sets the flag
			// when the owner opens their fan list, so this count drops to 0 after that.
			int addedFans = 0;
			for (JSONObject f : db.rows("friends"))
				if (f.optInt("friendId") == me && !f.optBoolean("seen"))
					addedFans++;
			// Posts, new comments, replies, proposals and messages as the social area keeps them.
			JSONObject social = SocialRoutes.counts(db, me);
			// The social counts go in first, so any key that the lines below also set takes its
			// value from this route, not from SocialRoutes.
			for (java.util.Iterator<String> k = social.keys(); k.hasNext();) {
				String key = k.next();
				out.put(key, social.get(key));
			}
			return out.put("sex", req.user.optInt("sex", 1)).put("boldType", req.user.optInt("boldType", 0))
					.put("focusUserCount", followed(db, me).size())
					.put("fansCount", fans(db, me).size()).put("addedFansCount", addedFans)
					.put("tagCount", count(db, "userTags", "userId", me))
					.put("photoAlbumCount", count(db, "photoAlbums", "userId", me));
		});

		// Following.
		s.route("/friends/addFriend.action", req -> {
			// The target must exist and must not be the caller, and a caller must be signed in, or
			// the answer is state 0.
			int friendId = req.intParam("friendId", 0);
			if (req.user == null || friendId == req.userId() || db.get("users", friendId) == null)
				return StubServer.state(0);
			// Following someone twice keeps one row and still answers 1, which lets follow() treat
			// the first match as the only one.
			if (follow(db, req.userId(), friendId) == null)
				db.insert("friends", new JSONObject().put("userId", req.userId()).put("friendId", friendId)
						.put("remark", "").put("seen", false));
			return StubServer.state(1);
		});
		s.route("/friends/delFriend.action", req -> {
			JSONObject f = req.user == null ? null : follow(db, req.userId(), req.intParam("friendId", 0));
			if (f == null)
				return StubServer.state(0);
			// The follow row is removed by its id. The friend is then taken out of each of the
			// caller's groups, which keeps addMember's rule that group members are users the owner
			// follows.
			db.table("friends").remove(f.getInt("id"));
			for (JSONObject g : groupsOf(db, req.userId()))
				removeMember(db, g.getInt("id"), f.getInt("friendId"));
			return StubServer.state(1);
		});
		s.route("/friends/upFriendRemark.action", req -> {
			// Here the followed user's id arrives as userId, not friendId. An unsigned caller, or
			// a user the caller doesn't follow, gives state 0.
			JSONObject f = req.user == null ? null : follow(db, req.userId(), req.intParam("userId", 0));
			if (f == null)
				return StubServer.state(0);
			f.put("remark", req.param("remark", "").trim());
			return StubServer.state(1);
		});
		s.route("/mobileFriends/findMFriends.action", req -> {
			int uId = req.intParam("uId", 0);
			// Lists whom uId follows, paged by offset and maxsize. Each entry is built from the
			// caller's point of view, so isFocused and remark describe the caller's own follow of
			// that user.
			List<JSONObject> page = page(req, followed(db, uId));
			JSONArray dtos = new JSONArray();
			for (JSONObject u : page)
				dtos.put(friendDto(db, req.userId(), u));
			JSONObject out = new JSONObject().put("size", page.size()).put("friendDtos", dtos)
					.put("isUser", uId == req.userId() && req.user != null ? 1 : 0);
			if (out.getInt("isUser") == 1) {
				JSONArray groups = new JSONArray();
				for (JSONObject g : groupsOf(db, uId))
					groups.put(new JSONObject().put("id", g.getInt("id")).put("groupName", g.getString("groupName")));
				out.put("friendGroups", groups);
			}
			return out;
		});
		s.route("/mobileFriends/findMFans.action", req -> {
			int uId = req.intParam("uId", 0);
			List<JSONObject> page = page(req, fans(db, uId));
			JSONArray dtos = new JSONArray();
			// isFocused tells whether the caller follows each fan back.
			for (JSONObject u : page)
				dtos.put(new JSONObject().put("userDto", userDto(db, u))
						.put("isFocused", follow(db, req.userId(), u.getInt("id")) == null ? 0 : 1)
						.put("userId", u.getInt("id")).put("nickName", u.optString("nickName")));
			// The owner has now seen these fans: they no longer count as new.
			if (uId == req.userId())
				for (JSONObject f : db.rows("friends"))
					if (f.optInt("friendId") == uId)
						f.put("seen", true);
			return new JSONObject().put("size", page.size()).put("fanses", dtos);
		});
		s.route("/mobileFriends/searchUsers.action", req -> {
			String q = req.param("searchContent", "").trim();
			int offset = req.intParam("offset", 0), max = req.intParam("maxsize", 10);
			JSONObject exact = null;
			List<JSONObject> fuzzy = new ArrayList<JSONObject>();
			// A nickname equal to a non-empty query is the exact match and is kept out of the
			// fuzzy list. An empty query puts every user in the fuzzy list, since every string
			// contains "". When several users share the exact nickname, the last one in table
			// order is kept.
			for (JSONObject u : db.rows("users"))
				if (!q.isEmpty() && q.equals(u.optString("nickName")))
					exact = u;
				else if (u.optString("nickName").contains(q))
					fuzzy.add(u);
			// The client counts the exact match among the rows it holds, and sends that as offset.
			int from = Math.max(0, exact == null ? offset : offset - 1);
			JSONArray dtos = new JSONArray();
			for (int i = from; i < fuzzy.size() && i < from + max; i++)
				dtos.put(userDto(db, fuzzy.get(i)));
			// The exact match is reported only on the first page (offset 0), so a later page never
			// repeats it.
			JSONObject out = StubServer.state(1).put("hasAccurateUser", exact != null && offset == 0 ? 1 : 0)
					.put("fuzzyUserSize", dtos.length()).put("fuzzyUserDtos", dtos);
			if (out.getInt("hasAccurateUser") == 1)
				out.put("accurateUserDto", userDto(db, exact));
			return out;
		});

		// Friend groups of the session user and their members.
		s.route("/friends/findFriendGroup.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject maps = new JSONObject();
			List<JSONObject> groups = groupsOf(db, req.userId());
			// Groups go into an object keyed groupMap0, groupMap1 and so on, in table order, not
			// into an array.
			for (int i = 0; i < groups.size(); i++)
				maps.put("groupMap" + i, groupMap(groups.get(i)));
			return StubServer.state(1).put("size", groups.size()).put("groupMaps", maps);
		});
		s.route("/friends/addFriendGroup.action", req -> {
			String name = req.param("groupName", "").trim();
			if (req.user == null || name.isEmpty())
				return StubServer.state(0);
			// A group name the caller already uses gives state 2. Names are compared after
			// trimming, with exact case.
			if (group(db, req.userId(), name) != null)
				return StubServer.state(2);
			return StubServer.state(1).put("groupMap", groupMap(newGroup(db, req.userId(), name)));
		});
		s.route("/friends/upFriendGroup.action", req -> {
			JSONObject g = ownGroup(db, req, req.intParam("groupId", 0));
			String name = req.param("groupName", "").trim();
			// This route, and the others that answer "0" or "1", return a bare string instead of a
			// state object.
			if (g == null || name.isEmpty())
				return "0";
			g.put("groupName", name);
			return "1";
		});
		s.route("/friends/delFriendGroup.action", req -> {
			JSONObject g = ownGroup(db, req, req.intParam("groupId", 0));
			if (g == null)
				return "0";
			// Deleting a group drops its membership rows too. The users in it stay followed.
			db.table("friendGroups").remove(g.getInt("id"));
			for (JSONObject m : db.rows("groupMembers"))
				if (m.optInt("groupId") == g.getInt("id"))
					db.table("groupMembers").remove(m.getInt("id"));
			return "1";
		});
		// Both lists go through groupFriends; only the in flag differs.
		s.route("/mobileFriends/findInGroupFriends.action", req -> groupFriends(db, req, true));
		s.route("/mobileFriends/findNotInGroupFriends.action", req -> groupFriends(db, req, false));
		s.route("/friends/addMobileFriendsToGroup.action", req -> {
			if (req.user == null)
				return StubServer.state(0);
			// groupIds carries a single id here. Above 0, it names an existing group of the
			// caller. Otherwise a new group is made from groupName, which is refused when the name
			// is empty or already used.
			int groupId = req.intParam("groupIds", 0);
			JSONObject g;
			if (groupId > 0) {
				g = ownGroup(db, req, groupId);
			} else {
				String name = req.param("groupName", "").trim();
				g = name.isEmpty() || group(db, req.userId(), name) != null ? null : newGroup(db, req.userId(), name);
			}
			if (g == null)
				return StubServer.state(0);
			// Each repeated friendIds value goes through addMember, which skips users the caller
			// doesn't follow and users already in the group. A non-numeric id makes
			// Integer.parseInt throw.
			for (String id : all(req, "friendIds"))
				addMember(db, req.userId(), g.getInt("id"), Integer.parseInt(id));
			// An existing group answers state 1. A new one answers state 2 with the group's id and
			// name, so the client can show it.
			return groupId > 0 ? StubServer.state(1) : StubServer.state(2).put("friendGroup", groupMap(g));
		});
		s.route("/mobileFriends/delMFriendToGroup.action", req -> {
			JSONObject g = ownGroup(db, req, req.intParam("groupId", 0));
			// Answers "1" only when the caller owns the group and the friend was a member of it.
			return g != null && removeMember(db, g.getInt("id"), req.intParam("friendId", 0)) ? "1" : "0";
		});
		s.route("/mobileFriends/upFriendToGroups.action", req -> {
			int friendId = req.intParam("friendId", 0);
			if (req.user == null || follow(db, req.userId(), friendId) == null)
				return "0";
			// Additions run before removals, so a group id in both lists ends without the friend.
			// Ids of groups the caller doesn't own are skipped in both loops.
			for (String id : all(req, "addGroupIds"))
				if (ownGroup(db, req, Integer.parseInt(id)) != null)
					addMember(db, req.userId(), Integer.parseInt(id), friendId);
			for (String id : all(req, "removeGroupIds"))
				if (ownGroup(db, req, Integer.parseInt(id)) != null)
					removeMember(db, Integer.parseInt(id), friendId);
			return "1";
		});

		// Tags.
		s.route("/mobileUseTag/findMUserTags.action", req -> {
			// Anyone's tags can be read by userId; no sign-in is checked here.
			JSONArray dtos = new JSONArray();
			for (JSONObject ut : db.rows("userTags"))
				if (ut.optInt("userId") == req.intParam("userId", 0))
					dtos.put(userTagDto(db, ut));
			return new JSONObject().put("userTagSize", dtos.length()).put("userTagDtos", dtos);
		});
		s.route("/mobileUseTag/addMUserTag.action", req -> {
			if (req.user == null)
				return StubServer.state(0);
			// An existing tagId wins, and tagContent is then ignored. Otherwise a tag with the
			// same text is reused or a new one is made, so tags added this way never repeat a
			// text.
			JSONObject tag = db.get("tags", req.intParam("tagId", 0));
			String content = req.param("tagContent", "").trim();
			if (tag == null && !content.isEmpty()) {
				for (JSONObject t : db.rows("tags"))
					if (content.equals(t.optString("tagContent")))
						tag = t;
				if (tag == null)
					tag = db.insert("tags", new JSONObject().put("tagContent", content));
			}
			if (tag == null)
				return StubServer.state(0);
			// A tag the user already has gives state 2 and adds nothing.
			for (JSONObject ut : db.rows("userTags"))
				if (ut.optInt("userId") == req.userId() && ut.optInt("tagId") == tag.getInt("id"))
					return StubServer.state(2);
			JSONObject ut = db.insert("userTags", new JSONObject().put("userId", req.userId()).put("tagId", tag.getInt("id")));
			return StubServer.state(1).put("userTagDto", userTagDto(db, ut));
		});
		s.route("/mobileUseTag/refreshUserNoAddedTags.action", req -> {
			JSONArray tags = new JSONArray();
			// Lists up to 10 tags, in table order, that the session user has not added. The
			// labelled continue skips a tag as soon as one of the user's rows matches it. The tag
			// rows go out exactly as they are stored.
			outer: for (JSONObject t : db.rows("tags")) {
				for (JSONObject ut : db.rows("userTags"))
					if (ut.optInt("userId") == req.userId() && ut.optInt("tagId") == t.getInt("id"))
						continue outer;
				if (tags.length() < 10)
					tags.put(t);
			}
			return new JSONObject().put("tagSize", tags.length()).put("tags", tags);
		});
		s.route("/userTag/delUserTag.action", req -> {
			JSONObject ut = db.get("userTags", req.intParam("userTagId", 0));
			// Only the tag's owner may remove it. The tag row itself stays in the tags table.
			if (req.user == null || ut == null || ut.optInt("userId") != req.userId())
				return StubServer.state(0);
			db.table("userTags").remove(ut.getInt("id"));
			return StubServer.state(1);
		});

		// Albums ("photo") and their images.
		s.route("/img/findPhotoAlbums.action", req -> {
			List<JSONObject> albums = new ArrayList<JSONObject>();
			for (JSONObject a : db.rows("photoAlbums"))
				if (a.optInt("userId") == req.intParam("userId", 0))
					albums.add(a);
			JSONArray out = new JSONArray();
			// A maxsize of 0, which is also the default here, returns every album unpaged. Any
			// other value pages as page() does, whose own default would be 10.
			for (JSONObject a : req.intParam("maxsize", 0) == 0 ? albums : page(req, albums))
				out.put(album(db, a));
			return new JSONObject().put("size", out.length()).put("photoAlbums", out);
		});
		s.route("/img/addMPhoto.action", req -> {
			String name = req.param("photoName", "").trim();
			if (req.user == null || name.isEmpty())
				return StubServer.state(0);
			JSONObject a = db.insert("photoAlbums", new JSONObject().put("userId", req.userId()).put("photoName", name)
					.put("description", req.param("photoDes", "")));
			return StubServer.state(1).put("photo", album(db, a));
		});
		s.route("/img/upPhoto.action", req -> {
			// The same path renames an album (photoName, photoDes, photoId) or an image (imageName,
			// imageDes, imageId).
			boolean image = req.param("imageId") != null;
			// Whether imageId is present picks the table, the id parameter and the field names
			// below. The row must belong to the caller, and the new name must not be empty after
			// trimming.
			JSONObject row = db.get(image ? "photoImages" : "photoAlbums", req.intParam(image ? "imageId" : "photoId", 0));
			String name = req.param(image ? "imageName" : "photoName", "").trim();
			if (req.user == null || row == null || row.optInt("userId") != req.userId() || name.isEmpty())
				return "0";
			// Albums keep their name in photoName and images in imgName. The description is
			// replaced, with "" when none is sent.
			row.put(image ? "imgName" : "photoName", name).put("description", req.param(image ? "imageDes" : "photoDes", ""));
			return "1";
		});
		s.route("/img/delPhoto.action", req -> {
			JSONObject a = db.get("photoAlbums", req.intParam("photoId", 0));
			if (req.user == null || a == null || a.optInt("userId") != req.userId())
				return "0";
			// Removing an album also deletes each of its images, both the row and the stored
			// bytes, through deleteImage.
			db.table("photoAlbums").remove(a.getInt("id"));
			for (JSONObject img : images(db, a.getInt("id")))
				deleteImage(db, img);
			return "1";
		});
		s.route("/img/findMPhotoImags.action", req -> {
			JSONArray out = new JSONArray();
			// Returns the stored image rows themselves, paged. No owner or sign-in check applies
			// here.
			for (JSONObject img : page(req, images(db, req.intParam("photoId", 0))))
				out.put(img);
			return new JSONObject().put("size", out.length()).put("images", out);
		});
		s.route("/img/findAllPhotoImags.action", req -> {
			JSONObject maps = new JSONObject();
			List<JSONObject> imgs = images(db, req.intParam("photoId", 0));
			for (int i = 0; i < imgs.size(); i++)
				maps.put("imgMap" + i, new JSONObject().put("id", imgs.get(i).getInt("id")));
			return new JSONObject().put("imgMaps", maps);
		});
		s.route("/img/loadMobileImg.action", req -> {
			JSONObject a = db.get("photoAlbums", req.intParam("photoId", 0));
			if (req.user == null || a == null || a.optInt("userId") != req.userId() || req.files.isEmpty())
				return StubServer.state(0);
			JSONArray out = new JSONArray();
			for (StubServer.Upload u : req.files) {
				// The id that addImage returns is also the image row's key, so deleteImage can
				// drop the row and the bytes with one id. A file with no name gets an empty
				// imgName.
				int id = db.addImage(u.data);
				JSONObject img = new JSONObject().put("id", id).put("photoId", a.getInt("id")).put("userId", req.userId())
						.put("imgName", u.fileName == null ? "" : u.fileName).put("description", "");
				db.table("photoImages").put(id, img);
				out.put(img);
			}
			return StubServer.state(1).put("images", out);
		});
		s.route("/img/delImage.action", req -> {
			JSONObject img = db.get("photoImages", req.intParam("imgId", 0));
			if (req.user == null || img == null || img.optInt("userId") != req.userId())
				return "0";
			deleteImage(db, img);
			return "1";
		});
	}

	/** Every value of a parameter that the query string repeats (friendIds=1&friendIds=2). */
	static List<String> all(StubServer.Request req, String name) throws Exception {
		// Only the query string is read. Example: "friendIds=1&friendIds=&friendIds=%202" gives
		// ["1", "2"], because the empty value fails the length check and the last value is
		// URL-decoded and then trimmed.
		List<String> out = new ArrayList<String>();
		if (req.query != null)
			for (String pair : req.query.split("&"))
				if (pair.startsWith(name + "=") && pair.length() > name.length() + 1)
					out.add(URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8").trim());
		return out;
	}

	/** The offset/maxsize slice of a list. */
	static List<JSONObject> page(StubServer.Request req, List<JSONObject> rows) {
		// Example: offset 8 and maxsize 5 over 10 rows give rows 8 and 9. A negative offset counts
		// as 0, and a negative maxsize or an offset past the end gives an empty list. The result
		// is a subList view of rows, not a copy.
		int from = Math.max(0, req.intParam("offset", 0)), max = req.intParam("maxsize", 10);
		return rows.subList(Math.min(from, rows.size()), Math.min(rows.size(), from + Math.max(max, 0)));
	}

	/**
	 * Returns the first follow row from userId to friendId, or null. addFriend keeps at most one
	 * row per pair.
	 */
	static JSONObject follow(StubServer.Db db, int userId, int friendId) {
		for (JSONObject f : db.rows("friends"))
			if (f.optInt("userId") == userId && f.optInt("friendId") == friendId)
				return f;
		return null;
	}

	/** The users whom userId follows, in the order followed. */
	static List<JSONObject> followed(StubServer.Db db, int userId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		// Follow rows whose followed user no longer has a users row are skipped.
		for (JSONObject f : db.rows("friends"))
			if (f.optInt("userId") == userId && db.get("users", f.optInt("friendId")) != null)
				out.add(db.get("users", f.optInt("friendId")));
		return out;
	}

	/** The users who follow userId. */
	static List<JSONObject> fans(StubServer.Db db, int userId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		// Follow rows whose follower no longer has a users row are skipped.
		for (JSONObject f : db.rows("friends"))
			if (f.optInt("friendId") == userId && db.get("users", f.optInt("userId")) != null)
				out.add(db.get("users", f.optInt("userId")));
		return out;
	}

	static int count(StubServer.Db db, String table, String field, int value) {
		int n = 0;
		for (JSONObject r : db.rows(table))
			if (r.optInt(field) == value)
				n++;
		return n;
	}

	static int owner(JSONObject post) {
		// A post's owner is its userId, or its postUserId when userId is absent. A null post, or a
		// post with neither field, gives 0.
		return post == null ? 0 : post.optInt("userId", post.optInt("postUserId"));
	}

	static int postCount(StubServer.Db db, int me) {
		int n = 0;
		// A post with no postState counts as state 0 and is included; only negative states are
		// left out.
		for (JSONObject p : db.rows("posts"))
			if (owner(p) == me && p.optInt("postState") >= 0)
				n++;
		return n;
	}

	/** A user as search and fan lists show it: {user:{id,nickName}, userInfo:{counts, introduction}}. */
	static JSONObject userDto(StubServer.Db db, JSONObject u) throws Exception {
		int id = u.getInt("id");
		return new JSONObject().put("user", new JSONObject().put("id", id).put("nickName", u.optString("nickName")))
				.put("userInfo", new JSONObject().put("focusUserCount", followed(db, id).size())
						.put("fansCount", fans(db, id).size()).put("postCount", postCount(db, id))
						.put("introduction", u.isNull("introduction") ? "" : u.optString("introduction")));
	}

	/** A user as the friends and group lists show it, seen by the viewer. */
	static JSONObject friendDto(StubServer.Db db, int viewer, JSONObject u) throws Exception {
		int id = u.getInt("id");
		JSONObject f = follow(db, viewer, id);
		JSONArray groupIds = new JSONArray();
		// Collects the ids of the viewer's groups that hold this user, so the client can mark
		// them.
		for (JSONObject g : groupsOf(db, viewer))
			if (member(db, g.getInt("id"), id) != null)
				groupIds.put(g.getInt("id"));
		// The counts and introduction are taken from userDto, so both shapes agree. The same id is
		// sent as both userId and id.
		JSONObject info = userDto(db, u).getJSONObject("userInfo");
		return new JSONObject().put("userId", id).put("id", id).put("nickName", u.optString("nickName"))
				.put("user", new JSONObject().put("userId", id).put("nickName", u.optString("nickName")))
				.put("focusUserCount", info.getInt("focusUserCount")).put("fansCount", info.getInt("fansCount"))
				.put("postCount", info.getInt("postCount")).put("introduction", info.getString("introduction"))
				.put("isFocused", f == null ? 0 : 1).put("remark", f == null ? "" : f.optString("remark"))
				.put("friendGroupIds", groupIds);
	}

	static List<JSONObject> groupsOf(StubServer.Db db, int userId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject g : db.rows("friendGroups"))
			if (g.optInt("userId") == userId)
				out.add(g);
		return out;
	}

	static JSONObject group(StubServer.Db db, int userId, String name) {
		// Names must match exactly. The first of the user's groups with that name is returned.
		for (JSONObject g : groupsOf(db, userId))
			if (name.equals(g.optString("groupName")))
				return g;
		return null;
	}

	/** The session user's group of that id, or null. */
	static JSONObject ownGroup(StubServer.Db db, StubServer.Request req, int groupId) {
		JSONObject g = db.get("friendGroups", groupId);
		// Gives null when no one is signed in, the group doesn't exist, or it belongs to another
		// user. The routes use this as their ownership check.
		return req.user != null && g != null && g.optInt("userId") == req.userId() ? g : null;
	}

	static JSONObject newGroup(StubServer.Db db, int userId, String name) throws Exception {
		return db.insert("friendGroups", new JSONObject().put("userId", userId).put("groupName", name));
	}

	static JSONObject groupMap(JSONObject g) throws Exception {
		return new JSONObject().put("id", g.getInt("id")).put("groupName", g.getString("groupName"));
	}

	static JSONObject member(StubServer.Db db, int groupId, int friendId) {
		for (JSONObject m : db.rows("groupMembers"))
			if (m.optInt("groupId") == groupId && m.optInt("friendId") == friendId)
				return m;
		return null;
	}

	/** Only users whom the group's owner follows become members. */
	static void addMember(StubServer.Db db, int owner, int groupId, int friendId) throws Exception {
		// Adding the same member twice keeps one membership row.
		if (follow(db, owner, friendId) != null && member(db, groupId, friendId) == null)
			db.insert("groupMembers", new JSONObject().put("groupId", groupId).put("friendId", friendId));
	}

	static boolean removeMember(StubServer.Db db, int groupId, int friendId) {
		JSONObject m = member(db, groupId, friendId);
		// Returns whether a row was removed, which delMFriendToGroup turns into "1" or "0".
		if (m != null)
			db.table("groupMembers").remove(m.optInt("id"));
		return m != null;
	}

	/** The group's members, or the session user's followed users outside it (all of them for group 0). */
	static JSONObject groupFriends(StubServer.Db db, StubServer.Request req, boolean in) throws Exception {
		int groupId = req.intParam("groupId", 0);
		// A signed-in caller is needed. A positive groupId, or a request for members, also needs a
		// group the caller owns, so group 0 is accepted only for the list of users outside it.
		if (req.user == null || (groupId > 0 || in) && ownGroup(db, req, groupId) == null)
			return StubServer.state(0);
		List<JSONObject> users = new ArrayList<JSONObject>();
		for (JSONObject u : followed(db, req.userId()))
			if ((member(db, groupId, u.getInt("id")) != null) == in)
				users.add(u);
		JSONArray dtos = new JSONArray();
		for (JSONObject u : page(req, users))
			dtos.put(friendDto(db, req.userId(), u));
		return StubServer.state(1).put("size", dtos.length()).put("friendDtos", dtos);
	}

	static JSONObject userTagDto(StubServer.Db db, JSONObject ut) throws Exception {
		// Builds {userTag:{id}, tag:{id, tagContent}} from a userTags row and the tag it points
		// to.
		JSONObject t = db.get("tags", ut.getInt("tagId"));
		return new JSONObject().put("userTag", new JSONObject().put("id", ut.getInt("id")))
				.put("tag", new JSONObject().put("id", t.getInt("id")).put("tagContent", t.getString("tagContent")));
	}

	/** The album's images, in upload order. */
	static List<JSONObject> images(StubServer.Db db, int photoId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject img : db.rows("photoImages"))
			if (img.optInt("photoId") == photoId)
				out.add(img);
		return out;
	}

	/** An album with its cover: the latest image, 0 when it has none. */
	static JSONObject album(StubServer.Db db, JSONObject a) throws Exception {
		// The cover is the last of the album's images in table order. An album with no images
		// sends 0.
		List<JSONObject> imgs = images(db, a.getInt("id"));
		return new JSONObject().put("id", a.getInt("id")).put("photoName", a.optString("photoName"))
				.put("description", a.optString("description"))
				.put("coverImgId", imgs.isEmpty() ? 0 : imgs.get(imgs.size() - 1).getInt("id"));
	}

	static void deleteImage(StubServer.Db db, JSONObject img) {
		db.table("photoImages").remove(img.optInt("id"));
		// The image row and its stored bytes share one id, so both are removed together.
		db.images.remove(img.optInt("id"));
	}
}
