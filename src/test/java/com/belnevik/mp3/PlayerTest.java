/*
 * Tests FragmentPlayer on top of HostedApp. Before each test it searches "sky" and opens the first
 * result, "Blue Sky". The tests cover playback timing, downloads into the folder SaveToSDTask
 * writes to, cancelling a download, setting tones through the media store, and releasing the
 * player on leaving. Downloads wait in the paused executor until background() is called, which
 * lets a test act while one is pending.
 */
package com.belnevik.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends HostedApp {

	@Before
	public void openBlueSky() {
		// "sky" returns Blue Sky and Red Sky in that order, so row 0 is Blue Sky and row 1 is Red
		// Sky.
		search("sky");
		// The host's media player is told about each stream: 125.5 s long, prepared in 0.5 s.
		for (String link : MainActivity.hList)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(125500, 500));
		open(0);
	}

	FragmentPlayer player() {
		return (FragmentPlayer) activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	void tap(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a choice of the dialog on screen: yes, or an item of a list. */
	void answer(int item) {
		// A negative item stands for the dialog's yes button; zero or more picks that row of a
		// list dialog.
		if (item < 0)
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void download() {
		tap(R.id.download);
		// The download button first asks for confirmation; saying yes queues a SaveToSDTask, which
		// does nothing until background() is called.
		answer(-1);
	}

	int icon(int id) {
		// Gives the resource id the drawable was made from, so icons can be compared with
		// R.drawable values.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static File saved(String title) {
		// This is the same path SaveToSDTask builds, under Lists.DIR on external storage.
		return new File(Environment.getExternalStorageDirectory() + File.separator + Lists.DIR, title + ".mp3");
	}

	void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playPausesResumesAndEnds() {
		tap(R.id.play_stop);
		assertEquals(activity.getString(R.string.buffering), text(R.id.tv_buffering));
		assertTrue(activity.findViewById(R.id.tv_buffering).isShown());

		// 2600 ms covers the 500 ms preparation plus about 2 s of play, so start_text reads 0:02.
		// The 125500 ms length shows as 2:05, and the seek bar's progress is counted in
		// milliseconds.
		idleFor(2600);
		assertTrue(player().mediaPlayer.isPlaying());
		assertFalse(activity.findViewById(R.id.tv_buffering).isShown());
		assertEquals("2:05", text(R.id.end_text));
		assertEquals("0:02", text(R.id.start_text));
		assertTrue(((ProgressBar) activity.findViewById(R.id.seekBar)).getProgress() >= 2000);

		tap(R.id.play_stop);
		assertFalse(player().mediaPlayer.isPlaying());
		assertEquals(R.drawable.play, icon(R.id.play_stop));
		tap(R.id.play_stop);
		assertTrue(player().mediaPlayer.isPlaying());
		assertEquals(R.drawable.pause, icon(R.id.play_stop));

		// After about 2.1 s already played, another 125 s passes the 125.5 s end, so playback
		// completes and the button goes back to the play icon.
		idleFor(125000);
		assertEquals(R.drawable.play, icon(R.id.play_stop));
	}

	@Test
	public void playWithoutNetworkToasts() {
		networkDown();
		tap(R.id.play_stop);

		assertEquals(activity.getString(R.string.net_err), ShadowToast.getTextOfLatestToast());
		assertFalse(FragmentPlayer.player_init);
	}

	@Test
	public void downloadSavesTheSongAsServed() throws Exception {
		download();
		// While the task is queued, the button offers to cancel.
		assertEquals(R.drawable.cancel, icon(R.id.download));
		assertTrue(activity.findViewById(R.id.progress_bar).isShown());

		background();
		assertArrayEquals(song("Blue Sky"), Files.readAllBytes(saved("Blue Sky").toPath()));
		// The server sends the content length, so the last update is 200000 * 100 / 200000 = 100;
		// onPostExecute hides the bar but leaves its value as it was.
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
		assertFalse(activity.findViewById(R.id.progress_bar).isShown());
		assertEquals(R.drawable.download, icon(R.id.download));
	}

	@Test
	public void aSavedSongIsNotFetchedAgainButAnotherSongIs() {
		download();
		background();
		download();
		// A second download of a saved title only shows this toast and queues no task.
		assertEquals(activity.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());

		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Back on the result list, row 1 is Red Sky.
		open(1);
		download();
		background();
		assertTrue(saved("Red Sky").exists());
	}

	@Test
	public void cancelRemovesThePartAndALaterDownloadRuns() {
		download();
		// Tapping the button during a download asks whether to cancel instead of starting another
		// one.
		tap(R.id.download);
		assertEquals(activity.getString(R.string.dialog_cancel), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(-1);
		assertEquals(R.drawable.download, icon(R.id.download));

		// The queued task runs with the stop flag set, so SaveToSDTask deletes the partial file
		// and reports a failure; its onPostExecute clears the flag, which is why the next download
		// completes.
		background();
		assertFalse(saved("Blue Sky").exists());
		assertEquals(activity.getString(R.string.dwnld_fail), ShadowToast.getTextOfLatestToast());

		download();
		background();
		assertTrue(saved("Blue Sky").exists());
	}

	@Test
	public void eachToneOfASavedSongIsSetAtOnce() {
		download();
		background();
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		int[] toasts = {R.string.ring_set, R.string.sms_set, R.string.alarm_set};
		// The three arrays share one index: 0 ringtone, 1 notification (sms), 2 alarm, matching
		// the order of the dialog items.
		for (int which = 0; which < 3; which++) {
			tap(R.id.ringtone);
			answer(which);

			// For a song already saved, the tone is set at once, with no new download queued.
			assertFalse(tasks.hasQueuedTasks());
			assertToneSet(which, flags[which], types[which], toasts[which]);
		}
	}

	@Test
	public void toneOfAnUnsavedSongIsSetOnceDownloaded() {
		tap(R.id.ringtone);
		// Picking sms for an unsaved song queues a download with set_ringtone; onPostExecute then
		// calls set_smstone, since which is 1.
		answer(1);
		assertFalse(saved("Blue Sky").exists());

		background();
		assertTrue(saved("Blue Sky").exists());
		// Row 0, because this is the first insert in this test.
		assertToneSet(0, MediaStore.Audio.Media.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, R.string.sms_set);
	}

	@Test
	public void aToneTheMediaStoreRefusesLeavesTheDefaultAsItWas() {
		download();
		background();
		// An arbitrary earlier default, used to show that it is left unchanged.
		Uri before = Uri.parse("content://media/internal/audio/media/7");
		RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, before);
		// A media store that takes no row: its insert gives null.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		tap(R.id.ringtone);
		answer(0);

		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertEquals(activity.getString(R.string.tone_fail), ShadowToast.getTextOfLatestToast());
	}

	void assertToneSet(int row, String flag, int type, int toast) {
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		// The statements are kept in the order they were made, so row picks the n-th tone insert.
		ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(row);
		ContentValues values = insert.getContentValues();
		assertEquals(saved("Blue Sky").getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(values.getAsBoolean(flag));
		// The expected default is the insert's URI with id row + 1; for example, the alarm at row
		// 2 gives the insert URI followed by "/3".
		assertEquals(insert.getUri() + "/" + (row + 1),
				String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(activity, type)));
		assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingAPlayerNeverPlayedReleasesIt() {
		FragmentPlayer player = player();
		// The host's player then refuses, as the platform's does, a call in a state that bars it.
		shadowOf(player.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		// END is the state a player reaches after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mediaPlayer).getState());
	}

	@Test
	public void leavingStopsPlaybackAndTheDownload() {
		tap(R.id.play_stop);
		idleFor(1000);
		// Playback has run for 1 s when the download is queued, so leaving has to stop both.
		download();
		FragmentPlayer player = player();

		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// The download runs only after the fragment is gone, and the file is expected to be
		// absent, so leaving must have set the stop flag before this point.
		background();

		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mediaPlayer).getState());
		assertFalse(saved("Blue Sky").exists());
		assertTrue(activity.findViewById(R.id.list).isShown());
	}
}
