/*
 * Robolectric tests of UserConfig and the screens it opens. Each test first makes and logs in an
 * account through TestSupport or AccountTest, opens UserConfig through AccountTest.userConfig and
 * drives its views. It then checks the outcome in up to three places: toasts and dialogs, values
 * kept by PreferenceUtil, and the server's answers or stored rows. The private helpers open
 * EditUserInfo and EditUserAccount the way UserConfig's views do and, for the profile, wait until
 * the screen is filled. One test sets the torvilio.newestVersion system property and clears it in
 * a finally block.
 */
package com.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torvilio.entities.User;
import com.torvilio.service.UpdateAlertService;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.PreferenceUtil;

/** UserConfig and the screens it opens: logout, profile, account, feedback, version, cache, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void logoutReturnsToLoginWithAutoLoginOff() throws Exception {
		User user = TestSupport.newUser("out");
		// The session is read before logging out so the server can be asked with it afterwards.
		String session = user.getSessionId();
		UserConfig config = AccountTest.userConfig();
		config.findViewById(R.id.logout).performClick();
		// Logout asks for confirmation, and the dialog's positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.latestStarted(config, Login.class);
		// Each poll takes one intent from the shadow's queue of stopped services and passes once
		// that intent names UpdateAlertService.
		TestSupport.waitUntil("the alert service to stop", () -> {
			Intent i = shadowOf(config).getNextStoppedService();
			return i != null && i.getComponent().getClassName().equals(UpdateAlertService.class.getName());
		});
		Context app = RuntimeEnvironment.getApplication();
		// The default is true, so this only passes if logout stored false under AUTO_LOGIN.
		assertFalse(PreferenceUtil.getBoolean(app, "USERS", "AUTO_LOGIN", true));
		// The session kept under userInfo_<id> is emptied.
		assertEquals("", PreferenceUtil.getString(app, "userInfo_" + user.getUserId(), "SESSION_ID"));
		// The old session now gets state -1 from the server, so it no longer logs anyone in.
		assertEquals(-1, new JSONObject(HttpUtil.getRequest("http://www.server.example/mobileUser/getUserInfo.action",
				session)).getInt("state"));
	}

	@Test
	public void profileSavedInEditUserInfoComesBackOnReopening() throws Exception {
		TestSupport.newUser("prof");
		UserConfig config = AccountTest.userConfig();
		EditUserInfo info = openInfo(config);
		info.user_location.setText("杭州");
		info.birthday.setText("1990-05-06");
		info.hobby.setText("跑步");
		info.email.setText("prof@mail.example");
		info.telephone.setText("0571-88886666");
		info.mobilephone.setText("13800138000");
		// Index 1 of sex and index 3 of bold come back below as the items 女 and AB, which ties
		// this test to the order of both spinners' items.
		info.sex.setSelection(1);
		info.bold.setSelection(3);
		info.findViewById(R.id.save).performClick();
		// The test waits for the screen to finish before reopening, so the second EditUserInfo
		// loads the saved profile.
		TestSupport.waitUntil("EditUserInfo to close", info::isFinishing);
		EditUserInfo again = openInfo(config);
		assertEquals("杭州", again.user_location.getText().toString());
		assertEquals("1990-05-06", again.birthday.getText().toString());
		assertEquals("跑步", again.hobby.getText().toString());
		assertEquals("prof@mail.example", again.email.getText().toString());
		assertEquals("0571-88886666", again.telephone.getText().toString());
		assertEquals("13800138000", again.mobilephone.getText().toString());
		assertEquals("女", again.sex.getSelectedItem().toString());
		assertEquals("AB", again.bold.getSelectedItem().toString());
	}

	@Test
	public void malformedEmailOrMobileIsRefused() throws Exception {
		TestSupport.newUser("bad");
		EditUserInfo info = openInfo(AccountTest.userConfig());
		info.email.setText("not-an-address");
		info.findViewById(R.id.save).performClick();
		TestSupport.waitForToast("邮箱格式不正确！");
		// The email is emptied so that the next refusal can only come from the mobile number; an
		// empty email is therefore accepted.
		info.email.setText("");
		info.mobilephone.setText("12345");
		info.findViewById(R.id.save).performClick();
		TestSupport.waitForToast("手机号码格式不正确！");
		// Neither refusal closes the screen.
		assertFalse(info.isFinishing());
	}

	@Test
	public void boundAccountChangesItsPasswordToASixCharacterOne() throws Exception {
		String nick = TestSupport.unique("pw");
		// register returns the new user's id, which the final login must give back.
		int id = TestSupport.register(nick, "secret1");
		TestSupport.login(nick, "secret1");
		EditUserAccount account = openAccount();
		// An account registered with a password shows the password section and hides the account
		// setup section; the test for an unbound login below expects the opposite.
		assertEquals(View.VISIBLE, account.findViewById(R.id.up_password).getVisibility());
		assertEquals(View.GONE, account.findViewById(R.id.cfg_account).getVisibility());
		type(account, R.id.ori_password, "secret1");
		type(account, R.id.password1, "abcdef");
		type(account, R.id.password3, "abcdef");
		account.findViewById(R.id.save).performClick();
		TestSupport.waitForToast("修改密码成功！");
		// Logging in with the new password yields the same user id, which shows the server now
		// holds the new password.
		assertEquals(id, TestSupport.login(nick, "abcdef").getUserId());
	}

	@Test
	public void wrongOldPasswordIsRefused() throws Exception {
		TestSupport.newUser("oldpw");
		EditUserAccount account = openAccount();
		type(account, R.id.ori_password, "notmine");
		type(account, R.id.password1, "abcdef");
		type(account, R.id.password3, "abcdef");
		account.findViewById(R.id.save).performClick();
		// A wrong old password is refused with a toast, even though both new passwords match.
		TestSupport.waitForToast("账号密码出错！");
	}

	@Test
	public void unboundSinaAccountIsBoundToAnEmailAndPassword() throws Exception {
		User user = AccountTest.sinaLogin();
		EditUserAccount account = openAccount();
		assertEquals(View.VISIBLE, account.findViewById(R.id.cfg_account).getVisibility());
		// An unbound account sees only the setup section, with no password change offered.
		assertEquals(View.GONE, account.findViewById(R.id.up_password).getVisibility());
		String nick = TestSupport.unique("bound");
		type(account, R.id.user_location, nick + "@mail.example");
		type(account, R.id.nick_name, nick);
		type(account, R.id.password, "abcdef");
		type(account, R.id.password2, "abcdef");
		account.findViewById(R.id.save).performClick();
		TestSupport.waitForToast("设置账号成功！");
		// ISBIND under userInfo_<id> goes from its default 0 to 1 once the account is set.
		assertEquals(1, PreferenceUtil.getInt(account, "userInfo_" + user.getUserId(), "ISBIND", 0));
		assertEquals(user.getUserId(), TestSupport.login(nick + "@mail.example", "abcdef").getUserId());
	}

	@Test
	public void feedbackIsSentAndThanked() throws Exception {
		User user = TestSupport.newUser("fb");
		UserConfig config = AccountTest.userConfig();
		config.findViewById(R.id.feedback).performClick();
		Feedback feedback = TestSupport.next(config, Feedback.class);
		// An empty submission is refused first, before any text is typed.
		feedback.findViewById(R.id.do_sub).performClick();
		TestSupport.waitForToast("请输入反馈内容。");
		type(feedback, R.id.content_input, "地图加载太慢");
		feedback.findViewById(R.id.do_sub).performClick();
		TestSupport.waitForToast("谢谢您的支持和反馈！我们会尽快处理！");
		// A successful submission closes the screen.
		assertTrue(feedback.isFinishing());
		// The last feedback row of this user must hold the text that was sent.
		JSONObject row = null;
		for (JSONObject f : TestSupport.server().db.rows("feedback"))
			if (f.getInt("userId") == user.getUserId())
				row = f;
		assertEquals("地图加载太慢", row.getString("feedbackContent"));
	}

	@Test
	public void versionLineUpdateCheckClearCacheAndAbout() throws Exception {
		TestSupport.newUser("cfg");
		// The newest version is the installed 1.0, so the settings line shows v1.0 and the update
		// check reports it as current.
		launchAndCheckVersion("1.0");
		UserConfig config = AccountTest.userConfig();
		assertEquals("v1.0", ((TextView) config.findViewById(R.id.show_version)).getText().toString());
		config.findViewById(R.id.up_version).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("v1.0 已是最新版本"));
		// A one-byte file in the cache directory gives clear_cache something to delete.
		File junk = new File(config.getCacheDir(), "junk");
		FileOutputStream out = new FileOutputStream(junk);
		out.write(1);
		out.close();
		config.findViewById(R.id.clear_cache).performClick();
		assertFalse(junk.exists());
		config.findViewById(R.id.about_us).performClick();
		AboutUS about = TestSupport.next(config, AboutUS.class);
		assertTrue(((TextView) about.findViewById(R.id.about_us)).getText().toString().contains("一路坚持"));
	}

	@Test
	public void newerVersionShowsNewInMenuAndSettingsAndOffersItsDownload() throws Exception {
		// The property holds version, download link and message separated by semicolons; each part
		// is read back below: 1.10 in preferences, the message in the dialog and the link in the
		// VIEW intent.
		System.setProperty("torvilio.newestVersion", "1.10;http://download.example/torvilio-1.10.apk;地图更快");
		try {
			TestSupport.newUser("upd");
			launchAndCheckVersion("1.10");
			MainActivity main = TestSupport.mainActivity();
			// The menu may not carry its mark yet, so the action bar is searched on each poll for
			// action_cfg with an icon created from w_cfg_new.
			TestSupport.waitUntil("the menu's NEW mark", () -> {
				ActionMenuView bar = SocialPostTest.find(main.getWindow().getDecorView(), ActionMenuView.class);
				MenuItem cfg = bar == null ? null : bar.getMenu().findItem(R.id.action_cfg);
				return cfg != null && shadowOf(cfg.getIcon()).getCreatedFromResId() == R.drawable.w_cfg_new;
			});
			UserConfig config = AccountTest.userConfig();
			// With a newer version known, the version line reads NEW instead of the installed
			// version.
			assertEquals("NEW", ((TextView) config.findViewById(R.id.show_version)).getText().toString());
			config.findViewById(R.id.up_version).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("地图更快", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the button click posted, so the VIEW intent has
			// been started when it is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent view = shadowOf(config).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://download.example/torvilio-1.10.apk", view.getDataString());
		} finally {
			// Cleared in finally so later tests see no newer version.
			System.clearProperty("torvilio.newestVersion");
		}
	}

	/** Launches the app as a person does; waits for its version check and its MainActivity. */
	private static void launchAndCheckVersion(String newest) {
		Index index = AccountTest.launch();
		TestSupport.latestStarted(index, MainActivity.class);
		// APK_VERSION in the USERS preferences holds the newest version the check stored; waiting
		// until it equals the expected value keeps later assertions behind the check.
		TestSupport.waitUntil("the version check", () -> newest.equals(PreferenceUtil.getString(index, "USERS", "APK_VERSION", "")));
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** EditUserInfo from UserConfig's info popup, once the profile has filled it. */
	private static EditUserInfo openInfo(UserConfig config) {
		config.findViewById(R.id.user_info_config).performClick();
		// The info entry lives in UserConfig's popupWindow, which the previous click opened.
		config.popupWindow.getContentView().findViewById(R.id.cfg_info).performClick();
		EditUserInfo info = TestSupport.next(config, EditUserInfo.class);
		// seen counts polls where the profile is present and no LOADING_SUCCESS message is
		// pending; requiring a second such poll gives the handler one more pass to fill the fields
		// before the test reads them.
		int[] seen = { 0 };
		TestSupport.waitUntil("the profile to load",
				() -> info.userInfoObj != null && !info.handler.hasMessages(EditUserInfo.LOADING_SUCCESS) && ++seen[0] > 1);
		return info;
	}

	private static EditUserAccount openAccount() {
		// Each call opens its own UserConfig, so the account screen is started from a new settings
		// screen.
		UserConfig config = AccountTest.userConfig();
		config.findViewById(R.id.account_config).performClick();
		return TestSupport.next(config, EditUserAccount.class);
	}
}
