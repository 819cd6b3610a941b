/*
 * Checked exception carrying a numeric error code and its own message, which getMessage returns.
 */
package com.galrolia.adapter;

public class ApiException extends Exception {
	public int _errCode;
	public String _msg;

	public ApiException(int code, String msg) {
		_errCode = code;
		_msg = msg;
	}

	@Override
	public String getMessage() {
		return _msg;
	}

	public int getErrorCode() {
		return _errCode;
	}
}
