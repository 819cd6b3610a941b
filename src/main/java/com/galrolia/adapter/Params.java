/*
 * Carries one request from the screen that makes it to the code that sends it and delivers the
 * reply. The constructor fixes what the caller chooses. The URI and the reply's TypeReference stay
 * null until setUri and setValueTypeRef are called, so both must be set before the request is
 * sent.
 */
package com.galrolia.adapter;

import android.content.Context;
import android.os.Handler;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

/**
 * One server request: the API number, its form parameters, where the reply goes (callback on
 * the handler's thread, alerts to the alert listener), and the URI and reply type that
 * AdapterManager fills in from the API number.
 */
public class Params {
	private int _api;
	/**
	 * Becomes the form fields of the POST; the map is kept as given, not copied.
	 */
	private Map<String, String> _params;
	private Context _context;
	private OnResponseListener _callback;
	private OnApiAlertListener _alertListener;
	private Handler _handler;
	private String _uri;
	/**
	 * The wildcard lets one Params class carry the reply type of any API.
	 */
	private TypeReference<?> _valueTypeRef;

	public Params(int api, Map<String, String> params, Context context, OnResponseListener callback,
			OnApiAlertListener alertListener, Handler handler) {
		_api = api;
		_params = params;
		_context = context;
		_callback = callback;
		_alertListener = alertListener;
		_handler = handler;
	}

	public int getApi() { return _api; }
	public Map<String, String> getParams() { return _params; }
	public Context getContext() { return _context; }
	public OnResponseListener getCallback() { return _callback; }
	public OnApiAlertListener getAlertListener() { return _alertListener; }
	public Handler getHandler() { return _handler; }

	public String getUri() { return _uri; }
	public void setUri(String uri) { _uri = uri; }

	public TypeReference<?> getValueTypeRef() { return _valueTypeRef; }
	public void setValueTypeRef(TypeReference<?> valueTypeRef) { _valueTypeRef = valueTypeRef; }
}
