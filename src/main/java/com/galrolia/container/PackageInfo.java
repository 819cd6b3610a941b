/*
 * Holds one purchased package's values as public, freely writable fields with no logic of its own;
 * days and progress are integers, the rest strings.
 */
package com.galrolia.container;

/**
 * A package the user bought (packages.php).
 */
public class PackageInfo {
	public String uid;
	public String title;
	public String category;
	public String couponType;
	public String beginDate;
	public int days;
	public int progress;
	public String orderid;
	public String soloStudy;
}
