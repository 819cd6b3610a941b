/*
 * Packs a listener, an API code and its result into a Runnable so the callback can be posted and
 * run later; run does nothing when the listener is null.
 */
package com.galrolia.adapter;

public class CallbackContainer implements Runnable {
	private OnResponseListener _callback;
	private int _api;
	private Object _result;
	
	public CallbackContainer(OnResponseListener listener, int api, Object result) {
		_callback = listener;
		_api = api;
		_result = result;
	}
	
	@Override
	public void run() {
		if (_callback != null)
			_callback.onResponseReceived(_api, _result);
	}
	
}
