/*
 * Sets up app-wide services once per process in onCreate. These are a static instance for
 * getInstance, a lifecycle hook that drops destroyed activities from the tracked list, a Baidu
 * location client that is configured but not started here, and an image loader whose downloader
 * passes each URL through HttpUtil.rewrite. The class also keeps the logged-in user and a list of
 * activities that can be finished together.
 */
package com.torvilio.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.torvilio.entities.User;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds what the screens share: the logged-in user, the open activities, one location client,
 * and the image loader set-up.
 */
public class MainApplication extends Application {
	static final String LOG_TAG = "MainApplication";
	private static MainApplication instance;
	private User user;
	private List<Activity> activityList = new ArrayList<Activity>();
	private LocationClient mLocationClient;

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so that later code and other components can reach the application through
		// getInstance.
		instance = this;

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityDestroyed(Activity activity) {
				// Stops the list from holding activities the system has destroyed, whether or not
				// they were finished through this class.
				activityList.remove(activity);
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});

		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setLocationMode(LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.imageDownloader(new ImageDownloader(getApplicationContext())).build();
		// The ImageLoader singleton must be initialised before any displayImage call, so this runs
		// at application start.
		ImageLoader.getInstance().init(config);
		Log.i(LOG_TAG, "onCreate");
	}

	/**
	 * The logged-in user. After a process restart it is rebuilt from the last login's stored
	 * session, as BaseFragmentActivity does; null when no session is stored.
	 */
	public User getUser_2() {
		// The user is rebuilt only when none is held. For example, with LAST_LOGIN_USER_ID 12 the
		// fields are read from the preference file userInfo_12.
		if (user == null) {
			int userId = PreferenceUtil.getInt(this, "USERS", "LAST_LOGIN_USER_ID", 0);
			String sessionId = PreferenceUtil.getString(this, "userInfo_" + userId, "SESSION_ID");
			// A user id of 0 (the default when none is stored) or an empty session id leaves user
			// null.
			if (userId > 0 && !sessionId.equals("")) {
				int isBind = PreferenceUtil.getInt(this, "userInfo_" + userId, "ISBIND", 0);
				String userName = PreferenceUtil.getString(this, "userInfo_" + userId, "USER_NAME");
				String passWord = PreferenceUtil.getString(this, "userInfo_" + userId, "PASS_WORD");
				user = new User(userId, userName, passWord, sessionId, isBind);
			}
		}
		return user;
	}

	/**
	 * Screens keep the User they were given, so a new login updates the existing object in place
	 * and they all send the fresh session.
	 */
	public void setUser(User newUser) {
		if (user == null) {
			user = newUser;
		} else if (user != newUser) {
			// Reached only when newUser is a different object.
			user.setUserId(newUser.getUserId());
			user.setUserName(newUser.getUserName());
			user.setPassWord(newUser.getPassWord());
			user.setSessionId(newUser.getSessionId());
			user.setIsBind(newUser.getIsBind());
		}
	}

	public void addActivity(Activity activity) {
		// Duplicates are skipped, so each activity appears in the list once.
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public void finishActivity(Activity activity) {
		activityList.remove(activity);
		activity.finish();
	}

	public void finishAllActivity() {
		// Iterates over a copy, because finishing can lead to onActivityDestroyed removing entries
		// from activityList.
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
	}

	public int getStrackSize() {
		return activityList.size();
	}

	public LocationClient getmLocationClient() {
		return mLocationClient;
	}

	/** Fetches http and https images from the server that HttpUtil's setting names. */
	static class ImageDownloader extends BaseImageDownloader {

		ImageDownloader(Context context) {
			super(context);
		}

		@Override
		protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
			// Only http and https URLs reach this method; the rewritten URL is the address
			// actually fetched.
			return super.getStreamFromNetwork(HttpUtil.rewrite(imageUri), extra);
		}
	}
}
