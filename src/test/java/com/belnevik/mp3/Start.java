package com.belnevik.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

/**
 * The start, not a test (its name keeps it out of the plain test run): runs the app in its host,
 * Robolectric, against the music-site stand-in over stubs/songs, and prints the screen. Each step
 * in -Dsteps, separated by ';' (type WORDS, tap ID, row N, yes, pick N, back), is done as a user
 * would, and the screen is printed again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static int toasts = 0;

	@Test
	public void start() throws Exception {
		SiteServer site = new SiteServer(new File("stubs/songs"));
		Lists.url = site.url();
		// The host's media player plays any stream it is told about: here every one, 3 s long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 500));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		print(activity);
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] words = step.trim().split(" ", 2);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ListView list = activity.findViewById(R.id.list);
			switch (words[0]) {
			case "type": ((EditText) activity.findViewById(R.id.editText1)).setText(words[1]); break;
			case "tap": activity.findViewById(activity.getResources().getIdentifier(words[1], "id", activity.getPackageName())).performClick(); break;
			case "row": int row = Integer.parseInt(words[1]); list.performItemClick(list.getChildAt(row), row, row); break;
			case "yes": dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); break;
			case "pick": shadowOf(dialog).clickOnItem(Integer.parseInt(words[1])); break;
			case "back": activity.onBackPressed(); break;
			default: continue;
			}
			// Lets the background work run, and the host's clock move on 2 s.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			System.out.println("> " + step.trim());
			print(activity);
		}
		site.stop();
	}

	static void print(MainActivity activity) {
		print(activity.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			CharSequence message = shadowOf(dialog).getMessage();
			System.out.println("  dialog: " + shadowOf(dialog).getTitle() + ": " + (message != null && message.length() > 0
					? message : String.join(" / ", shadowOf(dialog).getItems())));
		}
		if (ShadowToast.shownToastCount() > toasts)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
		System.out.println();
	}

	static void print(View view) {
		if (!view.isShown())
			return;
		if (view.getId() >>> 24 == 0x7f) {
			String text = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "";
			if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
				text = "image " + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
			if (view instanceof ProgressBar)
				text = ((ProgressBar) view).getProgress() + " of " + ((ProgressBar) view).getMax();
			if (view instanceof ListView)
				for (int i = 0; i < ((ListView) view).getCount(); i++)
					text += "\n    " + i + ": " + ((ListView) view).getItemAtPosition(i);
			if (!text.isEmpty())
				System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
