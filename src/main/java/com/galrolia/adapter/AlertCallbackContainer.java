/*
 * Holds one API error as a Runnable; run forwards the stored api id, Params and exception to the
 * listener, and does nothing if the listener is null.
 */
package com.galrolia.adapter;

public class AlertCallbackContainer implements Runnable {
	private OnApiAlertListener _alertCallback;
	private int _api;
	private Params _params;
	private ApiException _e;
	
	public AlertCallbackContainer(OnApiAlertListener callback, int api, Params params, ApiException e) {
		_alertCallback = callback;
		_api = api;
		_params = params;
		_e = e;
	}
	
	@Override
	public void run() {
		if(_alertCallback != null) {
			_alertCallback.onApiAlert(_api, _params, _e);
		}
	}
}
