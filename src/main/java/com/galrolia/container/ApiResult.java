/*
 * Public fields with no logic; readers compare result against the two values.
 */
package com.galrolia.container;

/**
 * Result of a plain server call: result is "OK" or "FAIL", message tells why.
 */
public class ApiResult {
	public String result;
	public String message;
}
