// The start: does the host's part for the app under Robolectric. It starts the backend stand-in on
// 127.0.0.1, launches the launcher Index, and follows the screens it opens until Login (or
// MainActivity, after an automatic login) shows, saving a screenshot of each under target/.
// Run it with the command in the README.
package com.torvilio.server;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.torvilio.Index;
import com.torvilio.Login;
import com.torvilio.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start();
		System.out.println("backend stand-in at " + server.baseUrl());
		Activity screen = Robolectric.buildActivity(Index.class).setup().get();
		for (int step = 0; step < 10; step++) {
			screenshot(screen);
			if (screen instanceof Login || screen instanceof MainActivity)
				return;
			Intent next = null;
			for (long waited = 0; next == null && waited < 30000; waited += 100) {
				Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
				next = Shadows.shadowOf(screen).getNextStartedActivity();
			}
			if (next == null)
				throw new AssertionError(screen.getClass().getSimpleName() + " opened no other screen");
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			screen = Robolectric.buildActivity(cls, next).setup().get();
		}
	}

	private static void screenshot(Activity a) throws Exception {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		String file = "target/start-" + a.getClass().getSimpleName() + ".png";
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen " + a.getClass().getSimpleName() + " -> " + file);
	}
}
