/*
 * Shows one dictionary entry from the local SQLite database, looked up by the uid and subject
 * passed in the launching intent, and lets the user toggle the entry's bookmark (scrap) flag.
 * onCreate opens a writable database, reads the extras and then calls loadLocal. loadLocal fills
 * the shared DictionaryItem and draws the word, the HTML description, the previous-question
 * button, the bookmark star and the frequency stars, and in mode 0 it records the visit in a
 * history table. onClick reads and updates that same item, and the database handle stays open
 * until onDestroy closes it.
 */
package com.galrolia;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrolia.adapter.Adapter;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;
import com.galrolia.common.IntentModelActivity;
import com.galrolia.common.Util;
import com.galrolia.container.DictionaryItem;

public class DicDetailActivity extends IntentModelActivity implements View.OnClickListener, OnResponseListener{
    Context context;	
    OnResponseListener callback;

    String word = "";
    String desc ="";
    String uid = "";
    String prevQ = "";
    String subject ="";
    int frequency = 0;
    /**
     * Launch mode from the intent extras; only 0 makes loadLocal write a history row.
     */
    int mode = 0;
    
    /**
     * Starts as an empty item so the getters in loadLocal have an object even when no row matches.
     * The bookmark button keeps its scrap value in step with the database.
     */
    DictionaryItem ditem;
    ImageButton btn_prevq;
    SQLiteDatabase db;
    DBmanager db_manager;
    Handler handler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dictionary_detail);
    	((TextView)findViewById(R.id.tv_apptitle)).setText("상세보기");

		context = this;
    	callback = this;
      	db_manager = new DBmanager(this, Constants.DATABASE_NAME);
		// A writable handle is needed because both the history insert and the bookmark toggle
		// write to the database.
		db = db_manager.getWritableDatabase();
    	
        // These extras must be read before loadLocal runs, since its query filters on uid and
        // subject.
        subject = getIntent().getExtras().getString("subject");
        mode = getIntent().getExtras().getInt("mode");
        uid = getIntent().getExtras().getString("uid");
        ditem = new DictionaryItem();
        
        ((ImageButton)findViewById(R.id.btn_back)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.btn_rightmenu)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.btn_rightmenu)).setVisibility(View.VISIBLE);
    	((ImageButton)findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.ico_star_empty);
        ((ImageButton)findViewById(R.id.btn_prevq)).setOnClickListener(this);
	  
        loadLocal();

        super.onCreate(savedInstanceState);
    }
    
    @Override
	public void onResponseReceived(int action, Object obj ) {
		Util.debug("Login result    :   "+obj);
	}
	
	private void loadLocal(){

    	// The column order fixes the indexes used below: 0 uid, 1 word, 2 desc, 3 subject1, 4
    	// frequency, 5 prevQuestion, 6 scrap.
    	Cursor curs = db.query("dictionary", new String[] {"uid", "word", "desc", "subject1", "frequency", "prevQuestion", "scrap"}, 
    			"uid = ? and subject1=?", new String[] { String.valueOf(uid),  subject }, null, null, null);
    	try {
    		Log.d("passone","dic db count="+curs.getCount());
    		if(curs.getCount()>0){	
    			// only the first matching entry is shown
    			curs.moveToFirst();
    			// The constructor takes uid, scrap, word, desc, frequency, subject1, prevQuestion
    			// in that order, so the cursor indexes are not sequential.
    			ditem = new DictionaryItem(curs.getString(0), curs.getInt(6), curs.getString(1), curs.getString(2), curs.getInt(4), curs.getString(3), curs.getString(5));
    			curs.moveToNext();
    		}else{
    			// With no matching row the user sees a toast and the activity is asked to finish.
    			// finish() does not leave this method, so the drawing below still runs, on the
    			// empty item.
    			Util.ToastMessage(self, "학습가능한 용어가 없습니다.");
    			finish();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	curs.close();

    	((TextView)findViewById(R.id.tv_word)).setText(ditem.getWord());
    	((WebView)findViewById(R.id.webView)).loadData(Util.formatHTML(ditem.getDesc()), "text/html; charset=UTF-8", "UTF-8");
    	
    	// The previous-question marker and its button appear only when the entry has non-empty
    	// prevQuestion text.
    	if(ditem.getPrevQuestion().length()>0){
            ((ImageView)findViewById(R.id.iv_pre)).setVisibility(View.VISIBLE);
            ((ImageButton)findViewById(R.id.btn_prevq)).setVisibility(View.VISIBLE);
    	}else{
            ((ImageView)findViewById(R.id.iv_pre)).setVisibility(View.GONE);
            ((ImageButton)findViewById(R.id.btn_prevq)).setVisibility(View.GONE);
    	}

    	if(ditem.getScrap()>0)
        	((ImageButton)findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.ico_star_full);
    	else
        	((ImageButton)findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.ico_star_empty);
    	
    	// Frequencies 0 to 5 each pick the matching star image; any other value, such as 7 or -1,
    	// reaches default and shows the zero-star image.
    	switch(ditem.getFrequency()){
	    	case 0:
	    		((ImageView)findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_0);
	    		break;
	    	case 1:
	    		((ImageView)findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_1);
	    		break;
	    	case 2:
	    		((ImageView)findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_2);
	    		break;
	    	case 3:
	    		((ImageView)findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_3);
	    		break;
	    	case 4:
	    		((ImageView)findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_4);
	    		break;
	    	case 5:
	    		((ImageView)findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_5);
	    		break;
    		default:
	    		((ImageView)findViewById(R.id.iv_bindostar)).setImageResource(R.drawable.ico_star_0);
	    		break;
    	}
    	
		// Only mode 0 logs the view, and each visit inserts a new history row carrying the scrap
		// state at that moment. A screen finishing for want of a row logs nothing.
		if(mode==0 && !isFinishing()){
			ContentValues val = new ContentValues();

			val.put("uid", ditem.getUid());
			val.put("word", ditem.getWord());
			val.put("desc", ditem.getDesc());
			val.put("subject1", ditem.getSubject1());
			val.put("frequency", ditem.getFrequency());
			val.put("prevQuestion", ditem.getPrevQuestion());
			val.put("scrap", ditem.getScrap());
			
			// The history row copies every column of the dictionary row, including the scrap flag
			// as it stands now.
			db.insert("dichistory", "", val);
		}
		
    }

    @Override
    protected void onResume() {
		// User info is reloaded only when CUser holds no user id yet.
		if(CUser.userid.length()==0)
			loadUserInfo();
		
		// The API adapter is created only if none exists yet.
		if (_api == null)
			_api = new Adapter();	

		super.onResume();
    }

    @Override
    public void onClick(View v) {
    	Intent intent;
    	switch (v.getId()){

    	case R.id.btn_back:
        	finish();
    		break;
    	case R.id.btn_rightmenu:
    		ContentValues val = new ContentValues();

    		// Toggles the flag: 0 becomes 1 with the full star, and any non-zero value becomes 0
    		// with the empty star. The in-memory item changes too, so the next click flips it
    		// back.
    		if(ditem.getScrap()==0){
    			val.put("scrap", 1);
    			((ImageButton)findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.ico_star_full);
    			ditem.setScrap(1);
    		}else{
    			val.put("scrap", 0);
    			((ImageButton)findViewById(R.id.btn_rightmenu)).setImageResource(R.drawable.ico_star_empty);
    			ditem.setScrap(0);
    		}

    		String[] selArgs = {ditem.getSubject1(), ditem.getUid() };

    		// The new flag is written to the dictionary row and to every history row with the same
    		// subject and uid. Only the dictionary count decides the failure toast; for example, 0
    		// matched rows shows it.
    		int updateRows = db.update("dictionary", val, "subject1=? and uid=?",selArgs);
    		db.update("dichistory", val, "subject1=? and uid=?",selArgs);
    		
    	    if(updateRows==0){	
    			Util.ToastMessage(this, "즐겨찾기 저장 실패");
    		}
    		break;
    	case R.id.btn_prevq:
			// Opens the question screen, passing this entry's prevQuestion text as an extra.
			intent = new Intent(this, QuestionActivity.class);
			intent.putExtra("prevQuestion", ditem.getPrevQuestion());
			startActivity(intent);
    		break;
    	}
    	super.onClick(v);
    }

    @Override
    protected void onDestroy() {
    	// Closes the handle opened in onCreate.
    	if(db!=null)    	db.close();
    	super.onDestroy();
    }
}
