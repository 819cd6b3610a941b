/*
 * Shows a list of dictionary words in one of three modes taken from the intent's "mode" extra.
 * Mode 0 downloads the words of a subject, mode 1 lists the local dichistory table, and mode 2
 * lists dictionary rows with scrap=1. In mode 0 the server response goes through
 * AdapterItemManager.AddDictionary, and StaticVars.dicItems is then upserted into SQLite by
 * WordSaveAsync and shown. The search box filters StaticVars.dicItems in searchWord. Every path
 * ends with a new DicAdapter over search_dicList, and the item click reads that list by position
 * to open DicDetailActivity.
 */
package com.galrolia;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galrolia.adapter.Adapter;
import com.galrolia.adapter.AdapterItemManager;
import com.galrolia.adapter.Api;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.DicAdapter;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.adapter.WaitDialog;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.galrolia.common.IntentModelActivity;
import com.galrolia.common.KoreanTextMatch;
import com.galrolia.common.KoreanTextMatcher;
import com.galrolia.common.StaticVars;
import com.galrolia.common.Util;
import com.galrolia.container.DictionaryItem;

import java.util.ArrayList;
import java.util.List;

public class DicListActivity extends IntentModelActivity implements View.OnClickListener, OnResponseListener {
	
	ListView list_dic;
	ImageButton btn_login, btn_t_dicreset;
	EditText edit_search;
	OnResponseListener callback;
	Context context;
	Handler handler;
	SQLiteDatabase db;
	/**
	 * Rows on screen. searchWord, loadLocal and WordSaveAsync clear and refill it, and
	 * WordSaveAsync.onPostExecute replaces it outright with its own list.
	 */
	ArrayList<DictionaryItem> search_dicList;
	DBmanager db_manager;
	DicAdapter dAdapter;
	private InputMethodManager imm;
	/**
	 * Set in onCreate. 0 loads from the server, 1 from the history table and 2 from scrapped
	 * dictionary rows, and onResume reloads locally whenever it is above 0.
	 */
	int mode = 0;
	String subject = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.diclist);
		// getExtras() must not be null here. A bundle without a "mode" key gives 0, the server
		// mode.
		mode = getIntent().getExtras().getInt("mode");

		((ImageButton) findViewById(R.id.btn_rightmenu)).setOnClickListener(this);

		list_dic = (ListView) findViewById(R.id.list_dic);
		
		context = this;
		callback = this;
		
		db_manager = new DBmanager(context, Constants.DATABASE_NAME);
		db = db_manager.getWritableDatabase();
		
		search_dicList = new ArrayList<DictionaryItem>();
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		btn_t_dicreset = (ImageButton) findViewById(R.id.btn_t_dicreset);
		edit_search = (EditText) findViewById(R.id.edit_dicsearch);

		// The reset button is hidden in this mode. The words arrive later in onResponseReceived,
		// not from this call.
		if(mode == 0){
			subject = getIntent().getExtras().getString("subject");
			((ImageButton) findViewById(R.id.btn_rightmenu)).setVisibility(View.GONE);

            _api.Dictionary(subject, "android", context, callback);
		}else if(mode == 1){
			// Modes 1 and 2 hide the search bar and show the reset button. Their rows are loaded
			// in onResume through loadLocal, not here.
			subject = "히스토리";

			((ImageButton) findViewById(R.id.btn_rightmenu)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_firststep);

			((LinearLayout) findViewById(R.id.layout_dicsearch)).setVisibility(View.GONE);
		}else if(mode == 2){
			subject = "즐겨찾기";

			((ImageButton) findViewById(R.id.btn_rightmenu)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.btn_t_firststep);

			((LinearLayout) findViewById(R.id.layout_dicsearch)).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.tv_apptitle)).setText(subject);

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (edit_search.isFocusable()) {
					btn_t_dicreset.setVisibility(View.VISIBLE);
					// Every edit refilters the whole in-memory word list.
					searchWord(edit_search.getText().toString());
				}
			}
		};
		edit_search.addTextChangedListener(watcher);
		edit_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	                searchWord(edit_search.getText().toString());
	                return true;
	            }
	            return false;
	        }
	    });
		list_dic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes search_dicList, the same list the current adapter was built on, so
				// the two must stay in step.
				DictionaryItem item = search_dicList.get(position);
				startActivity(new Intent(self, DicDetailActivity.class).putExtra("uid", item.getUid())
						.putExtra("subject", item.getSubject1()).putExtra("mode", mode));
			}
		});
		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btn_t_dicreset)).setOnClickListener(this);
		// super.onCreate runs only after the views, listeners and the mode request are set up.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResponseReceived(int apiId, Object result) {
		Util.debug("Login result    :   " + result);
    	
    	switch (apiId) {
    	case Api.DICTIONARY:  /** 단어마스터 */
    		if (result != null) {
    			List resultList = (List) result;
    			AdapterItemManager.AddDictionary(resultList);
    			if(StaticVars.dicItems.size() > 0){
    				// The upsert runs in the background behind a wait dialog. The words are only
    				// bound to the list once it finishes.
    				new WordSaveAsync(context).execute(StaticVars.dicItems);
				}
    		}
    		break;
    	}
	}
	
	@Override
	protected void onResume() {
		if(CUser.userid.length() == 0){
			loadUserInfo();
		}
		if(_api == null)
			_api = new Adapter();
		
		// Local modes requery on every resume, so the list matches the tables each time the screen
		// comes back to the front.
		if(mode > 0)	loadLocal();
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_rightmenu:
			Util.alert(context, "알림", "정말 초기화하시겠습니까?", "확인", "취소", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) { 
	            	
	            	// Only modes 1 and 2 show this button. Mode 1 deletes every history row; the
	            	// other branch sets scrap to 0 on every row of both tables, because the where
	            	// clause is null.
	            	if(mode == 1){
	            		// An empty where clause adds no WHERE, so every history row is deleted.
	            		db.delete("dichistory", "", null);
	            	}else{
	            		ContentValues values = new ContentValues();
                		values.put("scrap", 0);
	            		db.update("dictionary", values, null, null);
                    	db.update("dichistory", values, null, null);
	            	}
		            // Reloading shows the emptied result, and with zero rows loadLocal shows its
		            // toast.
		            loadLocal();
	    		} }, null);
			break;
		case R.id.btn_t_dicreset:
			// setText("") fires afterTextChanged at once, which shows the reset button and lists
			// every word. The button is hidden only after that, which is why this order matters.
			edit_search.setText("");
			btn_t_dicreset.setVisibility(View.GONE);
			break;
		}
		super.onClick(v);
	}
	
	public void searchWord(String word){
		search_dicList.clear();
		// the adapter only exists once the word list has been loaded
		if (dAdapter != null) {
			dAdapter.setList(search_dicList);
			dAdapter.notifyDataSetChanged();
		}
		
			// For example, an empty word keeps every item. A non-empty word keeps an item if its
			// word contains the input or KoreanTextMatcher reports success for it.
			for(DictionaryItem item : StaticVars.dicItems){
				if(word.length() > 0){
					KoreanTextMatch result = KoreanTextMatcher.match(item.getWord(), word);
					if(item.getWord().contains(word) || result.success()){
		    			Util.debug("search item: " + item.getWord());
						search_dicList.add(item);
					}
				}else{
					search_dicList.add(item);
				}
			}
		// The filtering runs on the caller's thread. The adapter is then rebuilt and attached on
		// the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
	            dAdapter = new DicAdapter(context, search_dicList);
	            list_dic.setAdapter(dAdapter);
	            dAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Writes the downloaded words into the dictionary table off the UI thread, then shows them.
	 * The wait dialog covers the whole run.
	 */
	public class WordSaveAsync extends AsyncTask<ArrayList<DictionaryItem>, String, String> {
		WaitDialog dialog;
		private Context mContext;
		String filePath="";
		ArrayList<DictionaryItem> savedList = new ArrayList<DictionaryItem>();
		
		public WordSaveAsync(Context context) {
	        this.mContext = context;
	    }		

		@Override
		protected void onPreExecute() {
			dialog = WaitDialog.show(mContext, "", "");
			// Empties the visible list while the save runs.
			search_dicList.clear();
			if (dAdapter != null)
				dAdapter.notifyDataSetChanged();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(ArrayList<DictionaryItem>... params) {
			// One ContentValues serves every item. Each item overwrites the same six keys, so no
			// value carries over from the previous word.
			ContentValues values = new ContentValues();
			ArrayList<DictionaryItem> dicItems = params[0];
			for(DictionaryItem item : dicItems){
				values.put("uid", item.getUid());
				values.put("word", item.getWord());
				values.put("desc", item.getDesc());
				values.put("subject1", item.getSubject1());
                values.put("frequency", item.getFrequency());
                values.put("prevQuestion", item.getPrevQuestion());
                
                // Upsert keyed by uid and subject1: if no row matches, update returns 0 and the
                // row is inserted. scrap is not in the values, so an update keeps the existing
                // scrap flag.
                if (db.update("dictionary", values, "uid=? and subject1=?", new String[]{ item.getUid(), item.getSubject1()}) == 0){  
                	db.insert("dictionary", "", values);
                }
				// The words are gathered here in download order, off the list the screen shows.
				// onPostExecute makes them search_dicList and binds them to the list.
				savedList.add(item);
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
		}
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// From here search_dicList is savedList, so later searches and item clicks work on
			// this list.
			search_dicList = savedList;
			dAdapter = new DicAdapter(context, search_dicList);
			list_dic.setAdapter(dAdapter);
		}
	}

	private void loadLocal(){
		search_dicList.clear();
		String table = "dictionary";
		String selection = "scrap=1";
		// Mode 1 reads every history row, since an empty selection adds no WHERE. Otherwise the
		// query takes dictionary rows with scrap=1.
		if(mode == 1){
			table = "dichistory";
			selection = "";
		}
		Cursor c = db.query(table, new String[]{"uid", "word", "desc", "subject1", "frequency", "prevQuestion", "scrap"}, selection, null, null, null, null);
		
		try {
			Log.d("passone", "dic db count=" + c.getCount() );
			if (c.getCount() > 0 ) {
				c.moveToFirst();
				for( int i = 0 ; i < c.getCount() ; i++ ){
					// The query's column order is uid 0, word 1, desc 2, subject1 3, frequency 4,
					// prevQuestion 5, scrap 6. The constructor takes them as 0, 6, 1, 2, 4, 3, 5.
					DictionaryItem item = new DictionaryItem(
							c.getString(0), c.getInt(6), c.getString(1), c.getString(2), c.getInt(4), c.getString(3), c.getString(5) 
					);
	    			search_dicList.add(item);
					c.moveToNext();
				}
			}else{
				Util.ToastMessage(self, "학습가능한 용어가 없습니다.");
			}
		} catch (Exception e) {
		}
		c.close();

		// The adapter is rebuilt even for zero rows, so the previous rows disappear.
		dAdapter = new DicAdapter(context, search_dicList);
		list_dic.setAdapter(dAdapter);
	}
}
