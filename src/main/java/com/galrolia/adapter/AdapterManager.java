/*
 * Turns each Params into a background HTTP call. request fills in the full URI and the Jackson
 * TypeReference for the Params' Api id, then submits an AsyncSender built from the shared
 * HttpHelper, the ObjectMapper and that Params. The base URL lives in the Api superclass, starts
 * as Constants.baseUrl and can be replaced with setBaseUrl. close stops the thread pool, and
 * shutdownConnectionManager releases the helper's connections.
 */
package com.galrolia.adapter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrolia.common.Constants;
import com.galrolia.container.ApiResult;
import com.galrolia.container.ContinueInfo;
import com.galrolia.container.ContinueLeclInfo;
import com.galrolia.container.CouponInfo;
import com.galrolia.container.CouponUsedInfo;
import com.galrolia.container.CourseInfo;
import com.galrolia.container.DicInfo;
import com.galrolia.container.FreeDetailInfo;
import com.galrolia.container.FreeInfo;
import com.galrolia.container.LecDataInfo;
import com.galrolia.container.LecDetailInfo;
import com.galrolia.container.Mp3Info;
import com.galrolia.container.PackageInfo;
import com.galrolia.container.PlayResultInfo;
import com.galrolia.container.QuestionInfo;
import com.galrolia.container.TimeCourseInfo;
import com.galrolia.container.Version;
import com.galrolia.container.VocaInfo;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdapterManager extends Api {
	
	/**
	 * A cached pool starts a new thread whenever no idle one is free, so concurrent requests run
	 * in parallel and may complete in any order.
	 */
	ExecutorService _threadExecutor;
	HttpHelper _httpHelper;
	/**
	 * One ObjectMapper serves all senders; Jackson's ObjectMapper is thread-safe for reading once
	 * it is configured.
	 */
	ObjectMapper _objectMapper;
	
	public AdapterManager() {
		_httpHelper = new HttpHelper();
		_objectMapper = new ObjectMapper();		
		_threadExecutor = Executors.newCachedThreadPool();
		
		super.setBaseUrl(Constants.baseUrl);
	}
	
	public AdapterManager(int server) {
		_httpHelper = new HttpHelper();
		_objectMapper = new ObjectMapper();		
		_threadExecutor = Executors.newCachedThreadPool();
		
		super.setBaseUrl(Constants.baseUrl);
	}
	
	public void request(Params params) {
		
		try {
			// The URI and type are both set on params before the sender is submitted, so the
			// worker thread sees them when it starts.
			params.setUri(getUri(params.getApi()));
			
			params.setValueTypeRef(getTypeReference(params.getApi()));
			
			_threadExecutor.execute(new AsyncSender(_httpHelper, _objectMapper, params));
		} catch(Exception e) {
			e.printStackTrace();			
		}
	}
	
    @SuppressWarnings("rawtypes")
	private TypeReference<?> getTypeReference(int api) {
    	TypeReference<?> typeRef;
    	switch(api) {
    	case VERSION: typeRef = new TypeReference<Version>() {}; break;
    	
    	case DEVICEINFO: typeRef = new TypeReference<ApiResult>() {}; break;
    	case SIGN: typeRef = new TypeReference<ApiResult>() {}; break;
    	case PACKAGE: typeRef = new TypeReference<List<PackageInfo>>() {}; break;
    	case PACKAGECOURSE: typeRef = new TypeReference<List<CourseInfo>>() {}; break;
    	case COURSE: typeRef = new TypeReference<List<CourseInfo>>() {}; break;
    	case TIMECOURSE: typeRef = new TypeReference<List<TimeCourseInfo>>() {}; break;
    	case PASSVOCA: typeRef = new TypeReference<List<VocaInfo>>() {}; break;
    	case PASSVOCAMP3: typeRef = new TypeReference<Mp3Info>() {}; break;
    	case COUPON: typeRef = new TypeReference<List<CouponInfo>>() {}; break;
    	case COUPONUSED: typeRef = new TypeReference<List<CouponUsedInfo>>() {}; break;
    	case LECTURE: typeRef = new TypeReference<List<LecDetailInfo>>() {}; break;
    	case LECDOWN: typeRef = new TypeReference<PlayResultInfo>() {}; break;
    	case COURSESINGLE: typeRef = new TypeReference<List<CourseInfo>>() {}; break;
    	case LECDATA: typeRef = new TypeReference<List<LecDataInfo>>() {}; break;
    	case TIMELECTURE: typeRef = new TypeReference<List<LecDetailInfo>>() {}; break;
    	case FREELIST: typeRef = new TypeReference<List<FreeInfo>>() {}; break;
    	case FREEDETAIL: typeRef = new TypeReference<List<FreeDetailInfo>>() {}; break;
    	case PLAYSTREAM: typeRef = new TypeReference<PlayResultInfo>() {}; break;
    	case PLAYSTATUS: typeRef = new TypeReference<ApiResult>() {}; break;
    	case PLAYCONTINUE: typeRef = new TypeReference<ContinueInfo>() {}; break;
    	case CONTINUELEC: typeRef = new TypeReference<List<ContinueLeclInfo>>() {}; break;
    	case PLAYSAMPLE: typeRef = new TypeReference<Mp3Info>() {}; break;
    	case DICTIONARY: typeRef = new TypeReference<List<DicInfo>>() {}; break;
    	case DICQUESTION: typeRef = new TypeReference<QuestionInfo>() {}; break;
    	case REGISTERAPI: typeRef = new TypeReference<ApiResult>() {}; break;
    	
    	default: typeRef = null;
    	}
    	
    	return typeRef;
    }
    
    // Version, device info and user registration go to the version server
    private String getUri(int api) {
    	String uri = "";
    	// Ids below 2 and id 25 are joined to Constants.verUrl, so setBaseUrl has no effect on
    	// them. Id 3, for example, becomes getBaseUrl() + getPath(3).
    	if(api < 2 || api == 25) uri = Constants.verUrl + getPath(api);
    	else
    		uri = getBaseUrl() + getPath(api);    		
    	
    	return uri;
    }
    
    
	// * * * * * * * * * * * * * * * * * * * * * * * *
	//
	// 	Etc methods
	//
	// * * * * * * * * * * * * * * * * * * * * * * * *
	
	// Convert parameters encoded UTF-8.
	private Map<String, String> toUTF8(Map<String, String> params) {
		
		Map<String, String> h_map = new HashMap<String, String>();
		for(Map.Entry<String, String> e : params.entrySet()) {
			String utf8str = toUTF8(e.getValue());
			h_map.put(e.getKey(), utf8str);
		}
		
		return h_map;
	}
	
	
	// Encode method.
	private String toUTF8(String param) {
		String str = "";
		try {
			str = URLEncoder.encode(param, "UTF-8");
		} catch(Exception e) { str = ""; }
			
		return str;
	}	
	
	/**
	 * shutdownNow interrupts senders that are still running, and any later request fails at
	 * execute, which request catches.
	 */
	public void close() {
		if(_threadExecutor != null)
			_threadExecutor.shutdownNow();
	}
	
	public void shutdownConnectionManager() {
		if(_httpHelper != null)
			_httpHelper.shutdownConnectionManager();
	}
}
