/*
 * Browses processes in DirectionProcess and shares text from WBShareActivity, both against the
 * stub server. Tracks are added directly through TestSupport. The process grid is then searched by
 * title for the description and navigation checks, and the share test polls the server's table for
 * the posted status.
 */
package com.torvilio;

import static com.torvilio.TestSupport.position;
import static com.torvilio.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.torvilio.entities.User;
import com.torvilio.server.StubServer;

/** Browsing processes (DirectionProcess) and sharing to Sina (WBShareActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisionDirectionTest {
	/**
	 * The application context, used to build the activities' intents.
	 */
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Four tracks differ only in type and times: one ended, one whose end is far ahead, one with
	 * no end, and one of type 0. Each description and tap is checked, and switching to the
	 * my_persist tab lists the type-0 track and not the ongoing one.
	 */
	@Test
	public void processesAreBrowsedByTabAndOpenTheTrackOrItsAuthor() throws Exception {
		User u = TestSupport.newUser("way");
		String ended = TestSupport.unique("ended"), going = TestSupport.unique("going"), mine = TestSupport.unique("mine");
		// Start and end are eight days apart, which the description reports as eight days passed
		// and the track finished.
		addTrack(u, ended, 1, "2024-01-01 08:00:00", "2024-01-09 08:00:00");
		addTrack(u, going, 1, "2024-01-01 08:00:00", "2099-01-01 08:00:00");
		String weekly = TestSupport.unique("weekly");
		// An empty end string stands for no end at all.
		addTrack(u, weekly, 1, "2024-01-01 08:00:00", "");
		addTrack(u, mine, 0, "", "");
		DirectionProcess way = Robolectric.buildActivity(DirectionProcess.class, new Intent(context, DirectionProcess.class))
				.setup().get();
		GridView grid = (GridView) way.findViewById(R.id.data_list_wrap);
		TestSupport.waitUntil("the time powers", () -> position(grid, R.id.title, going) >= 0);
		// With a null convertView, getView builds a fresh row for the ended track, which is then
		// used both to click the item and to click its des text.
		View item = grid.getAdapter().getView(position(grid, R.id.title, ended), null, grid);
		assertTrue(text(item, R.id.des).startsWith("已历经8天,已经完结"));
		assertTrue(text(grid.getAdapter().getView(position(grid, R.id.title, going), null, grid), R.id.des).contains("仍在路上"));
		// without an end a track repeats weekly without end: still on its way
		assertTrue(text(grid.getAdapter().getView(position(grid, R.id.title, weekly), null, grid), R.id.des).contains("仍在路上"));

		// Tapping the row opens GeneralTrackProcess with the track's content and type. Tapping its
		// des text opens the author's page with the author's id.
		grid.performItemClick(item, position(grid, R.id.title, ended), 0);
		Intent track = TestSupport.started(way, GeneralTrackProcess.class);
		assertEquals(ended, track.getStringExtra("trackContent"));
		assertEquals(1, track.getIntExtra("trackType", 0));
		item.findViewById(R.id.des).performClick();
		assertEquals(u.getUserId(), TestSupport.started(way, OtherUserActivity.class).getIntExtra("userId", 0));

		TestSupport.assertShown(way.getWindow().getDecorView(), R.id.type_text);
		// more_type reveals the other tabs, each of which must then be shown.
		TestSupport.tap(way, R.id.more_type);
		TestSupport.assertShown(way.getWindow().getDecorView(), R.id.time_power, R.id.follow_me, R.id.vision);
		TestSupport.tap(way, R.id.my_persist);
		assertEquals(way.getString(R.string.my_persist), text(way, R.id.type_text));
		TestSupport.waitUntil("my persistence", () -> position(grid, R.id.title, mine) >= 0);
		// Once the my_persist list has loaded, the ongoing type-1 track is no longer among the
		// titles.
		assertEquals(-1, position(grid, R.id.title, going));
	}

	@Test
	public void sharingSendsTheGivenTextToSina() throws Exception {
		TestSupport.newUser("share");
		// The share helper's state is reset before the screen is built.
		TestSupport.resetSinaWeiboUtil();
		String text = TestSupport.unique("shared");
		Activity share = Robolectric.buildActivity(WBShareActivity.class,
				new Intent(context, WBShareActivity.class).putExtra("shareStr", text)).setup().get();
		assertEquals(text, text(share.getWindow().getDecorView(), R.id.share_content));
		share.findViewById(R.id.share_send).performClick();
		TestSupport.waitForToast("分享成功！");
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		assertTrue(share.isFinishing());
		// The status may arrive after the screen has finished, so the server's table is polled.
		TestSupport.waitUntil("the status posted", () -> {
			try {
				StubServer.Db db = TestSupport.server().db;
				// The rows are read while holding the db's monitor, so the read does not
				// interleave with other code that locks the same object.
				synchronized (db) {
					return db.rows("weiboStatuses").stream().anyMatch(r -> text.equals(r.optString("status")));
				}
			} catch (Exception e) {
				// Any error in the check fails the test at once instead of being polled again.
				throw new AssertionError(e);
			}
		});
	}

	/** Adds a public track of the type through the call AddTrackItem makes. */
	private static void addTrack(User u, String content, int trackType, String start, String end) throws Exception {
		// visibleRight -1 is passed as the public setting, and the start and end strings are sent
		// unchanged, empty for none.
		TestSupport.addTrack(u, content, "trackType", String.valueOf(trackType), "visibleRight", "-1", "startTime", start, "endTime", end);
	}
}
