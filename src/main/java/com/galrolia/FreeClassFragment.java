/*
 * Lists free lectures grouped by course in an ExpandableListView. onCreateView requests the list,
 * and onResponseReceived copies StaticVars.freeItems into free_list and binds it. A child click
 * opens FreeLectureDetailActivity with that lecture's code and its course code. The header button
 * opens ZoonPlayerFreeMainActivity. The test methods read the LMS records saved by the player
 * library, then log them, send them or delete them.
 */
package com.galrolia;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrolia.adapter.Adapter;
import com.galrolia.adapter.AdapterItemManager;
import com.galrolia.adapter.Api;
import com.galrolia.adapter.DBmanager;
import com.galrolia.adapter.FreeListAdapter;
import com.galrolia.adapter.OnResponseListener;
import com.galrolia.common.FirstPageFragmentListener;
import com.galrolia.common.IntentModelFragment;
import com.galrolia.common.StaticVars;
import com.galrolia.common.Util;
import com.galrolia.container.CourseDataInfo;
import com.galrolia.container.FreeItem;
import com.galrolia.zoonplayer.ZoonPlayerFreeMainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.gui.download.BaseProvider;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FreeClassFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FreeClassFragment extends IntentModelFragment implements OnResponseListener, FirstPageFragmentListener, IntentDataDefine {
    /**
     * Bundle keys under which newInstance(String, String) stores its two arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

	OnResponseListener callback;
	Context context;
	int pIndex = 0;
	/**
	 * Static, so one listener is shared by every instance. It is set only by newInstance(listener)
	 * and must be set before onSwitchToNextFragment runs.
	 */
	static FirstPageFragmentListener firstPageListener;
	FreeListAdapter pAdapter;
	SQLiteDatabase db;
	DBmanager db_manager;
	
	ListView listView;
	Adapter _api;
	ExpandableListView list_package;
	/**
	 * Replaced by a copy on each non-empty response. Group positions from the list view index it.
	 */
	ArrayList<FreeItem> free_list;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of FreeClassFragment.
     */
    public static FreeClassFragment newInstance(String param1, String param2) {
    	FreeClassFragment fragment = new FreeClassFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public FreeClassFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_myclass, container, false);

    	_api = new Adapter();
    	context = getActivity();
    	callback = this;
    	loadUserInfo();
    	((TextView) rootView.findViewById(R.id.tv_apptitle)).setText("무료특강");

    	((ImageView) rootView.findViewById(R.id.btn_back)).setVisibility(View.VISIBLE);
    	((ImageView) rootView.findViewById(R.id.btn_back)).setImageResource(R.drawable.btn_t_downmanage);
    	((ImageView) rootView.findViewById(R.id.btn_back)).setOnClickListener(this);
    	list_package = (ExpandableListView) rootView.findViewById(R.id.list_package);
    	free_list = new ArrayList<FreeItem>(); 
		list_package.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {  
			@Override 
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// groupPosition picks the course in free_list and childPosition picks the lecture
				// in that course's data, so both must match what the adapter was built on.
				CourseDataInfo free = free_list.get(groupPosition).getCourseData().get(childPosition);
				startActivity(new Intent(context, FreeLectureDetailActivity.class).putExtra("leccode",
						String.valueOf(free.lecCode)).putExtra("courseCode", free_list.get(groupPosition).getCourseCode()));
				// Returning false leaves the click unconsumed.
				return false;
			} });

		// The result arrives in onResponseReceived through callback.
		_api.freeList(context, callback);
    	
    	return rootView;
    }

    @Override
    public void onResume() {
    	// Recreates the API adapter if it was cleared while the fragment was away.
    	if(_api == null) _api = new Adapter();
    	
        super.onResume();
    }
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// The header button serves here as the way into ZoonPlayerFreeMainActivity.
			startActivity(new Intent(getActivity(), ZoonPlayerFreeMainActivity.class));
			break;
		}
		super.onClick(v);
	}
    
    @Override
    public void onResponseReceived(int apiId, Object result) {
		Util.debug("Login result    :   " + result);
    	
    	switch (apiId) {
    	case Api.FREELIST:  /** 무료특강리스트목록 */
    		if (result != null) {
    			List resultList = (List) result;
        		// A null or empty result leaves the current adapter and free_list as they were.
        		if(resultList.size() > 0){
        			AdapterItemManager.AddFreeList(resultList);
					// ArrayList.clone is shallow: the list is new but its FreeItem objects are
					// shared with StaticVars.freeItems.
					free_list = (ArrayList<FreeItem>) StaticVars.freeItems.clone();
        			pAdapter = new FreeListAdapter(getActivity(), list_package, free_list);
            		list_package.setAdapter(pAdapter);
        		}
    		}
    		break;
    	}
	}
    
    /**
     * Unlike the other factory, it sets no arguments and only stores the listener in the static
     * field.
     */
    public static Fragment newInstance(FirstPageFragmentListener listener) {
    	FreeClassFragment fragment = new FreeClassFragment();
		firstPageListener = listener;
		return fragment;
	}

	@Override
	public void onSwitchToNextFragment() {
		firstPageListener.onSwitchToNextFragment();
	}
	/**
	 * Loads every saved LMS record and logs it with the record count.
	 */
	void testRequestSavedLMS() {
		LMSProvider provider = new LMSProvider(getContext());
		provider.get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
			@Override public void onResult(List<LMSDTO> objects) {
				Lib.log(objects.toString()+"/"+objects.size());
			}
		});
	}
	/**
	 * For each saved record, builds the progress parameters and sends them to that record's LMS
	 * URL. On a response it deletes the record locally.
	 */
	void testSendSavedLMS() {
		LMSProvider provider = new LMSProvider(getContext());
		provider.get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
			@Override public void onResult(List<LMSDTO> objects) {
				Lib.log(objects.toString());
				for (final LMSDTO dto : objects) {
					HashMap<String, String> params = new HashMap<>();
					try {
						params.put("site-id", "72");
						params.put("user-id", dto.getUserID());
						params.put("course-id", dto.getCourseID());
						params.put("lecture-id", dto.getLectureID());
						// ext-info is URL-encoded as EUC-KR. If that encoding throws, the
						// parameters after it are never added, yet the request is still sent.
						params.put("ext-info", URLEncoder.encode(dto.getExtInfo(), "EUC-KR"));
						params.put("duration-time", Integer.toString(dto.getDurationTime()));
						params.put("play-cur-time", Integer.toString(dto.getCurrentTime()));
						params.put("progress-time", Integer.toString(dto.getProgressTime()));
						params.put("normal-time", Integer.toString(dto.getNormalTime()));
						params.put("rate-time", Integer.toString(dto.getRateTime()));
						params.put("bookmark-list", dto.getBookmarkList());
						params.put("device-info", dto.getDeviceInfo());
						params.put("mode", dto.getMode());
					}catch(UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					HttpUtil.with().getAsync(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Only an arg1 below 400 with a result parcel counts as success. Only
							// then is the record deleted, so any other response keeps it for
							// another try.
							if (msg.arg1 < 400) {
								if (msg.getData()!=null && msg.getData().getParcelable("http-util.async.result") != null) {
									SimpleHttpResponse res = msg.getData().getParcelable("http-util.async.result");
									Lib.log("response:" + res.getHttpResponseBodyAsString());
									LMSDBHelper.with(getContext()).delete(dto);
								}
							}
						}
					}, dto.getLmsURL(), null, params);
				}
			}
		});
	}
	void testDeleteSavedLMS() {
		LMSProvider provider = new LMSProvider(getContext());
		provider.get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
			@Override public void onResult(List<LMSDTO> objects) {
				Lib.log(objects.toString());
				// Deletes only the first record, so at least one saved record is needed; get(0)
				// throws on an empty list.
				int ret = LMSDBHelper.with(getContext()).delete(objects.get(0));
				Lib.toaster(getContext(), "ret: "+ret);
			}
		});
	}
	void testDeleteAllSavedLMS() {
		LMSProvider provider = new LMSProvider(getContext());
		provider.get(null, new BaseProvider.ProviderCallback<LMSDTO>() {
			@Override public void onResult(List<LMSDTO> objects) {
				Lib.log(objects.toString());
				// Shows the number of records before deleting each one and logging the delete's
				// return value.
				Lib.toaster(getContext(), objects.size());
				for (LMSDTO dto : objects) {
					int ret = LMSDBHelper.with(getContext()).delete(dto);
					Lib.log("ret: "+ret);
				}
			}
		});
	}
}
