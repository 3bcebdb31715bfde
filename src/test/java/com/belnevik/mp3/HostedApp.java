/*
 * Base class for the app's Robolectric tests. Before each test it writes three generated songs
 * into a fresh folder, starts a SiteServer over that folder and points Lists.url at it. It also
 * empties MainActivity's static lists, sends every AsyncTask to a paused executor and brings
 * MainActivity up to resumed. The helpers act on the screen the way a user would. Background work
 * runs only when a test calls background(), so a test can check the screen while a search or
 * download is still pending.
 */
package com.belnevik.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import site.SiteServer;

/**
 * The app as it starts, with the music-site stand-in over a folder of three songs, and the
 * AsyncTasks held until a test runs them with background().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedApp {
	/**
	 * JUnit makes a new folder for each test and deletes it afterwards, so songs and the server
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	SiteServer site;
	ActivityController<MainActivity> app;
	MainActivity activity;
	PausedExecutorService tasks = new PausedExecutorService();

	@Before
	public void startApp() throws IOException {
		// The titles are chosen so that "sky" matches two songs, "blue" two and "sea" one, which
		// the search tests depend on.
		for (String song : new String[] {"Blue Sky", "Blue Sea", "Red Sky"})
			Files.write(new File(folder.getRoot(), song + ".mp3").toPath(), song(song));
		site = new SiteServer(folder.getRoot());
		Lists.url = site.url();
		// These lists are static, so they outlive an activity and a test; without clearing them,
		// one test's results would leak into the next.
		MainActivity.tList.clear();
		MainActivity.hList.clear();
		// This must run before buildActivity, so that any task the activity starts while being set
		// up is queued rather than run.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		app = Robolectric.buildActivity(MainActivity.class).setup();
		activity = app.get();
	}

	@After
	public void stopSite() {
		site.stop();
	}

	/** A song's bytes: 200 kB that differ from song to song. */
	static byte[] song(String title) {
		byte[] bytes = new byte[200_000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 31 + title.hashCode() >> 3);
		return bytes;
	}

	/** Runs the AsyncTasks started so far, then what they posted to the main thread. */
	void background() {
		// Background work runs first because its results reach the screen only through what it
		// posts to the main looper, which the idle() call then drains.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void search(String words) {
		startSearch(words);
		background();
	}

	void startSearch(String words) {
		((EditText) activity.findViewById(R.id.editText1)).setText(words);
		activity.findViewById(R.id.search_button).performClick();
	}

	void open(int row) {
		ListView list = activity.findViewById(R.id.list);
		// getChildAt counts only the rows that are laid out, so the row has to be on screen.
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void networkDown() {
		// The shadow then reports no active network, which the network-error tests depend on.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
