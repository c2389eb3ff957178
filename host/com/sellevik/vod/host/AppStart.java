/*
 * Runs the app's launch path under Robolectric and prints what its first two screens show. main
 * hands this class to JUnitCore, which runs start(). start() first prepares the host with
 * Host.boot(), then builds the welcome screen from a launcher intent and pumps the main looper
 * until its data has arrived. It then prints the list rows, follows the activity the welcome
 * screen started into the catalogue screen, and walks that screen's view tree with printRows.
 * Host.stop() sits in finally, so the local backend shuts down even when a step throws.
 */
package com.sellevik.vod.host;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sellevik.vod.MoreTitlesDetailActivity;
import com.sellevik.vod.WelcomeListActivity;
import com.sellevik.vod.utility.MovieAdapter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (start.sh): launches the app under Robolectric the way Android does, through its
 * launcher intent and application class, against the backend replacement, and prints what the
 * screens show. Robolectric runs inside JUnit, so main() hands this class to JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/**
	 * JUnitCore.main exits the JVM when the run ends, so nothing placed after this call would run.
	 */
	public static void main(String[] args) {
		JUnitCore.main(AppStart.class.getName());
	}

	@Test
	public void start() throws Exception {
		// This must come before the activity is built, because the welcome screen calls the API as
		// it starts and needs apiBaseUrl already pointing at the local backend.
		Host.boot();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName("com.sellevik.vod", WelcomeListActivity.class.getName());
			WelcomeListActivity welcome = Robolectric.buildActivity(WelcomeListActivity.class, launch).setup().get();
			// This pumps the looper in 20 ms steps until the subtitle is set or 20 s of real time
			// pass. The returned boolean is ignored, so the prints below run either way.
			Host.runUntil(() -> welcome.getSupportActionBar().getSubtitle() != null, 20000);
			Host.run(500);
			System.out.println("== Welcome screen, subtitle: " + welcome.getSupportActionBar().getSubtitle());
			ListView rows = (ListView) welcome.findViewById(android.R.id.list);
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				System.out.println("  " + rows.getAdapter().getItem(i));
			}
			// This is the intent the welcome screen recorded when it started the next screen.
			// Building the catalogue from it hands the catalogue the same extras.
			Intent next = shadowOf(welcome).getNextStartedActivity();
			MoreTitlesDetailActivity catalogue = Robolectric.buildActivity(MoreTitlesDetailActivity.class, next).setup().get();
			Host.run(5000);
			System.out.println("== Catalogue, subtitle: " + catalogue.getSupportActionBar().getSubtitle());
			// The whole decor view is walked, because the row headings and grids sit at varying
			// depths.
			printRows((ViewGroup) catalogue.getWindow().getDecorView());
		} finally {
			Host.stop();
		}
	}

	/** Prints each catalogue row: its heading and the titles in its grid. */
	private static void printRows(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// A TextView whose parent is a TableRow is printed as a row heading in brackets.
			if (child instanceof TextView && child.getParent() instanceof android.widget.TableRow) {
				System.out.println("  [" + ((TextView) child).getText() + "]");
			} else if (child instanceof GridView && ((GridView) child).getAdapter() instanceof MovieAdapter) {
				// Only grids backed by a MovieAdapter print titles. Any other grid is a ViewGroup,
				// so it falls to the last branch and is searched for nested rows.
				MovieAdapter adapter = (MovieAdapter) ((GridView) child).getAdapter();
				StringBuilder titles = new StringBuilder("    ");
				for (int m = 0; m < adapter.getCount(); m++) {
					// For movies A, B and C this builds "    A, B, C", with the separator added
					// before every title but the first.
					titles.append(m > 0 ? ", " : "").append(adapter.getMovie(m).getTitle());
				}
				System.out.println(titles);
			} else if (child instanceof ViewGroup && !(child instanceof TableLayout && child.getId() == com.sellevik.vod.R.id.bottom_footer)) {
				// The search recurses into every nested group except the TableLayout with id
				// bottom_footer, whose contents are never printed.
				printRows((ViewGroup) child);
			}
		}
	}
}
