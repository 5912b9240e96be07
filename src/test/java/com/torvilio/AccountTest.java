/*
 * Drives the Login screen under Robolectric against the TestSupport server: registering and
 * logging in by name and password, refusing bad input, and signing in through the Sina button. The
 * static helpers loginScreen, sinaLogin, launch and userConfig are shared with the other test
 * classes. loginScreen and launch first clear the application's recorded activity and service
 * starts, so a later getNextStartedActivity or getNextStartedService sees only what the new screen
 * started.
 */
package com.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.torvilio.application.MainApplication;
import com.torvilio.entities.User;
import com.torvilio.service.UpdateAlertService;
import com.torvilio.util.PreferenceUtil;

/** Login by account and by Sina; the shared steps of the account tests. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void loginWithAccountAndPasswordOpensMainActivity() throws Exception {
		String nick = TestSupport.unique("ann");
		int id = TestSupport.register(nick, "secret1");
		User user = TestSupport.login(nick, "secret1");
		assertNotNull(user);
		// The id from registration must equal the logged-in user's id, which ties the login to the
		// account just created.
		assertEquals(id, user.getUserId());
	}

	@Test
	public void wrongPasswordShowsTheError() throws Exception {
		String nick = TestSupport.unique("bob");
		TestSupport.register(nick, "secret1");
		// The password differs from the registered one, so the server answers with the credentials
		// error and not an empty-field refusal.
		Login login = loginScreen(nick, "secret2");
		login.findViewById(R.id.btLogin).performClick();
		TestSupport.waitForToast("用户名称或者密码错误");
		// A null next start shows that Login stayed open and MainActivity was never asked for.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyNameOrPasswordIsRefusedBeforeAnyRequest() throws Exception {
		// An empty name is checked first, so the password is left valid here to isolate that
		// refusal.
		Login login = loginScreen("", "secret1");
		login.findViewById(R.id.btLogin).performClick();
		TestSupport.waitForToast("用户名不能为空！");
		((EditText) login.findViewById(R.id.userName)).setText("someone");
		((EditText) login.findViewById(R.id.passWord)).setText("  ");
		// A password of only spaces is refused like an empty one, so the check does not accept
		// whitespace as a password.
		login.findViewById(R.id.btLogin).performClick();
		TestSupport.waitForToast("用户密码不能为空！");
		// Neither refusal started an activity, so both happened before any login could succeed.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void sinaLoginThroughTheSignInStandInReachesTheServerLogin() throws Exception {
		User user = sinaLogin();
		// A Sina-created account gets a generated name with this prefix and starts unbound, with
		// isBind 0.
		assertTrue(user.getUserName().startsWith("weibo"));
		assertEquals(0, user.getIsBind());
		// LOGIN_TYPE in the USERS preferences becomes 1 after a Sina sign-in; 0 is only the
		// default passed for a missing key.
		assertEquals(1, PreferenceUtil.getInt(RuntimeEnvironment.getApplication(), "USERS", "LOGIN_TYPE", 0));
		// The server's users row for this account must hold a non-empty sinaId, which links it to
		// the Sina identity.
		assertFalse(TestSupport.server().db.get("users", user.getUserId()).optString("sinaId").isEmpty());
	}

	// ---- steps shared by the account tests ----

	static Login loginScreen(String name, String password) throws Exception {
		// Called only for its effect, with the result discarded, so whatever TestSupport.server()
		// prepares exists before Login is created.
		TestSupport.server();
		forgetStarts();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText(name);
		((EditText) login.findViewById(R.id.passWord)).setText(password);
		return login;
	}

	/** Signs in with Sina from Login as a new device (its own Sina uid); returns the app's user once MainActivity is asked for. */
	static User sinaLogin() throws Exception {
		// Giving ANDROID_ID a fresh value before Login is built is what makes each call a new
		// device.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				TestSupport.unique("device"));
		// Both fields stay empty because the Sina button does not read them.
		Login login = loginScreen("", "");
		login.findViewById(R.id.sinnaLogin).performClick();
		TestSupport.latestStarted(login, MainActivity.class);
		// MainActivity and UpdateAlertService are both requested, in that order, after a Sina
		// sign-in.
		assertEquals(UpdateAlertService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
		// The user is read from the application singleton, which is where the login result is kept
		// after Login hands over.
		return MainApplication.getInstance().getUser_2();
	}

	/** A new start of the app from its launcher. */
	static Index launch() {
		forgetStarts();
		// setup() runs create, start and resume, so the splash begins its work immediately.
		return Robolectric.buildActivity(Index.class).setup().get();
	}

	/** Forgets what earlier screens started (the host keeps one list for the whole app). */
	private static void forgetStarts() {
		// Robolectric records starts on the application, which is shared by every activity, so
		// starts from earlier screens would otherwise be read first.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
	}

	/** The settings screen, opened as MainActivity's menu opens it. */
	static UserConfig userConfig() {
		// The explicit Intent matches the one MainActivity's menu sends, so UserConfig reads the
		// same extras it would in the app.
		return Robolectric.buildActivity(UserConfig.class,
				new Intent(RuntimeEnvironment.getApplication(), UserConfig.class)).setup().get();
	}
}
