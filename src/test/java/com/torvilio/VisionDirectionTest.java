package com.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torvilio.entities.User;
import com.torvilio.sinna.SinaWeiboUtil;
import com.torvilio.server.StubServer;
import com.torvilio.util.HttpUtil;

/** Browsing processes (DirectionProcess) and sharing to Sina (WBShareActivity). */
@RunWith(RobolectricTestRunner.class)
public class VisionDirectionTest {
	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void processesAreBrowsedByTabAndOpenTheTrackOrItsAuthor() throws Exception {
		User u = TestSupport.newUser("way");
		String ended = TestSupport.unique("ended"), going = TestSupport.unique("going"), mine = TestSupport.unique("mine");
		addTrack(u, ended, 1, "2024-01-01 08:00:00", "2024-01-09 08:00:00");
		addTrack(u, going, 1, "2024-01-01 08:00:00", "2099-01-01 08:00:00");
		addTrack(u, mine, 0, "", "");
		DirectionProcess way = Robolectric.buildActivity(DirectionProcess.class, new Intent(context, DirectionProcess.class))
				.setup().get();
		GridView grid = (GridView) way.findViewById(R.id.data_list_wrap);
		TestSupport.waitUntil("the time powers", () -> position(grid, going) >= 0);
		View item = grid.getAdapter().getView(position(grid, ended), null, grid);
		assertTrue(text(item, R.id.des).startsWith("已历经8天,已经完结"));
		assertTrue(text(grid.getAdapter().getView(position(grid, going), null, grid), R.id.des).contains("仍在路上"));

		grid.performItemClick(item, position(grid, ended), 0);
		Intent track = started(way, GeneralTrackProcess.class);
		assertEquals(ended, track.getStringExtra("trackContent"));
		assertEquals(1, track.getIntExtra("trackType", 0));
		item.findViewById(R.id.des).performClick();
		assertEquals(u.getUserId(), started(way, OtherUserActivity.class).getIntExtra("userId", 0));

		way.findViewById(R.id.my_persist).performClick();
		TestSupport.waitUntil("my persistence", () -> position(grid, mine) >= 0);
		assertEquals(-1, position(grid, going));
	}

	@Test
	public void sharingSendsTheGivenTextToSina() throws Exception {
		TestSupport.newUser("share");
		// The Sina helper is made once a process; this test's application is a new one.
		Field once = SinaWeiboUtil.class.getDeclaredField("instance");
		once.setAccessible(true);
		once.set(null, null);
		String text = TestSupport.unique("shared");
		Activity share = Robolectric.buildActivity(WBShareActivity.class,
				new Intent(context, WBShareActivity.class).putExtra("shareStr", text)).setup().get();
		assertEquals(text, text(share.getWindow().getDecorView(), R.id.share_content));
		share.findViewById(R.id.share_send).performClick();
		TestSupport.waitForToast("分享成功！");
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		assertTrue(share.isFinishing());
		TestSupport.waitUntil("the status posted", () -> {
			try {
				StubServer.Db db = TestSupport.server().db;
				synchronized (db) {
					return db.rows("weiboStatuses").stream().anyMatch(r -> text.equals(r.optString("status")));
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Adds a public track of the type through the call AddTrackItem makes. */
	private static void addTrack(User u, String content, int trackType, String start, String end) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("trackItemContents", content);
		p.put("trackType", String.valueOf(trackType));
		p.put("visibleRight", "-1");
		p.put("startTime", start);
		p.put("endTime", end);
		HttpUtil.postRequest("http://www.app.example/file/addMTrackItemContent.action", p, u.getSessionId());
	}

	private static int position(GridView grid, String topic) {
		ListAdapter a = grid.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (topic.equals(text(a.getView(i, null, grid), R.id.title)))
				return i;
		return -1;
	}

	private static Intent started(Activity from, Class<?> cls) {
		Intent[] found = new Intent[1];
		TestSupport.waitUntil(cls.getSimpleName() + " to start", () -> {
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && i.getComponent().getClassName().equals(cls.getName()))
				found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
