/*
 * Process-wide lists that carry server data from the code that parses a reply to the screens that
 * show it. They are plain ArrayLists with no locking, so writing and reading them should stay on
 * one thread.
 */
package com.galrolia.common;

import com.galrolia.container.CouponItem;
import com.galrolia.container.CouponUsedItem;
import com.galrolia.container.CourseItem;
import com.galrolia.container.DictionaryItem;
import com.galrolia.container.FreeDetailItem;
import com.galrolia.container.FreeItem;
import com.galrolia.container.LecDataItem;
import com.galrolia.container.LecDetailItem;
import com.galrolia.container.PackageItem;
import com.galrolia.container.TimeCourseItem;

import java.util.ArrayList;

/**
 * Lists shared by the screens. AdapterItemManager refills each one from the latest server reply.
 */
public class StaticVars {
	public static ArrayList<PackageItem> packageItems = new ArrayList<PackageItem>();
	public static ArrayList<CourseItem> pkgcourseItems = new ArrayList<CourseItem>();
	/**
	 * Holds PackageItem despite its name; the package's courses are in pkgcourseItems.
	 */
	public static ArrayList<PackageItem> courseItems = new ArrayList<PackageItem>();
	public static ArrayList<TimeCourseItem> timecourseItems = new ArrayList<TimeCourseItem>();
	public static ArrayList<CouponItem> couponItems = new ArrayList<CouponItem>();
	/**
	 * Holds coupon uses; each CouponItem can also hold its own list through setCouponUsedList.
	 */
	public static ArrayList<CouponUsedItem> couponUsedItems = new ArrayList<CouponUsedItem>();
	public static ArrayList<LecDetailItem> lecDetailItems = new ArrayList<LecDetailItem>();
	public static ArrayList<LecDataItem> lecDataItems = new ArrayList<LecDataItem>();
	public static ArrayList<FreeItem> freeItems = new ArrayList<FreeItem>();
	public static ArrayList<FreeDetailItem> freeDetailItems = new ArrayList<FreeDetailItem>();
	public static ArrayList<DictionaryItem> dicItems = new ArrayList<DictionaryItem>();
}
