/*
 * Streams one search result, saves it to external storage, or makes it the phone's ringtone, SMS
 * tone or alarm tone. The position argument indexes MainActivity.tList for the title and
 * MainActivity.hList for the link. handle_play_stop moves the single MediaPlayer from idle to
 * preparing, then playing and paused. onPrepared starts a 100 ms loop that updates the seek bar
 * and the elapsed-time label. Downloads toggle through download_file and start_download, sharing
 * the static dwnld_btn_state with MainActivity.stopDwnld. The tone setters register the saved file
 * with MediaStore before making it a default.
 */
package com.belnevik.mp3;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FragmentPlayer extends Fragment implements MediaPlayer.OnPreparedListener{

	View rootView;
	private ImageButton play_stop, download, ringtone;
	private ProgressBar mProgress;
	private final static int progress_save = 1;

	static final String ARG_aud_index = "aud_index";
	static final String ARG_genre_index = "genre_index";
	int aud_index, genre_index;
	int mCurrentPosition = -1;
	MediaPlayer mediaPlayer = null;

	static final String ARG_FILE_LINK = "file_link";
	static final String ARG_FILE_NAME = "file_name";
	static final String ARG_POSITION = "posiiton";
	int position ;
	List<String> tList, hList;
	private static final String ACTION_PLAY = "com.example.action.PLAY";
	/**
	 * Static, so both values outlive this fragment and are shared by every instance; onCreate
	 * resets them so each new player starts idle with the download button ready to start.
	 */
	public static boolean dwnld_btn_state = false, player_init = false; //keps track of state of download button and state of player
	private InterstitialAd interstitial;
	TextView tv_buffering;
	private SeekBar seekbar;
	private TextView start_tv, end_tv;
	/**
	 * Both hold milliseconds from the MediaPlayer, kept as doubles only to feed time_format.
	 */
	private double startTime = 0;
	private double finalTime = 0;
	/**
	 * Built with the looper of the thread that creates the fragment, so UpdateSongTime runs there
	 * and can touch the views.
	 */
	private Handler myHandler = new Handler();
	private ProgressDialog pDialog;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears any cancel request left by the previous player's onDetach, so a new download is
		// not stopped at once.
		MainActivity.stopDwnld = false;
		dwnld_btn_state = false;
		player_init	= false;
		// This one player serves the whole fragment; initListeners attaches its completion
		// listener, and onDestroyView releases it.
		mediaPlayer = new MediaPlayer();// create player instance
		Bundle args = getArguments(); //get arguments from calling activity
		if (args != null){
			position = args.getInt(ARG_POSITION);				
		}	
	}

	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			// Set the genre selection from the saved state
			mCurrentPosition = savedInstanceState.getInt(ARG_genre_index);
		}
		rootView = inflater.inflate(R.layout.fragment_player, container, false);
		ImageView art = (ImageView) rootView.findViewById(R.id.image_disp);
		art.setImageResource(R.drawable.title_512);
		TextView tv = (TextView) rootView.findViewById(R.id.aarti_title);
		// position must be a valid index into tList, which the search fills; hList is read at the
		// same index for the link.
		tv.setText(MainActivity.tList.get(position));
		tv.setSelected(true);

		tv_buffering = (TextView) rootView.findViewById(R.id.tv_buffering);
		seekbar = (SeekBar) rootView.findViewById(R.id.seekBar);
		start_tv = (TextView) rootView.findViewById(R.id.start_text);
		end_tv = (TextView) rootView.findViewById(R.id.end_text);
		// Needs rootView assigned above and mediaPlayer from onCreate, so it must stay after the
		// inflate.
		initListeners();

		return rootView;
	}
	@Override
	public void onStart() {
		super.onStart();
		
		// A new interstitial is requested on every start; onDetach shows it only if it finished
		// loading by then.
		interstitial = new InterstitialAd(getActivity());
		interstitial.setAdUnitId(getString(R.string.inter_ad_unit_id));
		AdRequest adRequest_INTER = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest_INTER);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A released player cannot be used again, and mediaPlayer is only created in onCreate.
		// stop throws IllegalStateException on a player not yet prepared, so only a playing one
		// is stopped; release ends it in any state.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
		}
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Set before the ad is shown, so leaving the player always raises the cancel flag for a
		// running download.
		MainActivity.stopDwnld = true; //if asynctask is running, stop it
		if(interstitial.isLoaded()){
			interstitial.show();
		}
	}

	public void initListeners(){
		//play button pressed, start/pause player and change button image
		play_stop = (ImageButton) rootView.findViewById(R.id.play_stop);
		play_stop.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//Check for internet connection
				if(connAvailable()) 
					handle_play_stop();
				else
					Toast.makeText(getActivity(), R.string.net_err, Toast.LENGTH_SHORT).show();

			}
		});
		//download button pressed, initiate download
		download = (ImageButton) rootView.findViewById(R.id.download);
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				dialog_dwnld();		
			}

		});

		ringtone = (ImageButton) rootView.findViewById(R.id.ringtone);
		ringtone.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				tone_dialog();
			}

		});

		// After completion isPlaying is false and player_init is still true, so the next press
		// reaches start(), which replays from the beginning.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				play_stop.setImageResource(R.drawable.play);

			}

		});

	}

	
	/**
	 * Three cases: a playing track pauses; a never-prepared player starts buffering; otherwise it
	 * resumes. While tv_buffering is visible, the resume branch is skipped, so presses during
	 * preparing or a download do nothing.
	 */
	public void handle_play_stop(){
		if(mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			play_stop.setImageResource(R.drawable.play);
		}else if(!player_init){
			playAudio();
			play_stop.setImageResource(R.drawable.pause);
		}else if(!tv_buffering.isShown()){

			mediaPlayer.start();
			play_stop.setImageResource(R.drawable.pause);

		}
	}

	/**
	 * setDataSource may only be called once on a fresh player, which player_init guards.
	 * prepareAsync returns at once, and playback begins in onPrepared. On IOException player_init
	 * stays false, so the next press tries again.
	 */
	public void playAudio() {
		try {
			String url = MainActivity.hList.get(position);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(url);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.prepareAsync();
			tv_buffering.setText(getString(R.string.buffering));
			tv_buffering.setVisibility(View.VISIBLE);
			player_init = true;
		} catch (IOException e) {
			Log.e(Lists.DIR,"Error playing media");
			Toast.makeText(getActivity(), R.string.err_play, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
		tv_buffering.setVisibility(View.INVISIBLE);
		// Duration and position come in milliseconds; for example, 125500 for the duration and 0
		// at the start.
		finalTime = mediaPlayer.getDuration();
		startTime = mediaPlayer.getCurrentPosition();
		start_tv.setText(time_format(startTime));
		end_tv.setText(time_format(finalTime));
		// The seek bar counts milliseconds, so a 125500 ms track gives max 125500 and progress
		// follows getCurrentPosition directly.
		seekbar.setMax((int) finalTime);
		seekbar.setProgress((int) startTime);
		// Starts the refresh loop; it runs only after preparation, when getCurrentPosition is
		// valid.
		myHandler.postDelayed(UpdateSongTime,100);

	}

	/**
	 * Reposts itself every 100 ms. Any exception, such as getCurrentPosition after onDestroyView
	 * released the player, skips the repost and so ends the loop.
	 */
	private Runnable UpdateSongTime = new Runnable() {
		public void run() {
			try {
				startTime = mediaPlayer.getCurrentPosition();
				start_tv.setText(time_format(startTime));
				seekbar.setProgress((int) startTime);
				myHandler.postDelayed(this, 100);
			} catch (Exception e) {
				// Do nothing
			}

		}
	};

	/**
	 * Formats milliseconds as minutes:seconds, with seconds zero-padded. For example 125500 ms
	 * is 125 s, which gives "2:05".
	 */
	public String time_format(double inTime){
		return (String.format("%d:%02d", 
				TimeUnit.MILLISECONDS.toSeconds((long)inTime) / 60, 
				TimeUnit.MILLISECONDS.toSeconds((long)inTime) - 
				TimeUnit.MILLISECONDS.toSeconds((long)inTime) / 60 * 60
				));
	}

	public void dialog_dwnld(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The same dialog asks to start or to cancel, depending on whether a download is marked as
		// running.
		int dwnld_dialog = (!dwnld_btn_state) ? R.string.dialog_dwnld : R.string.dialog_cancel;
		builder.setMessage(dwnld_dialog).setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// download_file toggles, so this one call both starts and cancels; false means no
				// tone is set afterwards.
				FragmentPlayer.this.download_file(false, 99);
			}
		})
		.setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//nothing
			}
		}).setTitle(R.string.dwnld);

		// Create the AlertDialog object and show it
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Toggles on dwnld_btn_state: idle starts a download and shows the cancel icon; running raises
	 * MainActivity.stopDwnld and restores the download icon. Either way a connection is required.
	 */
	public void download_file(boolean set_ringtone, int which){

		if(connAvailable()) {
			if(!dwnld_btn_state){
				download.setImageResource(R.drawable.cancel);
				dwnld_btn_state = true;
				start_download(set_ringtone, which);
			}else {
				// Same flag onDetach raises; the running task is expected to see it and stop.
				MainActivity.stopDwnld = true;
				dwnld_btn_state = false;
				download.setImageResource(R.drawable.download);
				tv_buffering.setText(R.string.canceling);
			}
		}else
			Toast.makeText(getActivity(), R.string.net_err, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Skips downloading when the target file is already on storage and only reports it.
	 */
	public void start_download(boolean set_ringtone, int which){
		if(file_exists())
			Toast.makeText(getActivity(), getActivity().getString(R.string.file_exists), Toast.LENGTH_SHORT).show();
		else{
			tv_buffering.setText(R.string.downloading);
			tv_buffering.setVisibility(View.VISIBLE);
			mProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar);
			mProgress.setVisibility(View.VISIBLE);
			// The task receives the title and link at position, the progress bar and status views
			// to update, the tone flag and the choice index from tone_dialog.
			SaveToSDTask savetosd = new SaveToSDTask(getActivity(), MainActivity.tList.get(position) ,MainActivity.hList.get(position),mProgress, set_ringtone, tv_buffering, download, which);
			savetosd.execute();
		}

	}

	public void tone_dialog(){
		// The index of each option chooses the case below: 0 ringtone, 1 SMS tone, 2 alarm tone.
		final CharSequence[] options ={"Phone Ringtone","SMS tone","Default Alarm Tone"};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Set As");
		builder.setItems(options, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An existing file is applied at once; otherwise it is downloaded with
				// set_ringtone true and the same index passed on.
				switch (which) {
				case 0:

					if(file_exists())
						set_ringtone();
					else
						download_file(true, which);

					break;
				case 1:

					if(file_exists())
						set_smstone();
					else
						download_file(true, which);

					break;
				case 2:

					if(file_exists())
						set_alarmtone();
					else
						download_file(true, which);

					break;
				default:
					break;
				}

			}


		});
		builder.show();
	}
	/**
	 * Uses the DIR/title.mp3 path that file_exists checks. Any MediaStore row for that path is
	 * deleted before the insert, so the entry is re-created with the flags below.
	 */
	public void set_ringtone(){
		String path = Environment.getExternalStorageDirectory()+File.separator+Lists.DIR;
		String file_name = MainActivity.tList.get(position)+".mp3";
		File file = new File(path, file_name);


		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.ARTIST, Lists.DIR);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		try{
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

			getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + file.getAbsolutePath() + "\"", null);
			Uri newUri = getActivity().getContentResolver()
					.insert(uri , values);

			// newUri is null if the insert failed. The default is then left as it was.
			if (newUri == null)
				throw new IllegalStateException("no MediaStore row for " + file.getAbsolutePath());
			RingtoneManager.setActualDefaultRingtoneUri( getActivity(),RingtoneManager.TYPE_RINGTONE,  
					newUri );
			Toast.makeText(getActivity(), getActivity().getString(R.string.ring_set), Toast.LENGTH_SHORT).show();
		}catch(Exception e){
			Log.e("saving.error", e.toString());
			Toast.makeText(getActivity(), R.string.tone_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same steps as set_ringtone, but the row is flagged as a notification sound and set as
	 * TYPE_NOTIFICATION.
	 */
	public void set_smstone(){
		String path = Environment.getExternalStorageDirectory()+File.separator+Lists.DIR;
		String file_name = MainActivity.tList.get(position)+".mp3";
		File file = new File(path, file_name);


		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.ARTIST, Lists.DIR);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		try{
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

			getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + file.getAbsolutePath() + "\"", null);
			Uri newUri = getActivity().getContentResolver()
					.insert(uri , values);

			if (newUri == null)
				throw new IllegalStateException("no MediaStore row for " + file.getAbsolutePath());
			RingtoneManager.setActualDefaultRingtoneUri( getActivity(),RingtoneManager.TYPE_NOTIFICATION,  
					newUri );
			Toast.makeText(getActivity(), getActivity().getString(R.string.sms_set), Toast.LENGTH_SHORT).show();
		}catch(Exception e){
			Log.e("saving.error", e.toString());
			Toast.makeText(getActivity(), R.string.tone_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same steps as set_ringtone, but the row is flagged as an alarm and set as TYPE_ALARM.
	 */
	public void set_alarmtone(){
		String path = Environment.getExternalStorageDirectory()+File.separator+Lists.DIR;
		String file_name = MainActivity.tList.get(position)+".mp3";
		File file = new File(path, file_name);


		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.Audio.Media.ARTIST, Lists.DIR);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		try{
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

			getActivity().getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + file.getAbsolutePath() + "\"", null);
			Uri newUri = getActivity().getContentResolver()
					.insert(uri , values);

			if (newUri == null)
				throw new IllegalStateException("no MediaStore row for " + file.getAbsolutePath());
			RingtoneManager.setActualDefaultRingtoneUri( getActivity(),RingtoneManager.TYPE_ALARM,  
					newUri );
			Toast.makeText(getActivity(), getActivity().getString(R.string.alarm_set), Toast.LENGTH_SHORT).show();
		}catch(Exception e){
			Log.e("saving.error", e.toString());
			Toast.makeText(getActivity(), R.string.tone_fail, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * True as soon as any network reports CONNECTED; false when there is no manager, no network
	 * list, or nothing connected.
	 */
	public boolean connAvailable(){
		ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conMan!=null){

			NetworkInfo[] netAll = conMan.getAllNetworkInfo();
			if (netAll != null){
				for(int i=0;i<netAll.length;i++){
					if (netAll[i].getState()== NetworkInfo.State.CONNECTED){
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Builds the same external-storage path, DIR/title.mp3, that the tone setters register, so a
	 * true here means they have a file to point at.
	 */
	public boolean file_exists(){
		File file = new File(Environment.getExternalStorageDirectory()+File.separator+Lists.DIR+File.separator+MainActivity.tList.get(position)+".mp3");
		return file.exists();
	}



}
