// Backend stand-in: QR codes, visions, encounters and direction process (see StubServer).
package com.torvilio.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class VisionRoutes {

	/** What a QR code holds: a link that the app's scanner and its deep link (QrCodeActivity) both read. */
	static final String QR_LINK = "http://www.scanapp.example/qrCode.html";
	static final int QR_SIZE = 256;
	/** A vision is a track of this type; its encounter records go out with taskType 3. */
	static final int VISION_TRACK_TYPE = 6;

	public static void register(final StubServer s) {
		final StubServer.Db db = s.db;
		s.route("/mobileTask/getUserTask.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject t = db.get("tasks", req.intParam("taskId", 0));
			if (t == null)
				return StubServer.state(0);
			return StubServer.state(1).put("taskId", t.getInt("id")).put("taskUserId", t.optInt("userId"))
					.put("topic", t.optString("topic")).put("taskType", t.optInt("taskType", 0));
		});
		s.route("/mobileFile/getUserTrackItem.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject t = db.get("tracks", req.intParam("trackItemId", 0));
			if (t == null)
				return StubServer.state(0);
			return StubServer.state(1).put("trackItemId", t.getInt("id")).put("trackUserId", t.optInt("userId"))
					.put("content", t.optString("content")).put("trackType", t.optInt("trackType", 0));
		});
		s.route("/img/get-qrcode", req -> {
			int taskId = req.intParam("taskId", 0), trackItemId = req.intParam("trackItemId", 0);
			String text;
			if (db.get("tasks", taskId) != null)
				text = QR_LINK + "?qrType=1&taskId=" + taskId;
			else if (db.get("tracks", trackItemId) != null)
				text = QR_LINK + "?qrType=2&trackItemId=" + trackItemId;
			else
				return null;
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		});
		s.route("/mobileVision/findVisions.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			List<JSONObject> found = new ArrayList<JSONObject>();
			int modules = req.intParam("moduleCount", 0);
			for (JSONObject v : db.rows("visions")) {
				double lat = v.getDouble("latitude"), lng = v.getDouble("longitude");
				boolean in = false;
				if (modules == 0)
					in = distance(lat, lng, num(req, "centerLat"), num(req, "centerLng")) <= num(req, "radius");
				for (int i = 0; i < modules && !in; i++)
					in = lat >= num(req, "minLat" + i) && lat <= num(req, "maxLat" + i) && lng >= num(req, "minLng" + i)
							&& lng <= num(req, "maxLng" + i);
				if (in)
					found.add(v);
			}
			int offset = Math.min(req.intParam("offset", 0), found.size()), max = req.intParam("maxsize", 0);
			found = found.subList(offset, max > 0 ? Math.min(found.size(), offset + max) : found.size());
			return StubServer.state(1).put("size", found.size()).put("visions", StubServer.array(found));
		});
		s.route("/mobileVision/addVision.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			String description = req.param("description", "").trim();
			if (description.isEmpty() || req.files.isEmpty())
				return StubServer.state(0);
			// A vision is kept as a public track of its own, holding its photos as records.
			JSONObject track = db.insert("tracks", new JSONObject().put("userId", req.userId()).put("content", description)
					.put("startTime", Util.now()).put("endTime", "").put("visibleRight", -1).put("isJoinedToAggrAndRank", 0)
					.put("fatherTrackItemId", 0).put("trackType", VISION_TRACK_TYPE).put("createTime", Util.now()));
			JSONObject vision = new JSONObject().put("userId", req.userId()).put("trackItemId", track.getInt("id"))
					.put("description", description).put("addrStr", req.param("addrStr", "")).put("type", req.intParam("type", 0))
					.put("rotationMatrix", req.param("rotationMatrix", "")).put("imageId", db.addImage(req.files.get(0).data))
					.put("createTime", Util.now());
			for (String k : new String[] { "latitude", "longitude", "heightToGround", "xRotation", "yRotation", "zRotation" })
				vision.put(k, num(req, k));
			db.insert("visions", vision);
			addRecord(db, req, track.getInt("id"), description, vision.getInt("imageId"));
			// The new vision is where the user stands, so it can be caught at once.
			return StubServer.state(1).put("vision", new JSONObject(vision.toString()).put("canCatch", true));
		});
		s.route("/mobileTask/addVisionRecord.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject track = db.get("tracks", req.intParam("trackItemId", 0));
			if (track == null || req.files.isEmpty())
				return StubServer.state(0);
			JSONObject record = addRecord(db, req, track.getInt("id"), req.param("recordContent", ""), db.addImage(req.files.get(0).data));
			RecordRoutes.post(db, record, track, req);
			return StubServer.state(1).put("record", record);
		});
		s.route("/mobileTask/findLatestRecords.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject track = db.get("tracks", req.intParam("trackItemId", 0));
			if (track == null)
				return StubServer.state(0);
			List<JSONObject> records = new ArrayList<JSONObject>();
			for (JSONObject r : db.rows("records"))
				if (r.optInt("trackItemId") == track.getInt("id"))
					records.add(r);
			// The latest maxsize records, oldest first.
			records = records.subList(Math.max(0, records.size() - req.intParam("maxsize", 3)), records.size());
			JSONArray out = new JSONArray();
			for (JSONObject r : records)
				out.put(new JSONObject().put("recordData", r.optString("recordData")).put("userId", r.optInt("userId"))
						.put("userName", nickName(db, r.optInt("userId"))).put("recordContent", r.optString("recordContent"))
						.put("createTime", r.optString("createTime")));
			return StubServer.state(1).put("createTime", track.optString("createTime")).put("content", track.optString("content"))
					.put("taskId", 0).put("size", out.length()).put("recordDatas", out);
		});
		s.route("/mobileTask/findEncounterRecords.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONArray out = new JSONArray();
			for (JSONObject r : db.rows("records")) {
				double lat = r.optDouble("latitude", Double.NaN), lng = r.optDouble("longitude", Double.NaN);
				boolean isTrack = r.optInt("trackItemId") > 0;
				JSONObject owner = isTrack ? db.get("tracks", r.optInt("trackItemId")) : db.get("tasks", r.optInt("taskId"));
				// Records of what everyone may see, and the user's own, within the radius.
				if (owner == null || Double.isNaN(lat) || Double.isNaN(lng)
						|| owner.optInt("visibleRight") != -1 && owner.optInt("userId") != req.userId()
						|| distance(lat, lng, num(req, "latitude"), num(req, "longitude")) > num(req, "radius"))
					continue;
				int taskType = isTrack ? (owner.optInt("trackType") == VISION_TRACK_TYPE ? 3 : 0) : owner.optInt("taskType", 0);
				out.put(new JSONObject().put("recordId", r.getInt("id")).put("isTrack", isTrack ? 1 : 0)
						.put("taskId", r.optInt("taskId")).put("trackItemId", r.optInt("trackItemId"))
						.put("taskUserId", owner.optInt("userId"))
						.put("taskTopic", owner.optString(isTrack ? "content" : "topic")).put("taskType", taskType)
						.put("createTime", r.optString("createTime")).put("isVisibleFlag", r.optInt("isVisibleFlag", 0))
						.put("recordUserId", r.optInt("userId")).put("recordUserName", nickName(db, r.optInt("userId")))
						.put("recordContent", r.optString("recordContent")).put("recordData", r.optString("recordData"))
						.put("latitude", lat).put("longitude", lng));
			}
			return StubServer.state(1).put("size", out.length()).put("encounterRecordDatas", out);
		});
	}

	/** A track record with the uploaded photo and the place it was taken. */
	static JSONObject addRecord(StubServer.Db db, StubServer.Request req, int trackItemId, String content, int imageId)
			throws Exception {
		return db.insert("records", new JSONObject().put("userId", req.userId()).put("taskId", 0)
				.put("trackItemId", trackItemId).put("recordContent", content)
				.put("recordData", "5:" + imageId).put("beginTimeOfCover", Util.now())
				.put("createTime", Util.now()).put("latitude", num(req, "latitude")).put("longitude", num(req, "longitude"))
				.put("addrStr", req.param("addrStr", "")));
	}

	static String nickName(StubServer.Db db, int userId) {
		JSONObject u = db.get("users", userId);
		return u == null ? "" : u.optString("nickName");
	}

	static double num(StubServer.Request req, String name) {
		try {
			return Double.parseDouble(req.param(name, "0").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Great-circle distance in metres between two latitude/longitude points (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, a)));
	}
}
