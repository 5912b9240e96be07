/*
 * Robolectric tests of the two-step registration flow. Each test opens RegistStep1 from the Login
 * screen through the private step1 helper, fills its four fields and presses the confirm button,
 * then checks what the app starts, shows or stores. The first test goes through RegistStep2 to
 * MainActivity and reads the new track back from TestSupport's server database. The second presses
 * confirm three times with a different bad field each time. The third registers after
 * AccountTest.sinaLogin and checks that a later AccountTest.launch signs in as the new account.
 */
package com.torvilio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;

import com.torvilio.application.MainApplication;
import com.torvilio.entities.User;
import com.torvilio.service.UpdateAlertService;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Test
	public void registeringThenAddingAFirstFocusOpensMainActivity() throws Exception {
		// A unique nickname keeps this run clear of accounts made by other tests, and the email is
		// built from it so that it is unique too.
		String nick = TestSupport.unique("reg");
		RegistStep1 step1 = step1(nick, nick + "@mail.example", "abc123", "abc123");
		step1.findViewById(R.id.do_sure).performClick();
		RegistStep2 step2 = TestSupport.next(step1, RegistStep2.class);
		// Confirming step one also starts UpdateAlertService, and the first service recorded on
		// step1's shadow must be that one.
		assertEquals(UpdateAlertService.class.getName(), shadowOf(step1).getNextStartedService().getComponent().getClassName());
		((EditText) step2.findViewById(R.id.track_content)).setText("每天跑步");
		step2.findViewById(R.id.do_creak_track).performClick();
		TestSupport.latestStarted(step2, MainActivity.class);
		User user = MainApplication.getInstance().getUser_2();
		assertEquals(nick, user.getUserName());
		// Scans every row of the tracks table and keeps the last one whose userId matches the new
		// user; if none matches, track stays null and getString fails the test.
		JSONObject track = null;
		for (JSONObject t : TestSupport.server().db.rows("tracks"))
			if (t.getInt("userId") == user.getUserId())
				track = t;
		assertEquals("每天跑步", track.getString("content"));
		// A track added in step two is stored with visibleRight 0.
		assertEquals(0, track.getInt("visibleRight"));
	}

	@Test
	public void mismatchedPasswordsAndATakenNicknameOrEmailAreRefused() throws Exception {
		String taken = TestSupport.unique("taken");
		TestSupport.register(taken, "abc123");
		String nick = TestSupport.unique("fresh");
		// Nickname and email are fresh and the passwords differ only in their last character, so
		// the first press is refused by the match check.
		RegistStep1 step1 = step1(nick, nick + "@mail.example", "abc123", "abc124");
		step1.findViewById(R.id.do_sure).performClick();
		TestSupport.waitForToast("密码和确认密码不相同！");
		((EditText) step1.findViewById(R.id.passWord2)).setText("abc123");
		((EditText) step1.findViewById(R.id.userName)).setText(taken);
		step1.findViewById(R.id.do_sure).performClick();
		TestSupport.waitForToast("用户名已被注册。");
		((EditText) step1.findViewById(R.id.userName)).setText(nick);
		((EditText) step1.findViewById(R.id.email)).setText(taken + "@mail.example");
		step1.findViewById(R.id.do_sure).performClick();
		TestSupport.waitForToast("邮箱已经使用过。");
		// None of the three refused presses may have started an activity from step1.
		assertEquals(null, shadowOf(step1).getNextStartedActivity());
	}

	@Test
	public void afterASinaLoginTheNextStartLogsInTheNewlyRegisteredAccount() throws Exception {
		AccountTest.sinaLogin();
		String nick = TestSupport.unique("after");
		RegistStep1 step1 = step1(nick, nick + "@mail.example", "abc123", "abc123");
		step1.findViewById(R.id.do_sure).performClick();
		RegistStep2 step2 = TestSupport.next(step1, RegistStep2.class);
		// Skipping the first track leads to DirectionProcess rather than MainActivity.
		step2.findViewById(R.id.skip_creak_track).performClick();
		TestSupport.latestStarted(step2, DirectionProcess.class);
		// A fresh launch must pick the account registered last, not the earlier login, for
		// getUser_2 to return nick.
		Index index = AccountTest.launch();
		TestSupport.latestStarted(index, MainActivity.class);
		assertEquals(nick, MainApplication.getInstance().getUser_2().getUserName());
	}

	/** RegistStep1 opened from Login's register button, filled in. */
	private static RegistStep1 step1(String nick, String email, String pass1, String pass2) throws Exception {
		// The login screen is given two empty strings; only its register button is used here.
		Login login = AccountTest.loginScreen("", "");
		login.findViewById(R.id.btRegist).performClick();
		RegistStep1 step1 = TestSupport.next(login, RegistStep1.class);
		((EditText) step1.findViewById(R.id.userName)).setText(nick);
		((EditText) step1.findViewById(R.id.email)).setText(email);
		((EditText) step1.findViewById(R.id.passWord1)).setText(pass1);
		((EditText) step1.findViewById(R.id.passWord2)).setText(pass2);
		return step1;
	}
}
