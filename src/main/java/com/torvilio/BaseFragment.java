/*
 * Gives each fragment a user taken from the application. If none is set, it rebuilds one from the
 * preferences saved for the last logged-in user and stores it back on the application, so later
 * fragments reuse it.
 */
package com.torvilio;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torvilio.application.MainApplication;
import com.torvilio.entities.User;
import com.torvilio.util.PreferenceUtil;

public class BaseFragment extends Fragment {
	static final String LOG_TAG = "BaseFragment";
	protected User user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication application = (MainApplication)getActivity().getApplication();
		user = application.getUser_2();
		if(user==null){
			// With no saved login the id is 0, so the "userInfo_0" file is read and ISBIND falls
			// back to 0.
			int userId = PreferenceUtil.getInt(getActivity(), "USERS", "LAST_LOGIN_USER_ID", 0);
			int isBind = PreferenceUtil.getInt(getActivity(), "userInfo_" + userId, "ISBIND", 0);
			String userName = PreferenceUtil.getString(getActivity(), "userInfo_" + userId, "USER_NAME");
			String passWord = PreferenceUtil.getString(getActivity(), "userInfo_" + userId, "PASS_WORD");
			String sessionId = PreferenceUtil.getString(getActivity(), "userInfo_" + userId, "SESSION_ID");
			user = new User(userId, userName, passWord, sessionId, isBind);
			application.setUser(user);
		}
	}
}
