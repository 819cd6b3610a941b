/*
 * Fetches one API request on a worker thread. The owner builds it with the shared HttpHelper, an
 * ObjectMapper and the request's Params, then runs run() off the UI thread. Results and alerts
 * reach the caller through the Params' handler, never on this thread. An alert, when raised, is
 * posted before the result callback.
 */
package com.galrolia.adapter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.client.HttpResponseException;

import java.io.IOException;

/**
 * Runs one request on a worker thread: posts the params to the URI, parses the reply into the
 * params' type and posts it to the caller's handler. A failed request or an unparsable reply
 * reaches the caller as null; an HTTP or network error also goes to the alert listener
 * (1002: no connection).
 */
public class AsyncSender implements Runnable {
	/**
	 * Code used for IOExceptions; an HTTP error instead reports its own status code.
	 */
	public static final int ERROR_NETWORK = 1002;

	private HttpHelper _httpHelper;
	private ObjectMapper _objectMapper;
	private Params _params;

	public AsyncSender(HttpHelper httpHelper, ObjectMapper objectMapper, Params params) {
		_httpHelper = httpHelper;
		_objectMapper = objectMapper;
		_params = params;
	}

	@Override
	public void run() {
		Object result = null;
		try {
			String body = _httpHelper.post(_params.getUri(), _params.getParams());
			// The reply is read as the Params' type, and fields that the type does not have are
			// ignored.
			result = _objectMapper.readerFor(_params.getValueTypeRef())
					.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(body);
		} catch (HttpResponseException e) {
			// An HTTP error's status code and message go to the alert listener.
			alert(new ApiException(e.getStatusCode(), e.getMessage()));
		} catch (JsonProcessingException e) {
			// A reply that cannot be parsed raises no alert, so the caller only gets null.
			e.printStackTrace();
		} catch (IOException e) {
			alert(new ApiException(ERROR_NETWORK, e.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Always posted, even after a failure, in which case the caller receives a null result.
		_params.getHandler().post(new CallbackContainer(_params.getCallback(), _params.getApi(), result));
	}

	private void alert(ApiException e) {
		_params.getHandler().post(new AlertCallbackContainer(_params.getAlertListener(), _params.getApi(), _params, e));
	}
}
