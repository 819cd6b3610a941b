/*
 * Three public string fields, with no logic or defaults.
 */
package com.galrolia.container;

/**
 * A part of a free lecture (free_detail.php).
 */
public class FreeDetailInfo {
	public String lecInfo;
	public String url;
	public String lecDtlCode;
}
