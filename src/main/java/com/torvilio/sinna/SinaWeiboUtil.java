// Stand-in for the Sina Weibo sign-in: there is no Sina app or account here, so auth() grants at
// once a token for a user id that stays the same on this device, and the app's own code then
// runs on as after a real Sina authorisation (SINNA_INFO preferences, users/show, server login).
package com.torvilio.sinna;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.MD5Util;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.WeiboListener;

import java.util.HashMap;
import java.util.Map;

public class SinaWeiboUtil {
	static final String LOG_TAG = "SinaWeiboUtil";
	/** A grant lasts seven days. */
	private static final long EXPIRES_IN = 7L * 24 * 60 * 60 * 1000;
	private static SinaWeiboUtil instance;
	/** Hands a Sina app's authorisation result on; no Sina app answers here, so it stays null. */
	public static SsoHandler mSsoHandler;
	private Context context;

	private SinaWeiboUtil(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized SinaWeiboUtil getInstance(Context context, Handler handler) {
		if (instance == null) {
			instance = new SinaWeiboUtil(context);
		}
		// The application context, kept current for hosts that start the application anew.
		instance.context = context.getApplicationContext();
		return instance;
	}

	/** Authorises this device's user and stores the token, uid and expiry time (ms). */
	public void auth(WeiboListener listener) {
		String uid = getDeviceUid();
		long expiresTime = System.currentTimeMillis() + EXPIRES_IN;
		String token = MD5Util.MD5(uid + ":" + System.currentTimeMillis());
		PreferenceUtil.putString(context, "SINNA_INFO", "SINA_ACCESS_TOKEN", token);
		PreferenceUtil.putString(context, "SINNA_INFO", "SINA_UID", uid);
		PreferenceUtil.putLong(context, "SINNA_INFO", "SINA_EXPIRES_TIME", expiresTime);
		Log.i(LOG_TAG, "auth,uid:" + uid);
		listener.onResult();
	}

	/** Tells the listener whether the stored token is still valid. */
	public void initSinaWeibo(WeiboListener listener) {
		Oauth2AccessToken accessToken = new Oauth2AccessToken(
				PreferenceUtil.getString(context, "SINNA_INFO", "SINA_ACCESS_TOKEN"),
				PreferenceUtil.getString(context, "SINNA_INFO", "SINA_UID"),
				PreferenceUtil.getLong(context, "SINNA_INFO", "SINA_EXPIRES_TIME"));
		listener.init(accessToken.isSessionValid());
	}

	public void logout(WeiboListener listener) {
		Log.i(LOG_TAG, "logout");
		listener.onResult();
	}

	/** Posts a status with the position to statuses/update (sent where HttpUtil's setting says). */
	public void update(final String text, final String lat, final String lon) {
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("access_token", PreferenceUtil.getString(context, "SINNA_INFO", "SINA_ACCESS_TOKEN"));
				params.put("status", text);
				params.put("lat", lat);
				params.put("long", lon);
				try {
					String result = HttpUtil.postRequest("https://api.weibo.com/2/statuses/update.json", params);
					Log.i(LOG_TAG, "update,result:" + result);
				} catch (Exception e) {
					Log.e(LOG_TAG, "update failed", e);
				}
			}
		}.start();
	}

	/** A Sina-style numeric user id derived from this device's id, the same on every sign-in. */
	private String getDeviceUid() {
		String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (seed == null) {
			seed = Build.FINGERPRINT;
		}
		return String.valueOf(5000000000L + (seed.hashCode() & 0x7fffffffL));
	}

	public static class SsoHandler {

		public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
			Log.i(LOG_TAG, "authorizeCallBack,requestCode:" + requestCode + ",resultCode:" + resultCode);
		}
	}
}
