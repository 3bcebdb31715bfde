package com.belnevik.mp3;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts FragmentSearch and, for a chosen result, FragmentPlayer. The static fields are shared by
 * both fragments and by SaveToSDTask.
 */
public class MainActivity extends FragmentActivity implements FragmentSearch.OnListItemSelectedListener{

	static List<String> tList = new ArrayList<String>(); //mp3 titles of the last search
	static List<String> hList = new ArrayList<String>(); //mp3 links, same index as tList
	static String search_term;
	static volatile boolean stopDwnld = false; //set to stop a running SaveToSDTask

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new FragmentSearch()).commit();
		}
	}

	@Override
	public void onListItemSelected(int position) {
		FragmentPlayer player = new FragmentPlayer();
		Bundle args = new Bundle();
		args.putInt(FragmentPlayer.ARG_POSITION, position);
		player.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, player)
			.addToBackStack(null).commit();
	}
}
