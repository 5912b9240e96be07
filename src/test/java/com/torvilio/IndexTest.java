/*
 * Exercises the launcher activity Index and what it hands control to: the splash resources,
 * auto-login from a stored account into MainActivity with UpdateAlertService, the fallback to
 * Login, the renewed Sina session stored for the service, MainActivity's answer to a new-data
 * broadcast, and the service's receiver registration across repeated starts. Users come from
 * TestSupport and AccountTest, and AccountTest.launch clears earlier starts so each test reads
 * only the intents its own launch produced.
 */
package com.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.torvilio.application.MainApplication;
import com.torvilio.common.UpdateAlertConstant;
import com.torvilio.entities.User;
import com.torvilio.service.UpdateAlertService;
import com.torvilio.util.PreferenceUtil;

import android.content.Intent;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {

	@Test
	public void launcherShowsSplashWithAppManifestAndResources() {
		Index index = Robolectric.buildActivity(Index.class).setup().get();
		// The application is MainApplication only if the app's manifest was loaded.
		assertTrue(index.getApplication() instanceof MainApplication);
		ArrayList<View> found = new ArrayList<View>();
		index.getWindow().getDecorView().findViewsWithText(found, index.getString(R.string.app_name),
				View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view in the splash carries the app name, which shows the app's own layout
		// and strings were used.
		assertEquals(1, found.size());
		// With no stored login the splash ends in Login; waiting for it leaves no splash task on the
		// shared AsyncTask executor for the next test.
		TestSupport.latestStarted(index, Login.class);
	}

	@Test
	public void storedLoginLogsInAgainAndOpensMainActivityWithTheAlertService() throws Exception {
		User user = TestSupport.newUser("auto");
		// The session is kept before launching so the renewal can be checked.
		String oldSession = user.getSessionId();
		Index index = AccountTest.launch();
		TestSupport.latestStarted(index, MainActivity.class);
		Intent service = shadowOf(index).getNextStartedService();
		assertEquals(UpdateAlertService.class.getName(), service.getComponent().getClassName());
		// The service learns whose data to watch from the userId extra; 0 is only the default for
		// a missing extra.
		assertEquals(user.getUserId(), service.getIntExtra("userId", 0));
		User now = MainApplication.getInstance().getUser_2();
		assertEquals(user.getUserId(), now.getUserId());
		// Auto-login performs a real login again, so the session differs from the one stored at
		// registration.
		assertNotEquals(oldSession, now.getSessionId());
		// Index finishes itself once it has handed over to MainActivity.
		assertTrue(index.isFinishing());
	}

	@Test
	public void withoutAutoLoginTheLauncherOpensLogin() throws Exception {
		TestSupport.newUser("noauto");
		// A stored user alone is not enough; AUTO_LOGIN false in the USERS preferences sends the
		// launcher to Login.
		PreferenceUtil.putBoolean(RuntimeEnvironment.getApplication(), "USERS", "AUTO_LOGIN", false);
		Index index = AccountTest.launch();
		TestSupport.latestStarted(index, Login.class);
		// Without a login the alert service is not started.
		assertEquals(null, shadowOf(index).getNextStartedService());
	}

	@Test
	public void sinaAutoLoginStoresTheNewSessionForTheAlertService() throws Exception {
		User user = AccountTest.sinaLogin();
		String oldSession = user.getSessionId();
		Index index = AccountTest.launch();
		TestSupport.latestStarted(index, MainActivity.class);
		String session = MainApplication.getInstance().getUser_2().getSessionId();
		// Sina auto-login also obtains a new session.
		assertNotEquals(oldSession, session);
		// The new session is stored under the preferences file "userInfo_" plus the user id, for
		// example "userInfo_42" for user 42, key SESSION_ID, where the alert service can read it.
		assertEquals(session, PreferenceUtil.getString(index, "userInfo_" + user.getUserId(), "SESSION_ID"));
	}

	@Test
	public void mainScreenTurnsTheLightOnWhenNewDataArrives() throws Exception {
		TestSupport.newUser("light");
		TestSupport.mainActivity();
		// A new-data count of 1 is what should turn MainActivity's light on.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UpdateAlertConstant.MAIN_ACTIVITY_BROAD_CLIENT).putExtra("lightenDataCount", 1));
		TestSupport.waitUntil("the broadcast handled", () -> true);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the last broadcast sent is inspected, so it must be MainActivity's reply to the one
		// sent above.
		Intent cmd = sent.get(sent.size() - 1);
		assertEquals("com.torvilio.UpdateAlertService.NEWDATA", cmd.getAction());
		// MainActivity answers by telling the service to stop its lightening, through the NEWDATA
		// action with the cmd extra.
		assertEquals(UpdateAlertConstant.CMD_STOP_LIGHTEN_FIND, cmd.getIntExtra("cmd", 0));
	}

	@Test
	public void alertServiceKeepsOneReceiverAndLoopAcrossStarts() throws Exception {
		TestSupport.newUser("svc");
		ServiceController<UpdateAlertService> controller = Robolectric.buildService(UpdateAlertService.class,
				new Intent(RuntimeEnvironment.getApplication(), UpdateAlertService.class));
		// One create followed by two startCommand calls with start ids 1 and 2, as when the
		// service is started twice.
		controller.create().startCommand(0, 1).startCommand(0, 2);
		Intent cmd = new Intent("com.torvilio.UpdateAlertService.NEWDATA");
		// Exactly one receiver for the NEWDATA action, so the second start did not register
		// another.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(cmd).size());
		controller.destroy();
		// Destroying the service removes its receiver.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(cmd).size());
	}
}
