package com.belnevik.mp3;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * Saves link to DIR on external storage as title.mp3, the name that FragmentPlayer.file_exists
 * and its set_* methods use. It stops, and deletes the part, once MainActivity.stopDwnld is set.
 * With set_ringtone, a whole download is then set as the tone that which names (0 ringtone,
 * 1 sms, 2 alarm; 99 none).
 */
public class SaveToSDTask extends AsyncTask<Void, Integer, Boolean>{
	Context context;
	String title, link;
	ProgressBar mProgress;
	boolean set_ringtone;
	TextView status;
	ImageButton download;
	int which;

	public SaveToSDTask(Context context, String title, String link, ProgressBar mProgress,
			boolean set_ringtone, TextView status, ImageButton download, int which){
		this.context = context;
		this.title = title;
		this.link = link;
		this.mProgress = mProgress;
		this.set_ringtone = set_ringtone;
		this.status = status;
		this.download = download;
		this.which = which;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File file = new File(Environment.getExternalStorageDirectory()+File.separator+Lists.DIR, title+".mp3");
		file.getParentFile().mkdirs();
		try {
			URLConnection conn = new URL(link).openConnection();
			long length = conn.getContentLengthLong();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while (!MainActivity.stopDwnld && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (length > 0)
						publishProgress((int) (done * 100 / length));
				}
			}
			if (!MainActivity.stopDwnld)
				return true;
		} catch (Exception e) {
			// a failed download, like a stopped one, leaves no part behind
		}
		file.delete();
		return false;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mProgress.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean saved) {
		mProgress.setVisibility(View.INVISIBLE);
		status.setVisibility(View.INVISIBLE);
		download.setImageResource(R.drawable.download);
		FragmentPlayer.dwnld_btn_state = false;
		MainActivity.stopDwnld = false;
		Toast.makeText(context, saved ? R.string.dwnld_done : R.string.dwnld_fail, Toast.LENGTH_SHORT).show();

		Fragment f = ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
		if (saved && set_ringtone && f instanceof FragmentPlayer) {
			switch (which) {
			case 0: ((FragmentPlayer) f).set_ringtone(); break;
			case 1: ((FragmentPlayer) f).set_smstone(); break;
			case 2: ((FragmentPlayer) f).set_alarmtone(); break;
			}
		}
	}
}
