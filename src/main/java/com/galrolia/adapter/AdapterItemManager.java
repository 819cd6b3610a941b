/*
 * Copies parsed API response lists into the app-wide lists held in StaticVars, turning each
 * response DTO into the item type the screens display. Each public static Add method first clears
 * its target list, then appends one item per input element in order through a private helper. Each
 * call therefore replaces the previous contents rather than merging with them. The only exception
 * to one item per element is package courses, which skip an element whose item constructor throws.
 * Callers reading a StaticVars list after an Add call see only the rows from that latest response.
 */
package com.galrolia.adapter;

import android.database.sqlite.SQLiteDatabase;

import com.galrolia.common.StaticVars;
import com.galrolia.container.CouponInfo;
import com.galrolia.container.CouponItem;
import com.galrolia.container.CouponUsedInfo;
import com.galrolia.container.CouponUsedItem;
import com.galrolia.container.CourseDataInfo;
import com.galrolia.container.CourseInfo;
import com.galrolia.container.CourseItem;
import com.galrolia.container.DicInfo;
import com.galrolia.container.DictionaryItem;
import com.galrolia.container.FreeDetailInfo;
import com.galrolia.container.FreeDetailItem;
import com.galrolia.container.FreeInfo;
import com.galrolia.container.FreeItem;
import com.galrolia.container.LecDataInfo;
import com.galrolia.container.LecDataItem;
import com.galrolia.container.LecDetailInfo;
import com.galrolia.container.LecDetailItem;
import com.galrolia.container.PackageInfo;
import com.galrolia.container.PackageItem;
import com.galrolia.container.TimeCourseInfo;
import com.galrolia.container.TimeCourseItem;

import java.util.ArrayList;
import java.util.List;

public class AdapterItemManager {
	DBmanager db_manager;
	SQLiteDatabase db;

	/**
	 * 패키지
	 */
	private static void package_addlist(String uid, String title, String category,
			String coupontype, String begindate, int days, int progress, String orderid, String soloStudy) {
		
		// Package rows get a null child list, true and an empty teacher. course_addlist builds the
		// same PackageItem type with an empty ArrayList, false and the course's teacher, so the
		// two lists differ only in these three arguments.
		PackageItem children = new PackageItem(uid, title, category,
				coupontype, begindate, days, progress, orderid, soloStudy, null, true, "");
		StaticVars.packageItems.add(children);
	}

	public static void AddPackageList(List<PackageInfo> datas) {
		// The list is cleared before iterating. If datas is null, the for-each throws
		// NullPointerException after the clear, leaving packageItems empty; the same holds for
		// every Add method here.
		StaticVars.packageItems.clear();

		for (PackageInfo data : datas) {
			package_addlist(data.uid, data.title, data.category,
					data.couponType, data.beginDate, data.days, data.progress, 
					data.orderid, data.soloStudy);
		}
	}
	
