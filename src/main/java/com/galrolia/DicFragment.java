/*
 * Shows the dictionary home screen: a title bar with history and bookmark buttons, plus nine book
 * tiles, each of which opens DicListActivity. onClick picks the list's mode from the clicked view:
 * the bookmark button sends 2, the history button sends 1, and any other view sends 0 with its tag
 * text as the subject. onCreateView builds the screen, creates the API adapter, loads a typeface
 * and user info, and opens a writable database that onDestroy closes. The two-string newInstance
 * stores its strings as arguments, which onCreate copies into mParam1 and mParam2.
 */
package com.galrolia;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.galrolia.adapter.Adapter;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.common.Constants;
import com.galrolia.common.FirstPageFragmentListener;
import com.galrolia.common.IntentModelFragment;
import com.galrolia.common.Util;
import com.galrolia.container.VocaItem;

import java.io.File;
import java.util.ArrayList;

public class DicFragment extends IntentModelFragment implements OnResponseListener{
	Typeface typeface;
	
    DonutProgress recom_progress, jindo_progress;
	TextView tv_recomjindo, tv_remain, tv_myjindo;
	int MAX_DAY = 30, remain_day = 0;
	boolean isMp3Alert = false;
	/**
	 * Static, so one listener is shared by every instance of this fragment.
	 */
	static FirstPageFragmentListener firstPageListener;
	File dirPath, sdcardPath;

	Context context;
	OnResponseListener callback;
	private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
	Adapter _api;
	SQLiteDatabase db;
	DBmanager db_manager;
	ArrayList<VocaItem> vList;
	ListView listView;
	ArrayList<String> mp3_list;
	
	/**
	 * Packs both strings into the arguments bundle under ARG_PARAM1 and ARG_PARAM2. Arguments are
	 * kept when the system re-creates the fragment.
	 */
	public static DicFragment newInstance(String param1, String param2) {
		DicFragment fragment = new DicFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * With no arguments set, getArguments() returns null, so onCreate leaves both params null.
     */
    public static DicFragment newInstance() {
        DicFragment fragment = new DicFragment();
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the two-string factory was used.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
	    }
    }
	
    @Override
    public View getView() {
    	Util.debug("getview");
        return super.getView();
    }
    
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()){
	    case R.id.btn_rightmenu:
			intent = new Intent(this.getActivity(), DicListActivity.class);
			intent.putExtra("mode", 2);
			startActivity(intent);
			break;

	    case R.id.btn_back:
			intent = new Intent(this.getActivity(), DicListActivity.class);
			intent.putExtra("mode", 1);
			startActivity(intent);
			break;

	    // Reached by the nine book tiles registered in onCreateView. The clicked view must carry a
	    // tag, whose string becomes the subject extra; for example, a tag "3" sends subject "3"
	    // with mode 0.
	    default :
			intent = new Intent(this.getActivity(), DicListActivity.class);
			String subject = v.getTag().toString();
			intent.putExtra("subject", subject);
			intent.putExtra("mode", 0);
			startActivity(intent);
			break;
		}
		super.onClick(v);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dic_book_list, container, false);
		_api = new Adapter();
    	context = getActivity();
    	callback = this;
    	// The font is read from the app's assets each time the view is created.
    	typeface = Typeface.createFromAsset(this.getActivity().getAssets(), "playregular.ttf");
    	loadUserInfo();

		((ImageButton)rootView.findViewById(R.id.btn_back)).setImageResource(R.drawable.btn_t_history);
	    ((ImageButton)rootView.findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_bookmark);
	    ((ImageButton)rootView.findViewById(R.id.btn_rightmenu)).setVisibility(View.VISIBLE);
	    ((ImageButton)rootView.findViewById(R.id.btn_back)).setOnClickListener(this);
	    ((ImageButton)rootView.findViewById(R.id.btn_rightmenu)).setOnClickListener(this);
		((TextView)rootView.findViewById(R.id.tv_apptitle)).setText("용어사전");
		
		((LinearLayout)rootView.findViewById(R.id.layout_book1)).setOnClickListener(this);
		((LinearLayout)rootView.findViewById(R.id.layout_book2)).setOnClickListener(this);
		((LinearLayout)rootView.findViewById(R.id.layout_book3)).setOnClickListener(this);
		((LinearLayout)rootView.findViewById(R.id.layout_book4)).setOnClickListener(this);
		((LinearLayout)rootView.findViewById(R.id.layout_book5)).setOnClickListener(this);
		((LinearLayout)rootView.findViewById(R.id.layout_book6)).setOnClickListener(this);
		((LinearLayout)rootView.findViewById(R.id.layout_book7)).setOnClickListener(this);
		((LinearLayout)rootView.findViewById(R.id.layout_book8)).setOnClickListener(this);
		((LinearLayout)rootView.findViewById(R.id.layout_book9)).setOnClickListener(this);
            	
    	// Opened on each view creation and closed only in onDestroy.
    	db_manager = new DBmanager(this.getActivity(), Constants.DATABASE_NAME);
    	db = db_manager.getWritableDatabase();
		
		return rootView;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		Util.debug("onViewCreated");

        super.onViewCreated(view, savedInstanceState);
    }
	
	@Override
	public void onDestroy() {
		// The null check covers a fragment destroyed before onCreateView opened the database.
		if (db != null)	db.close();
		super.onDestroy();	
	}
	
	@Override
	public void onResponseReceived(int action, Object obj ) {
		Util.debug("Login result    :   "+obj);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
