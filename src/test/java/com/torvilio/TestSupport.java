package com.torvilio;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.torvilio.application.MainApplication;
import com.torvilio.entities.User;
import com.torvilio.server.StubServer;
import com.torvilio.util.HttpUtil;
import com.torvilio.util.MD5Util;

/** Shared steps for the screen tests: the backend stand-in, waiting, and logging in through Login. */
public final class TestSupport {
	private static int seq;

	public static StubServer server() throws Exception {
		return StubServer.start();
	}

	/** A name no other test has used in this run. */
	public static String unique(String prefix) {
		return prefix + System.nanoTime() % 100000 + (++seq);
	}

	/** Idles the main looper until the condition holds; background threads run meanwhile. */
	public static void waitUntil(String what, BooleanSupplier cond) {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (cond.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits until the screen starts an activity of the class, then creates and shows it. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent[] found = new Intent[1];
		waitUntil(cls.getSimpleName() + " to start", () -> {
			Intent i;
			while ((i = shadowOf(from).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			return false;
		});
		return Robolectric.buildActivity(cls, found[0]).setup().get();
	}

	public static void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Makes an account on the backend stand-in the way RegistStep1 does. Returns its id. */
	public static int register(String nick, String password) throws Exception {
		server();
		Map<String, String> p = new HashMap<String, String>();
		p.put("nickName", nick);
		p.put("userAccount", nick + "@mail.example");
		p.put("passWord", MD5Util.MD5(password));
		return new JSONObject(HttpUtil.postRequest("http://www.app.example/mobileUser/mobileRegist.action", p))
				.getInt("userId");
	}

	/** Logs in through the Login screen, as a person would; returns the app's user once MainActivity is asked for. */
	public static User login(String account, String password) throws Exception {
		server();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Screens started earlier in the test stay queued; drop them so only this login's MainActivity counts.
		while (shadowOf(login).getNextStartedActivity() != null)
			;
		((EditText) login.findViewById(R.id.userName)).setText(account);
		((EditText) login.findViewById(R.id.passWord)).setText(password);
		login.findViewById(R.id.btLogin).performClick();
		waitUntil("MainActivity after login", () -> {
			Intent i = shadowOf(login).peekNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(MainActivity.class.getName());
		});
		return MainApplication.getInstance().getUser_2();
	}

	/** A new account, logged in. */
	public static User newUser(String prefix) throws Exception {
		String nick = unique(prefix);
		register(nick, "secret1");
		return login(nick, "secret1");
	}
}
