package com.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.torvilio.application.MainApplication;

import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class IndexTest {

	@Test
	public void launcherShowsSplashWithAppManifestAndResources() {
		Index index = Robolectric.buildActivity(Index.class).setup().get();
		assertTrue(index.getApplication() instanceof MainApplication);
		ArrayList<View> found = new ArrayList<View>();
		index.getWindow().getDecorView().findViewsWithText(found, index.getString(R.string.app_name),
				View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
	}
}
