/*
 * Launcher tests: online, the launcher must start the catalogue and its welcome image must open a
 * titles list exactly once; offline, it shows a limited menu and starts nothing.
 */
package com.sellevik.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.sellevik.vod.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void boot() throws Exception {
		Host.boot();
	}

	@Test
	public void launcherLoadsTheAccountAndOpensTheCatalogue() throws Exception {
		WelcomeListActivity activity = BrowseTest.launch();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		Host.run(500);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.append(list.getAdapter().getItem(i)).append('\n');
		}
		// The rows are only printed for reading in the test output; nothing asserts on them.
		System.out.println(rows);
		assertEquals(MoreTitlesDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// a tap on the welcome image opens its titles once
		BrowseTest.tap(activity.findViewById(R.id.welcome_image));
		assertEquals(AllTitlesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A second, empty read shows the tap started one activity, not two.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void offlineTheLauncherShowsTheLimitedMenu() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is removed before the launcher is built, so it starts in offline mode from
		// its first screen.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		WelcomeListActivity activity = Robolectric.buildActivity(WelcomeListActivity.class, AccountTest.launcher()).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals("Offline mode", activity.getSupportActionBar().getSubtitle());
		assertEquals("Downloaded movies", list.getAdapter().getItem(0).toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
