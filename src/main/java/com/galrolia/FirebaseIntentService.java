/*
 * Handles Firebase instance-ID token refreshes. A new token is stored in CUser.device_token and in
 * the local device table, then reported through the Adapter's DeviceInfo call.
 */
package com.galrolia;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.galrolia.adapter.Adapter;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.common.CUser;
import com.galrolia.common.Constants;

public class FirebaseIntentService extends FirebaseInstanceIdService implements OnResponseListener
{
    private static final String TAG = "FirebaseIntentService";
	protected Adapter _api = new Adapter();
	OnResponseListener callback;

    @Override
	public void onTokenRefresh() 
	{
    	DBmanager db_manager = new DBmanager(this, Constants.DATABASE_NAME);
		SQLiteDatabase db = db_manager.getReadableDatabase();
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    	Log.d(TAG, "Refreshed token : " + refreshedToken);
    	db.close();

    	// A null token skips storing and reporting; only the log call below still runs.
    	if(refreshedToken != null){
			CUser.device_token = refreshedToken;

        	DBmanager dbmgr = new DBmanager(getApplicationContext(), Constants.DATABASE_NAME);
        	db = dbmgr.getWritableDatabase();
        	// The device table holds one token row; the push choice in it is kept.
        	ContentValues values = new ContentValues();
        	values.put("device_token", CUser.device_token);
        	// Update with no where clause touches every device row. Only when none exists is one
        	// row inserted.
        	if (db.update("device", values, null, null) == 0)
        		db.execSQL("insert into device (device_token) values(?)", new Object[]{ CUser.device_token });
        	
        	_api.DeviceInfo( CUser.device_token, CUser.device_token, getApplicationContext(), callback );
        	
        	db.close();
    	}
        // Runs for null tokens too and only writes the token to the log.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
    	Log.d("qwer123456", "토근값이:"+token );
    }

	@Override
	public void onResponseReceived(int apiId, Object result) {}
}