	/**
	 * 패키지 세부 과목
	 */
	private static void pkgcourse_addlist(String uid, String title, String category,
			String coupontype, String begindate, int days, int lecturecount, String subject, 
			String teacher, int progress, String orderid, String status, int totaltime, 
			String lastLecdanIdx, String soloStudy, String packageIdx) {
		
		// An exception from the CourseItem constructor is printed and only that row is skipped;
		// the loop in AddPkgCourseList goes on with the next element.
		try {
			CourseItem children = new CourseItem(uid, title, category,
					coupontype, begindate, days, lecturecount, subject, teacher, progress, orderid, status, totaltime,
					lastLecdanIdx, soloStudy, packageIdx);
			StaticVars.pkgcourseItems.add(children);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The caller's packageIdx is stamped on every row so each course keeps the package it was
	 * loaded for; lastLectureId becomes the lastLecdanIdx argument.
	 */
	public static void AddPkgCourseList(List<CourseInfo> datas, String packageIdx) {
		StaticVars.pkgcourseItems.clear();

		for (CourseInfo data : datas) {
			pkgcourse_addlist(data.uid, data.title, data.category,
					data.couponType, data.beginDate, data.days, data.lectureCount, 
					data.subject, data.teacher, data.progress, data.orderid, data.status, 
					data.totalTime, data.lastLectureId, data.soloStudy, packageIdx);
		}
	}
	
	/**
	 * 전체과목
	 */
	private static void course_addlist(String uid, String title, String category,
			String coupontype, String begindate, int days, int lecturecount, String subject, 
			String teacher, int progress, String orderid, String status, int totaltime, 
			String lastLecdanIdx, String soloStudy) {
		
		// Courses from AddCourseList are stored as PackageItem, not CourseItem, each starting with
		// an empty CourseItem list.
		PackageItem children = new PackageItem(uid, title, category,
				coupontype, begindate, days, progress, orderid, soloStudy, new ArrayList<CourseItem>(), false, teacher);
		StaticVars.courseItems.add(children);
	}

	public static void AddCourseList(List<CourseInfo> datas) {
		StaticVars.courseItems.clear();

		for (CourseInfo data : datas) {
			course_addlist(data.uid, data.title, data.category,
					data.couponType, data.beginDate, data.days, 
					data.lectureCount, data.subject, data.teacher, data.progress, data.orderid, data.status, 
					data.totalTime, data.lastLectureId, data.soloStudy);
		}
	}
	
	/**
	 * 시간제
	 */
	private static void timecourse_addlist(String uid, String title, String category,
			String coupontype, String begindate, int days, int lecturecount, String subject, 
			String teacher, String etc, String status, int totaltime, String special, 
			String soloStudy, String classschedule, String booksubject, String bookprice) {
		
		TimeCourseItem children = new TimeCourseItem(uid, title, category, coupontype, begindate, days, 
				lecturecount, subject, teacher, etc, status, totaltime, special, soloStudy,
				classschedule, booksubject, bookprice);
		
		StaticVars.timecourseItems.add(children);
	}

	public static void AddTimeCourseList(List<TimeCourseInfo> datas) {
		StaticVars.timecourseItems.clear();

		// Every other field passes through in the same order as the constructor expects, including
		// etc and special, which only time courses carry.
		for (TimeCourseInfo data : datas) {
			// Names differ from TimeCourseInfo: filmSchedule becomes classschedule, and book and
			// price become booksubject and bookprice.
			timecourse_addlist(data.uid, data.title, data.category,
					data.couponType, data.beginDate, data.days, 
					data.lectureCount, data.subject, data.teacher, data.etc, data.status, 
					data.totalTime, data.special, data.soloStudy,
					data.filmSchedule, data.book, data.price);
		}
	}
	
	/**
	 * 쿠폰
	 */
	private static void coupon_addlist(String uid, int remainedTime, int boughtTime,
			String startDate, String expireDate, String couponName, String couponType) {
		
		CouponItem children = new CouponItem(uid, remainedTime, boughtTime, startDate, expireDate, couponName, couponType);
		StaticVars.couponItems.add(children);
	}

	public static void AddCouponList(List<CouponInfo> datas) {
		StaticVars.couponItems.clear();

		for (CouponInfo data : datas) {
			// The response field name becomes the couponName argument; all other values keep their
			// position and type, with times as int.
			coupon_addlist(data.uid, data.remainedTime, data.boughtTime, 
					data.startDate, data.expireDate, data.name, data.couponType);
		}
	}
	
	/**
	 * 쿠폰 사용내역
	 */
	private static void couponused_addlist(String uid, String courseTitle, String lectureTitle,
			String date, int usedTime, String couponId) {
		
		CouponUsedItem children = new CouponUsedItem(uid, courseTitle, lectureTitle, date, usedTime, couponId);
		StaticVars.couponUsedItems.add(children);
	}

	/**
	 * couponid is passed in the couponId position of every row, so all rows carry the coupon they
	 * were requested for.
	 */
	public static void AddCouponUsedList(List<CouponUsedInfo> datas, String couponid) {
		StaticVars.couponUsedItems.clear();
		
		for (CouponUsedInfo data : datas) {
			couponused_addlist(data.uid, data.courseTitle, data.lectureTitle, data.date, data.usedTime,
					couponid);
		}
	}
	
	/**
	 * 강의
	 */
	private static void lecture_addlist(int refund, int refundColor, String uid, String lecidx, String title,
			String duration, String lastplayed, int percent, String orderid, String courseid, int leccode,
			String etc, int playedtime) {
		
		LecDetailItem children = new LecDetailItem(refund, refundColor, uid, lecidx, title, duration, lastplayed,
				percent, orderid, courseid, leccode, etc, playedtime);
		
		StaticVars.lecDetailItems.add(children);
	}

	public static void AddLectureList(List<LecDetailInfo> datas) {
		StaticVars.lecDetailItems.clear();
		
		for (LecDetailInfo data : datas) {
			// Field mapping for lectures: lec_index goes to lecidx, updatedDate to lastplayed,
			// progress to percent and currentTime to playedtime; refund, refundColor and leccode
			// stay ints.
			lecture_addlist(data.refund, data.refundColor, 
					data.uid, data.lec_index, data.title, data.duration, 
					data.updatedDate, data.progress, data.orderid, data.courseid, data.leccode, 
					data.etc, data.currentTime);
		}
	}
	
	/**
	 * 강의 자료
	 */
	private static void lecdata_addlist(int uid, String url, String filename, int filesize) {
		LecDataItem children = new LecDataItem(uid, url, filename, filesize);
		StaticVars.lecDataItems.add(children);
	}

	public static void AddLecDataList(List<LecDataInfo> datas) {
		StaticVars.lecDataItems.clear();
		
		for (LecDataInfo data : datas) {
			// A straight copy of the four fields; uid and filesize stay ints, unlike the String
			// uids of the other item types.
			lecdata_addlist(data.uid, data.url, data.filename, data.filesize);
		}
	}
	
	/*
	 * 무료강의 리스트 구분
	 */
	private static void free_addlist(String courseCode, String courseName, List<CourseDataInfo> courseData){
		// FreeItem is built empty and filled by setFree, and each item carries its course's
		// CourseDataInfo list along with the code and name.
		FreeItem free = new FreeItem();
		free.setFree(courseCode, courseName, courseData);
		StaticVars.freeItems.add(free);
	}
	public static void AddFreeList(List<FreeInfo> datas) {
		StaticVars.freeItems.clear();
	
		for (FreeInfo data : datas) {
			free_addlist(data.courseCode, data.courseName, data.courseData);
		}
	}
	
	/*
	 * 무료강의 상세
	 */
	private static void freeDetail_addlist(String LecInfo, String url, String LecDtlCode){
		// Same empty-then-setFree pattern as free_addlist, with lecInfo, url and lecDtlCode taken
		// from each FreeDetailInfo.
		FreeDetailItem freeDetailItem = new FreeDetailItem();
		freeDetailItem.setFree(LecInfo, url, LecDtlCode);
		StaticVars.freeDetailItems.add(freeDetailItem);
	}
	
	public static void AddFreeDetail(List<FreeDetailInfo> datas){
		StaticVars.freeDetailItems.clear();
		for (FreeDetailInfo data : datas){
			freeDetail_addlist(data.lecInfo, data.url, data.lecDtlCode);
		}
	}

	/**
	 * 사전
	 */
	private static void dictionary_addlist(String uid, int index, String keyword, 
			String contents, int freq, String subject, String question) {
		
		DictionaryItem children = new DictionaryItem(uid, index, keyword, contents, freq, subject, question);
		StaticVars.dicItems.add(children);
	}

	public static void AddDictionary(List<DicInfo> datas) {
		StaticVars.dicItems.clear();

		for (DicInfo data : datas) {
			// Every dictionary entry gets index 0. The field mapping is word to keyword, desc to
			// contents, frequency to freq, subject1 to subject and prevQuestion to question.
			dictionary_addlist(data.uid, 0, data.word, data.desc, data.frequency, 
					data.subject1, data.prevQuestion);
		}
	}
}
