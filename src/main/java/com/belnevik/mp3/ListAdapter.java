package com.belnevik.mp3;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the mp3 titles. It holds its own copy, because getList refills MainActivity.tList off the
 * main thread while this adapter is still on the list.
 */
public class ListAdapter extends ArrayAdapter<String>{

	public ListAdapter(Context context, List<String> titles){
		super(context, android.R.layout.simple_list_item_1, new ArrayList<String>(titles));
	}
}
