/*
 * Drives searches through the UI against SiteServer's three songs. It checks the status line, the
 * titles in the list and MainActivity's shared lists. It also covers restoring the previous search
 * on coming back from the player, and what happens on empty input, a lost network, a stopped
 * server and no match.
 */
package com.belnevik.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends HostedApp {

	List<Object> shownTitles() {
		ListView list = activity.findViewById(R.id.list);
		// getCount and getItemAtPosition read the adapter, so rows that are not laid out are
		// included too.
		Object[] titles = new Object[list.getCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = list.getItemAtPosition(i);
		return Arrays.asList(titles);
	}

	@Test
	public void searchShowsTheMatchingSongsAndASecondSearchReplacesThem() {
		search("sky");

		assertEquals("Showing 2 results:", text(R.id.text1));
		assertEquals(Arrays.asList("Blue Sky", "Red Sky"), shownTitles());
		assertEquals(Arrays.asList("Blue Sky", "Red Sky"), MainActivity.tList);
		// The space in the file name arrives encoded as %20, and index 1 of hList lines up with
		// "Red Sky" in tList.
		assertEquals(site.url() + "/songs/Red%20Sky.mp3", MainActivity.hList.get(1));

		// Every word must appear in the title, in any order, so only Blue Sea matches.
		search("sea blue");

		assertEquals("Showing 1 results:", text(R.id.text1));
		assertEquals(Arrays.asList("Blue Sea"), shownTitles());
	}

	@Test
	public void tappingAResultOpensItInThePlayer() {
		search("sky");
		open(1);

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentPlayer);
		assertEquals("Red Sky", text(R.id.aarti_title));
	}

	@Test
	public void backFromThePlayerRestoresTheTermAndTheResults() {
		search("blue");
		open(0);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentSearch);
		assertEquals("blue", text(R.id.editText1));
		assertEquals("Showing 2 results:", text(R.id.text1));
		// The server sorts files by name, so Blue Sea comes before Blue Sky.
		assertEquals(Arrays.asList("Blue Sea", "Blue Sky"), shownTitles());
	}

	@Test
	public void aSearchThatEndsAfterLeavingIsStillKept() {
		startSearch("sky");
		// The activity is destroyed before the search's background work runs; its results still
		// land in the static tList.
		app.pause().stop().destroy();
		background();

		assertEquals(Arrays.asList("Blue Sky", "Red Sky"), MainActivity.tList);
	}

	@Test
	public void anEmptyBoxAsksForText() {
		// Input that is only whitespace counts as empty.
		search("  ");

		assertEquals("Nothing to search, enter text in box above...", text(R.id.text1));
	}

	@Test
	public void noNetworkToasts() {
		networkDown();
		search("sky");

		assertEquals(activity.getString(R.string.net_err), ShadowToast.getTextOfLatestToast());
		assertTrue(MainActivity.tList.isEmpty());
	}

	@Test
	public void aServerDownIsAServerError() {
		// With the server stopped the connection fails, and that failure is shown as a server
		// error.
		site.stop();
		search("sky");

		assertEquals("Server Error, try searching again...", text(R.id.text1));
	}

	@Test
	public void noHitSaysNoMp3Found() {
		// No file name contains "green".
		search("green");

		assertEquals("No mp3 found, try searching again...", text(R.id.text1));
	}
}
