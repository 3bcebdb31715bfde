/*
 * Searches a remote site for mp3s, lists the found titles and passes a tapped row's index to the
 * host activity. A search first loads the site's start page to read the hidden fckh form value. It
 * then requests search_db.php with the encoded term and that value, and scrapes each song block
 * for a title and download link. The results go into MainActivity's static tList and hList at
 * matching indexes, so FragmentPlayer finds both by one position. onStart redraws them, keeping
 * results when the fragment is recreated.
 */
package com.belnevik.mp3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

/**Fragment containing search box with search button and list.
 * utilizes AsyncTask to search for and get mp3 list, containes also interface 'OnListItemSelected'
 * that triggers the attached activity's 'onListItemSelected'
 */

public class FragmentSearch extends Fragment{
	OnListItemSelectedListener mCallback;
	int selected_frag;
	EditText et;
	private ListView listView;
	private ImageButton search_button;
	View rootView;
	ProgressDialog mProgressDialog;
	/**
	 * Counts the song blocks found, which can exceed the rows kept, since blocks with a blank
	 * title or link are dropped.
	 */
	int nrResult;

	public FragmentSearch(int position){
		selected_frag = position;
	}
	/**
	 * Fragments are re-created through a public no-argument constructor, so this one is needed;
	 * selected_frag is then 0, not the value passed to the other constructor.
	 */
	public FragmentSearch(){
		
	}

	public interface OnListItemSelectedListener{
		public void onListItemSelected(int position);
	}

	@Override
	public void onAttach (Activity activity){

		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnListItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnListItemSelectedListener");
		}
	}


	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_search, container, false);
		
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		setListener();

		// Restores the last results, search text and count when returning to this screen; with
		// empty lists the layout is left as inflated.
		if (!MainActivity.tList.isEmpty()) {
			ListAdapter adapter = new ListAdapter(getActivity(), MainActivity.tList);
			ListView listView = (ListView) getActivity().findViewById(R.id.list);
			listView.setAdapter(adapter);
			et = (EditText) rootView.findViewById(R.id.editText1);
			et.setText(MainActivity.search_term);
			TextView tv1 = (TextView) rootView.findViewById(R.id.text1);
			tv1.setText("Showing " + MainActivity.tList.size() + " results:");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		hide_keypad();
	}

	public void setListener(){
		search_button = (ImageButton) rootView.findViewById(R.id.search_button);
        search_button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // hide_keypad also assigns et, so et is set before the blank check even when
                // onStart skipped it.
                hide_keypad();
                // Blank or whitespace-only input shows a hint and makes no request.
                if(et.getText().toString().trim().equals(""))
                    ((TextView) rootView.findViewById(R.id.text1)).setText("Nothing to search, enter text in box above...");
                else if(connAvailable()) {
                    new getList().execute();
                }else
                    Toast.makeText(getActivity(), R.string.net_err, Toast.LENGTH_SHORT).show();
            }});

		// The list is found through the activity, not rootView, and the tapped row's index is
		// passed on unchanged as the position used with tList and hList.
		listView = (ListView) getActivity().findViewById(R.id.list);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				mCallback.onListItemSelected(position);
			}
		});

	} 

	public void hide_keypad(){
		InputMethodManager in = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		et = (EditText) rootView.findViewById(R.id.editText1);
		in.hideSoftInputFromWindow (et.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}


	/**
	 * Runs both page loads off the main thread; onPreExecute and onPostExecute handle the views
	 * around it.
	 */
	private class getList extends AsyncTask<Void, Void, Void>{
        ProgressBar mProg;
        String session_ID;
        boolean err; //flag set when search failed
        
        public getList(){
            super();
            err = false; //if true, coudln't connect to database
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((TextView) rootView.findViewById(R.id.text1)).setText("Searching...");
            ((ListView) getActivity().findViewById(R.id.list)).setVisibility(View.INVISIBLE);
            mProg = (ProgressBar) rootView.findViewById(R.id.prog_bar);
            mProg.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String url = Lists.url;
                // Each request gives up after 30 seconds, which lands in the
                // SocketTimeoutException branch.
                session_ID = Jsoup.connect(url).timeout(30000).get().select("input[name=fckh]").attr("value");

                EditText eTxt = (EditText) rootView.findViewById(R.id.editText1);
                String search_term = eTxt.getText().toString();
                // The untrimmed text is kept, and onStart puts it back into the box.
                MainActivity.search_term = search_term;
                // encodes spaces as '+' and escapes other reserved characters
                search_term = URLEncoder.encode(search_term.trim(), "UTF-8");
                
                // A search for "rock music" yields Lists.url + "/search_db.php?q=rock+music&fckh="
                // followed by the session value.
                String newurl = new StringBuilder(url).append("/search_db.php?q=")
                    .append(search_term).append("&fckh=").append(session_ID).toString();
                Elements sng = Jsoup.connect(newurl).timeout(30000).get().select("div[id=song_html]");

                nrResult = sng.size();
                // Cleared only after both pages loaded, so a failed connection leaves the previous
                // results shown in onStart.
                MainActivity.tList.clear();
                MainActivity.hList.clear();
                
                for (int i = 0; i < nrResult; i++) {
                    String title = sng.eq(i).select("div[class=mp3_title]").text();
                    String link = sng.eq(i).select("div[class=download_button]")
                        .select("a").attr("href");

                    title = title.trim();
                    link = link.trim();
                    // A pair is added only when both parts are non-blank, keeping the two lists
                    // the same length and aligned by index.
                    if(!title.equals("") && !link.equals("")){
                        MainActivity.tList.add(title); //create list of mp3 titles
                        MainActivity.hList.add(link); //create list of mp3 download links
                    }
                }

            }catch (UnknownHostException | SocketTimeoutException e1){
                // An unreachable host or a timeout sets err, and onPostExecute then shows the
                // server-error message.
                err = true;
            }catch(Exception ee){
                ee.printStackTrace();
                err = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The screen is gone when the search ends after leaving; the lists are kept for the
            // next one.
            if (getActivity() == null)
                return;
            TextView tv1 = (TextView) rootView.findViewById(R.id.text1); 
            tv1.setText("");
            if(!err){
                if (!MainActivity.tList.isEmpty()) {
                    tv1.setText("Showing " + MainActivity.tList.size() + " results:");
                    ListAdapter adapter = new ListAdapter(getActivity(), MainActivity.tList);
                    ListView listView = (ListView) getActivity().findViewById(R.id.list);
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    // The list stays hidden here, as onPreExecute left it, so old rows do not show
                    // under this message.
                    tv1.setText("No mp3 found, try searching again...");
                }
            }else
                tv1.setText("Server Error, try searching again...");
            // Reached on every branch once the activity is present, so the spinner never stays
            // after a finished search.
            mProg.setVisibility(View.INVISIBLE);
        }
    }
	
	/**
	 * Same check as FragmentPlayer.connAvailable: any network in CONNECTED state counts.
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

}
