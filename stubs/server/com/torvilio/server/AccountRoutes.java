// Backend stand-in: accounts, sessions, profile, face image, feedback and the newest version (see StubServer).
package com.torvilio.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class AccountRoutes {

	static final String[] PROFILE = { "introduction", "location", "birthday", "hobby", "email", "MSN", "QQ",
			"telephone", "mobilephone" };

	public static void register(final StubServer s) {
		final StubServer.Db db = s.db;
		s.route("/mobileUser/mobileRegist.action", req -> {
			String nick = req.param("nickName", "").trim(), account = req.param("userAccount", "").trim();
			JSONObject out = new JSONObject().put("userId", 0).put("sessionId", "").put("isBind", 0);
			if (nick.isEmpty() || account.isEmpty())
				return out.put("state", 0);
			for (JSONObject u : db.rows("users")) {
				if (nick.equals(u.optString("nickName")))
					return out.put("state", -1);
				if (account.equalsIgnoreCase(u.optString("userAccount")))
					return out.put("state", -2);
			}
			JSONObject u = newUser(db, nick);
			u.put("userAccount", account).put("passWord", req.param("passWord", "")).put("isBind", 1);
			return out.put("state", 1).put("userId", u.getInt("id")).put("sessionId", req.login(u)).put("isBind", 1);
		});
		s.route("/mobileUser/login.action", req -> {
			String account = req.param("userAccount", "").trim(), pass = req.param("passWord", "");
			for (JSONObject u : db.rows("users"))
				if ((account.equalsIgnoreCase(u.optString("userAccount")) || account.equals(u.optString("nickName")))
						&& !pass.isEmpty() && pass.equals(u.optString("passWord")))
					return loginAnswer(req, u);
			return new JSONObject().put("userId", 0).put("sessionId", "").put("userName", "").put("isBind", 0);
		});
		s.route("/mobileUser/sinnaMobileUserLogin.action", req -> {
			String idstr = req.param("idstr", "");
			JSONObject found = null;
			for (JSONObject u : db.rows("users"))
				if (!idstr.isEmpty() && idstr.equals(u.optString("sinaId")))
					found = u;
			if (found == null && req.param("name") != null && !idstr.isEmpty()) {
				String name = req.param("name");
				for (JSONObject u : db.rows("users"))
					if (name.equals(u.optString("nickName")))
						name = name + "_" + idstr;
				found = newUser(db, name).put("sinaId", idstr).put("isBind", 0)
						.put("location", req.param("location", "")).put("introduction", req.param("sign", ""))
						.put("sex", "m".equals(req.param("gender")) ? 1 : 0);
			}
			if (found == null)
				return new JSONObject().put("userId", 0).put("sessionId", "").put("userName", "").put("isBind", 0);
			return loginAnswer(req, found);
		});
		// The Sina profile look-up that Login makes after the sign-in stand-in's authorisation.
		s.route("/2/users/show.json", req -> {
			String uid = req.param("uid", "");
			// The profile is built from the uid alone: gender is always "m", the screen name is
			// "weibo" followed by the uid, and description, location and avatar are empty. The
			// public Weibo service instead returns the account's own profile.
			return new JSONObject().put("idstr", uid).put("gender", "m").put("screen_name", "weibo" + uid)
					.put("description", "").put("location", "").put("avatar_large", "");
		});
		// The Sina status post that sharing makes (SinaWeiboUtil.update): kept, answered with its id.
		s.route("/2/statuses/update.json", req -> {
			if (req.param("access_token", "").isEmpty() || req.param("status", "").trim().isEmpty())
				return new JSONObject().put("error_code", 21301);
			return db.insert("weiboStatuses", new JSONObject().put("status", req.param("status"))
					.put("token", req.param("access_token")).put("lat", req.param("lat", "")).put("long", req.param("long", "")));
		});
		s.route("/mobileUser/logout.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			req.logout();
			return StubServer.state(1);
		});
		s.route("/mobileUser/getUserInfo.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			JSONObject out = StubServer.state(1);
			for (String k : PROFILE)
				out.put(k, req.user.optString(k, ""));
			return out.put("sex", req.user.optInt("sex", 1)).put("boldType", req.user.optInt("boldType", 0));
		});
		s.route("/mobileUser/upMUserInfo.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			for (String k : PROFILE)
				req.user.put(k, req.param(k, ""));
			req.user.put("sex", req.intParam("sex", 1)).put("boldType", req.intParam("boldType", 0));
			return StubServer.state(1);
		});
		s.route("/mobileUser/upMPassWord.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			if (!req.param("password", "").equals(req.user.optString("passWord")))
				return StubServer.state(0);
			req.user.put("passWord", req.param("upassword", ""));
			return StubServer.state(1);
		});
		s.route("/mobileUser/upMUserAccount.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			String account = req.param("userAccount", "").trim(), nick = req.param("nickName", "").trim();
			if (account.isEmpty() || nick.isEmpty())
				return StubServer.state(0);
			for (JSONObject u : db.rows("users"))
				if (u != req.user && (account.equalsIgnoreCase(u.optString("userAccount")) || nick.equals(u.optString("nickName"))))
					return StubServer.state(0);
			req.user.put("userAccount", account).put("nickName", nick).put("passWord", req.param("password", ""))
					.put("isBind", 1);
			return StubServer.state(1);
		});
		s.route("/img/upMUserFace.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			if (req.files.isEmpty())
				return StubServer.state(0);
			req.user.put("faceImageId", db.addImage(req.files.get(0).data));
			return StubServer.state(1);
		});
		s.route("/img/getImg.action", req -> {
			// An album image (or its thumbnail) by id; none for an album without images.
			if (req.param("imgId") != null)
				return db.images.get(req.intParam("imgId", 0));
			JSONObject u = db.get("users", req.intParam("userId", 0));
			if (u != null && u.has("faceImageId"))
				return db.images.get(u.getInt("faceImageId"));
			// A vision's photo (VisionRoutes keeps it as the vision's imageId).
			JSONObject v = db.get("visions", req.intParam("visionId", 0));
			if (v != null)
				return db.images.get(v.getInt("imageId"));
			return solidPng(0xFF90A4AE, 48);
		});
		s.route("/feedback/addMFeedback.action", req -> {
			if (req.user == null)
				return StubServer.state(-1);
			String text = req.param("feedbackContent", "");
			if (text.trim().isEmpty())
				return StubServer.state(0);
			db.insert("feedback", new JSONObject().put("userId", req.userId()).put("feedbackContent", text)
					.put("type", req.intParam("type", 1)).put("time", Util.now()));
			return StubServer.state(1);
		});
		// The newest version: the setting torvilio.newestVersion ("name;url;description"), else the app's own.
		s.route("/mobileUser/findNewestVersion.action", req -> {
			String[] v = System.getProperty("torvilio.newestVersion", "").split(";", 3);
			if (v.length < 3) {
				Matcher m = Pattern.compile("android:versionName=\"([^\"]*)\"")
						.matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
				v = new String[] { m.find() ? m.group(1) : "", "", "" };
			}
			return StubServer.state(1).put("versionName", v[0]).put("updateUrl", v[1]).put("description", v[2]);
		});
	}

	static JSONObject newUser(StubServer.Db db, String nick) throws Exception {
		return db.insert("users", new JSONObject().put("nickName", nick).put("sex", 1).put("boldType", 0));
	}

	static JSONObject loginAnswer(StubServer.Request req, JSONObject u) throws Exception {
		return new JSONObject().put("userId", u.getInt("id")).put("sessionId", req.login(u))
				.put("userName", u.optString("nickName")).put("isBind", u.optInt("isBind"));
	}

	/** A plain square PNG of one colour: the default face and image placeholder. */
	static byte[] solidPng(int argb, int size) throws Exception {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				img.setRGB(x, y, argb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
