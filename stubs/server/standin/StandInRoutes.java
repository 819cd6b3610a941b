/*
 * Stand-in server's paths: the app's API (adapter/Api.java), the question form, the player's info, LMS,
 * DRM and certificate calls, media and subtitle files, and the web pages. Paths are told apart by their
 * file name, whatever host and folder the caller uses.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInData.number;
import static standin.StandInData.text;

public class StandInRoutes {

	final StandInData data;

	StandInRoutes(StandInData data) {
		this.data = data;
	}

	Reply route(Request r) throws Exception {
		if (r.path.startsWith("/media/") || r.path.startsWith("/download/")) {
			return file(r, r.path.substring(r.path.indexOf('/', 1) + 1));
		}
		for (JsonNode f : data.list("files")) {
			if (text(f, "host").equals(r.host) && text(f, "path").equals(r.path)) {
				return file(r, text(f, "media"));
			}
		}
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		switch (name) {
		case "version.php":
			return version(r);
		case "push_setting_act.php":
			return pushSetting(r);
		case "registerApi.php":
			return registerPush(r);
		case "loginEncrypt.php":
			return login(r);
		case "packages.php":
			return packages(r);
		case "courses.php":
			if (r.has("package")) {
				return packageCourses(r);
			}
			if (r.has("userid")) {
				return singleCourses(r);
			}
			return timeCourses(r);
		case "course.php":
			return course(r);
		case "lectures.php":
			if (r.has("userid")) {
				return lectures(r);
			}
			return timeLectures(r);
		case "lecture_data.php":
			return lectureData(r);
		case "coupon.php":
			return coupons(r);
		case "coupon_used.php":
			return couponUsed(r);
		case "free_list.php":
			return freeList(r);
		case "free_detail.php":
			return freeDetail(r);
		case "zoneplay_play_stream.php":
			return r.has("data") ? playerInfo(r, false) : playResult(r);
		case "zoneplay_play_download.php":
			return playResult(r);
		case "zoneplay_play_downloadmulti.php":
			return downloadInfo(r, false);
		case "zoneplay_free_stream.php":
			return playerInfo(r, true);
		case "zoneplay_free_downloadmulti.php":
			return downloadInfo(r, true);
		case "lms_progress_save.php":
			return lmsProgress(r);
		case "drm_check.php":
			return drmCheck(r);
		case "request_cert_url.php":
			return certificate(r);
		case "delete-url":
			return deleteDownload(r);
		case "zoneplay_play_status_save.php":
			return playStatus(r);
		case "play_continue.php":
			return playContinue(r);
		case "lecture.php":
			return continueLecture(r);
		case "dictionary.php":
			return dictionary(r);
		case "questions.php":
			return question(r);
		case "question_view.php":
			return questionPage(r);
		case "deviceInfoAct.php":
			return writeQuestion(r);
		case "smart.html":
			return noticePage();
		case "faq_list.html":
			return faqPage();
		case "mobile_qna.html":
		case "complainList.html":
			return qnaPage(r);
		case "join_agree.html":
			return html("회원가입 약관", "<p>" + escape(text(data.root.get("site"), "siteName"))
					+ " 회원가입을 위해 이용약관과 개인정보 수집에 동의해 주세요.</p>");
		case "":
			return homePage(r);
		default:
			return notFound(r);
		}
	}

	// ----------------------------------------------------------------- users and sessions

	/** The user of the session cookies that the login set (PASSONE_UID with its PASSONE_IDX), or null. */
	JsonNode sessionUser(Map<String, String> cookies) {
		JsonNode user = data.user(cookies.get("PASSONE_UID"));
		if (user != null && text(user, "mno").equals(cookies.get("PASSONE_IDX"))) {
			return user;
		}
		return null;
	}

	/** The user named by the userid parameter, or the session's user when the call sends none. */
	JsonNode user(Request r) {
		if (r.has("userid")) {
			return data.user(r.param("userid"));
		}
		return sessionUser(r.cookies);
	}

	Reply login(Request r) throws Exception {
		JsonNode user = data.user(r.param("userid"));
		if (user == null || !text(user, "password").equals(r.params.get("password"))) {
			return json(result("FAIL", "아이디 또는 비밀번호가 일치하지 않습니다."));
		}
		if (!r.param("devicetoken").isEmpty()) {
			device(r.param("udid")).put("userid", text(user, "userid"));
		}
		return json(result("OK", ""))
				.cookie("PASSONE_IDX=" + URLEncoder.encode(text(user, "mno"), "UTF-8") + "; Path=/")
				.cookie("PASSONE_UID=" + URLEncoder.encode(text(user, "userid"), "UTF-8") + "; Path=/");
	}

	synchronized Map<String, String> device(String udid) {
		Map<String, String> device = data.devices.get(udid);
		if (device == null) {
			device = new LinkedHashMap<String, String>();
			data.devices.put(udid, device);
		}
		return device;
	}

	Reply pushSetting(Request r) throws Exception {
		if (r.param("device_token").isEmpty()) {
			return json(result("FAIL", "기기 정보가 없습니다."));
		}
		device(r.param("udid")).put("device_token", r.param("device_token"));
		return json(result("OK", ""));
	}

	Reply registerPush(Request r) throws Exception {
		String val = r.param("val");
		if (!val.equals("Y") && !val.equals("N") || r.param("udid").isEmpty()) {
			return json(result("FAIL", "수신 동의 정보가 올바르지 않습니다."));
		}
		Map<String, String> device = device(r.param("udid"));
		device.put("device_token", r.param("devicetoken"));
		device.put("push", val);
		device.put("pushDate", LocalDate.now().toString());
		return json(result("OK", val.equals("Y") ? "수신 동의 처리되었습니다." : "수신 거부 처리되었습니다."));
	}

	// ----------------------------------------------------------------- app version

	Reply version(Request r) throws Exception {
		JsonNode v = null;
		for (JsonNode item : data.list("versions")) {
			// an entry with a path is the version service at that path (another folder of the same host)
			String path = text(item, "path").isEmpty() ? "/version.php" : text(item, "path");
			if (text(item, "platform").equals(r.param("platform")) && text(item, "api").equals(r.param("api"))
					&& text(item, "store").equals(r.param("store")) && path.equals(r.path)) {
				v = item;
			}
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("version", text(v, "version"));
		reply.put("servercheck", number(v, "servercheck"));
		reply.put("update", number(v, "update"));
		reply.put("link", text(v, "link"));
		reply.put("serverstr", text(v, "serverstr"));
		reply.put("regdate", number(v, "regdate"));
		reply.put("contents", text(v, "contents"));
		return json(reply);
	}

	// ----------------------------------------------------------------- orders, courses, lectures

	List<JsonNode> orders(JsonNode user) {
		List<JsonNode> orders = new ArrayList<JsonNode>();
		for (JsonNode order : data.list("orders")) {
			if (user != null && text(order, "userid").equals(text(user, "userid"))) {
				orders.add(order);
			}
		}
		return orders;
	}

	JsonNode order(JsonNode user, String orderid) {
		for (JsonNode order : orders(user)) {
			if (text(order, "orderid").equals(orderid)) {
				return order;
			}
		}
		return null;
	}

	/** The user's order that holds the course, the one that ends last when there are several. */
	JsonNode orderOfCourse(JsonNode user, String course) {
		JsonNode found = null;
		for (JsonNode order : orders(user)) {
			if (orderCourses(order).contains(course) && (found == null || end(order).isAfter(end(found)))) {
				found = order;
			}
		}
		return found;
	}

	List<String> orderCourses(JsonNode order) {
		List<String> courses = new ArrayList<String>();
		if (order.has("course")) {
			courses.add(text(order, "course"));
		} else {
			for (JsonNode course : data.find("packages", "uid", text(order, "package")).get("courses")) {
				courses.add(course.asText());
			}
		}
		return courses;
	}

	LocalDate begin(JsonNode order) {
		return data.daysAgo(order, "startedDaysAgo");
	}

	LocalDate end(JsonNode order) {
		return begin(order).plusDays(number(order, "days"));
	}

	boolean expired(JsonNode order) {
		return LocalDate.now().isAfter(end(order));
	}

	String status(JsonNode order) {
		return expired(order) ? "수강종료" : "수강중";
	}

	List<JsonNode> lecturesOf(String course) {
		List<JsonNode> lectures = new ArrayList<JsonNode>();
		for (JsonNode lecture : data.list("lectures")) {
			if (text(lecture, "course").equals(course)) {
				lectures.add(lecture);
			}
		}
		return lectures;
	}

	/** Length of a lecture's media in seconds: the data's "seconds", else read from the served file. */
	int seconds(JsonNode lecture) {
		if (lecture.has("seconds")) {
			return number(lecture, "seconds");
		}
		return mediaSeconds(text(lecture, "media"));
	}

	/** The length of a media file: a PCM WAV file's data size over its byte rate. */
	static int mediaSeconds(String media) {
		File file = new File(new File(StandInServer.DIR, "media"), media);
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] header = new byte[44];
			in.readFully(header);
			int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
			return byteRate <= 0 ? 0 : (int) ((file.length() - 44) / byteRate);
		} catch (Exception e) {
			return 0;
		}
	}

	int percent(JsonNode user, JsonNode lecture) {
		StandInData.Progress p = data.findProgress(text(user, "userid"), text(lecture, "uid"));
		int seconds = seconds(lecture);
		if (p == null || seconds <= 0) {
			return 0;
		}
		return Math.min(100, p.progressTime * 100 / seconds);
	}

	int courseProgress(JsonNode user, String course) {
		List<JsonNode> lectures = lecturesOf(course);
		if (lectures.isEmpty()) {
			return 0;
		}
		int sum = 0;
		for (JsonNode lecture : lectures) {
			sum += percent(user, lecture);
		}
		return sum / lectures.size();
	}

	int totalTime(String course) {
		int total = 0;
		for (JsonNode lecture : lecturesOf(course)) {
			total += seconds(lecture);
		}
		return total;
	}

	/** The uid of the course's lecture that the user played last, or "". */
	String lastLecture(JsonNode user, String course) {
		String last = "";
		long lastSequence = 0;
		for (JsonNode lecture : lecturesOf(course)) {
			StandInData.Progress p = data.findProgress(text(user, "userid"), text(lecture, "uid"));
			if (p != null && p.sequence > lastSequence) {
				last = text(lecture, "uid");
				lastSequence = p.sequence;
			}
		}
		return last;
	}

	Reply packages(Request r) throws Exception {
		JsonNode user = user(r);
		List<Object> list = new ArrayList<Object>();
		for (JsonNode order : orders(user)) {
			if (!order.has("package")) {
				continue;
			}
			JsonNode pkg = data.find("packages", "uid", text(order, "package"));
			int sum = 0;
			List<String> courses = orderCourses(order);
			for (String course : courses) {
				sum += courseProgress(user, course);
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("uid", text(pkg, "uid"));
			item.put("title", text(pkg, "title"));
			item.put("category", text(pkg, "category"));
			item.put("couponType", text(pkg, "couponType"));
			item.put("beginDate", begin(order).toString());
			item.put("days", number(order, "days"));
			item.put("progress", courses.isEmpty() ? 0 : sum / courses.size());
			item.put("orderid", text(order, "orderid"));
			item.put("soloStudy", text(pkg, "soloStudy"));
			list.add(item);
		}
		return json(list);
	}

	Map<String, Object> courseInfo(JsonNode user, JsonNode order, String uid) {
		JsonNode course = data.find("courses", "uid", uid);
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("uid", uid);
		item.put("title", text(course, "title"));
		item.put("category", text(course, "category"));
		item.put("couponType", text(course, "couponType"));
		item.put("beginDate", begin(order).toString());
		item.put("days", number(order, "days"));
		item.put("lectureCount", lecturesOf(uid).size());
		item.put("subject", text(course, "subject"));
		item.put("teacher", text(course, "teacher"));
		item.put("progress", courseProgress(user, uid));
		item.put("orderid", text(order, "orderid"));
		item.put("status", status(order));
		item.put("totalTime", totalTime(uid));
		item.put("lastLectureId", lastLecture(user, uid));
		item.put("soloStudy", text(course, "soloStudy"));
		int limit = number(course, "studyTimeLimit");
		int used = 0;
		for (JsonNode lecture : lecturesOf(uid)) {
			StandInData.Progress p = data.findProgress(text(user, "userid"), text(lecture, "uid"));
			used += p == null ? 0 : p.progressTime;
		}
		int rest = Math.max(0, limit - used);
		item.put("usertime", limit > 0 ? clock(limit) : "");
		item.put("usertime_used", limit > 0 ? clock(used) : "");
		item.put("usertime_rest", limit > 0 ? clock(rest) : "");
		item.put("usertime_text", limit > 0 ? (rest > 0 ? "남은 수강 시간은 " + clock(rest) + "입니다." : "수강 시간을 모두 사용했습니다.") : "");
		return item;
	}

	/** courses.php with package and orderid: the courses of one of the user's packages. */
	Reply packageCourses(Request r) throws Exception {
		JsonNode user = user(r);
		JsonNode order = order(user, r.param("orderid"));
		List<Object> list = new ArrayList<Object>();
		if (order != null && text(order, "package").equals(r.param("package"))) {
			for (String course : orderCourses(order)) {
				list.add(courseInfo(user, order, course));
			}
		}
		return json(list);
	}

	/** courses.php with only userid: the courses the user bought one by one. */
	Reply singleCourses(Request r) throws Exception {
		JsonNode user = user(r);
		List<Object> list = new ArrayList<Object>();
		for (JsonNode order : orders(user)) {
			if (order.has("course")) {
				list.add(courseInfo(user, order, text(order, "course")));
			}
		}
		return json(list);
	}

	/** course.php: one course of one of the user's orders. */
	Reply course(Request r) throws Exception {
		JsonNode user = user(r);
		JsonNode order = order(user, r.param("orderid"));
		if (order == null) {
			order = orderOfCourse(user, r.param("course"));
		}
		List<Object> list = new ArrayList<Object>();
		if (order != null && orderCourses(order).contains(r.param("course"))) {
			list.add(courseInfo(user, order, r.param("course")));
		}
		return json(list);
	}

	Map<String, Object> lectureInfo(JsonNode user, JsonNode lecture, String orderid, String updatedDate) {
		StandInData.Progress p = data.findProgress(text(user, "userid"), text(lecture, "uid"));
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("refund", number(lecture, "refund"));
		item.put("refundColor", number(lecture, "refundColor"));
		item.put("uid", text(lecture, "uid"));
		item.put("lec_index", text(lecture, "lec_index"));
		item.put("title", text(lecture, "title"));
		item.put("duration", clock(seconds(lecture)));
		item.put("updatedDate", updatedDate != null ? updatedDate : p == null ? "" : p.updatedDate);
		item.put("progress", percent(user, lecture));
		item.put("orderid", orderid);
		item.put("courseid", text(lecture, "course"));
		item.put("leccode", number(lecture, "leccode"));
		item.put("etc", text(lecture, "etc"));
		item.put("currentTime", p == null ? 0 : p.currentTime);
		return item;
	}

	/** lectures.php with course, orderid and userid: a course's lectures with the user's progress. */
	Reply lectures(Request r) throws Exception {
		JsonNode user = user(r);
		JsonNode order = order(user, r.param("orderid"));
		if (order == null) {
			order = orderOfCourse(user, r.param("course"));
		}
		List<Object> list = new ArrayList<Object>();
		if (order != null && orderCourses(order).contains(r.param("course"))) {
			for (JsonNode lecture : lecturesOf(r.param("course"))) {
				list.add(lectureInfo(user, lecture, text(order, "orderid"), null));
			}
		}
		return json(list);
	}

	/** lectures.php with course and etc: a time course's lectures, for a user with a time coupon. */
	Reply timeLectures(Request r) throws Exception {
		JsonNode user = sessionUser(r.cookies);
		JsonNode course = data.find("timeCourses", "uid", r.param("course"));
		List<Object> list = new ArrayList<Object>();
		if (course != null && text(course, "etc").equals(r.param("etc")) && activeCoupon(user, text(course, "couponType")) != null) {
			for (JsonNode lecture : lecturesOf(text(course, "uid"))) {
				list.add(lectureInfo(user, lecture, "", data.daysAgo(lecture, "updatedDaysAgo").toString()));
			}
		}
		return json(list);
	}

	Reply lectureData(Request r) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (JsonNode material : data.list("materials")) {
			// The lecture screen sends the course's leccode: the materials of all its lectures.
			JsonNode lecture = data.find("lectures", "uid", text(material, "lecture"));
			if (text(lecture, "leccode").equals(r.param("lecture"))) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("uid", number(material, "uid"));
				item.put("url", mediaUrl(text(material, "file")));
				item.put("filename", text(material, "filename"));
				item.put("filesize", (int) new File(new File(StandInServer.DIR, "media"), text(material, "file")).length());
				list.add(item);
			}
		}
		return json(list);
	}

	// ----------------------------------------------------------------- time courses and coupons

	LocalDate couponEnd(JsonNode coupon) {
		return data.daysAgo(coupon, "startedDaysAgo").plusDays(number(coupon, "days"));
	}

	/** The data's coupon usage and the usage of time lectures played since the server started. */
	List<JsonNode> usages() {
		List<JsonNode> usages = data.list("couponUsage");
		synchronized (data) {
			usages.addAll(data.couponUsage);
		}
		return usages;
	}

	int couponUsed(JsonNode coupon) {
		int used = 0;
		for (JsonNode usage : usages()) {
			if (text(usage, "coupon").equals(text(coupon, "uid"))) {
				used += number(usage, "usedTime");
			}
		}
		return used;
	}

	/** A coupon of the user of that type, in its period and with time left, or null. */
	JsonNode activeCoupon(JsonNode user, String couponType) {
		for (JsonNode coupon : data.list("coupons")) {
			if (user != null && text(coupon, "userid").equals(text(user, "userid")) && text(coupon, "couponType").equals(couponType)
					&& !LocalDate.now().isAfter(couponEnd(coupon)) && couponUsed(coupon) < number(coupon, "boughtTime")) {
				return coupon;
			}
		}
		return null;
	}

	/** courses.php with no parameters: the time courses that the session user's coupons open. */
	Reply timeCourses(Request r) throws Exception {
		JsonNode user = sessionUser(r.cookies);
		List<Object> list = new ArrayList<Object>();
		for (JsonNode course : data.list("timeCourses")) {
			if (activeCoupon(user, text(course, "couponType")) == null) {
				continue;
			}
			String uid = text(course, "uid");
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("uid", uid);
			item.put("title", text(course, "title"));
			item.put("category", text(course, "category"));
			item.put("couponType", text(course, "couponType"));
			item.put("beginDate", data.daysAgo(course, "startedDaysAgo").toString());
			item.put("days", number(course, "days"));
			item.put("lectureCount", lecturesOf(uid).size());
			item.put("subject", text(course, "subject"));
			item.put("teacher", text(course, "teacher"));
			item.put("etc", text(course, "etc"));
			item.put("status", LocalDate.now().isAfter(data.daysAgo(course, "startedDaysAgo").plusDays(number(course, "days"))) ? "종료" : "수강가능");
			item.put("totalTime", totalTime(uid));
			item.put("special", text(course, "special"));
			item.put("soloStudy", text(course, "soloStudy"));
			item.put("filmSchedule", text(course, "filmSchedule"));
			item.put("book", text(course, "book"));
			item.put("price", text(course, "price"));
			list.add(item);
		}
		return json(list);
	}

	Reply coupons(Request r) throws Exception {
		JsonNode user = user(r);
		List<Object> list = new ArrayList<Object>();
		for (JsonNode coupon : data.list("coupons")) {
			if (user == null || !text(coupon, "userid").equals(text(user, "userid"))) {
				continue;
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("uid", text(coupon, "uid"));
			item.put("remainedTime", Math.max(0, number(coupon, "boughtTime") - couponUsed(coupon)));
			item.put("boughtTime", number(coupon, "boughtTime"));
			item.put("startDate", data.daysAgo(coupon, "startedDaysAgo").toString());
			item.put("expireDate", couponEnd(coupon).toString());
			item.put("name", text(coupon, "name"));
			item.put("couponType", text(coupon, "couponType"));
			list.add(item);
		}
		return json(list);
	}

	Reply couponUsed(Request r) throws Exception {
		JsonNode user = user(r);
		JsonNode coupon = data.find("coupons", "uid", r.param("coupon_id"));
		List<Object> list = new ArrayList<Object>();
		if (user != null && coupon != null && text(coupon, "userid").equals(text(user, "userid"))) {
			for (JsonNode usage : usages()) {
				if (!text(usage, "coupon").equals(text(coupon, "uid"))) {
					continue;
				}
				JsonNode lecture = data.find("lectures", "uid", text(usage, "lecture"));
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("uid", text(usage, "uid"));
				item.put("courseTitle", text(data.find("timeCourses", "uid", text(lecture, "course")), "title"));
				item.put("lectureTitle", text(lecture, "title"));
				item.put("date", data.daysAgo(usage, "daysAgo").toString());
				item.put("usedTime", number(usage, "usedTime"));
				list.add(item);
			}
		}
		return json(list);
	}

	// ----------------------------------------------------------------- free lectures

	Reply freeList(Request r) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (JsonNode course : data.list("freeCourses")) {
			List<Object> lectures = new ArrayList<Object>();
			for (JsonNode lecture : course.get("lectures")) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("lecCode", text(lecture, "lecCode"));
				item.put("lecName", text(lecture, "lecName"));
				lectures.add(item);
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("courseCode", text(course, "courseCode"));
			item.put("courseName", text(course, "courseName"));
			item.put("courseData", lectures);
			list.add(item);
		}
		return json(list);
	}

	JsonNode freeCourse(String courseCode) {
		return data.find("freeCourses", "courseCode", courseCode);
	}

	JsonNode freeLecture(String courseCode, String lecCode) {
		JsonNode course = freeCourse(courseCode);
		if (course != null) {
			for (JsonNode lecture : course.get("lectures")) {
				if (text(lecture, "lecCode").equals(lecCode)) {
					return lecture;
				}
			}
		}
		return null;
	}

	JsonNode freeDetail(String courseCode, String lecCode, String lecDtlCode) {
		JsonNode lecture = freeLecture(courseCode, lecCode);
		if (lecture != null) {
			for (JsonNode detail : lecture.get("details")) {
				if (text(detail, "lecDtlCode").equals(lecDtlCode)) {
					return detail;
				}
			}
		}
		return null;
	}

	Reply freeDetail(Request r) throws Exception {
		JsonNode lecture = freeLecture(r.param("courseCode"), r.param("lecCode"));
		List<Object> list = new ArrayList<Object>();
		if (lecture != null) {
			for (JsonNode detail : lecture.get("details")) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("lecInfo", text(detail, "lecInfo"));
				item.put("url", mediaUrl(text(detail, "media")));
				item.put("lecDtlCode", text(detail, "lecDtlCode"));
				list.add(item);
			}
		}
		return json(list);
	}

	// ----------------------------------------------------------------- player calls

	/** One lecture the player may play: what it is, whose it is, and until when. */
	class Playable {
		JsonNode user;
		JsonNode lecture;
		String siteCourseId;
		String lectureId;
		String courseName;
		String teacher;
		String title;
		String media;
		String subtitles;
		String extInfo;
		int seconds;
		LocalDate begin;
		LocalDate end;
		boolean cert;
		String prevData = "";
		String nextData = "";
	}

	/**
	 * Reads one item of the player's data: "uid;courseId;etc;userid;orderId;" for a bought lecture,
	 * "courseCode;lecCode;lecDtlCode;" for a free one. Throws with the message the player shows.
	 */
	Playable playable(String item, JsonNode sessionUser, boolean free) {
		return playable(item, sessionUser, free, false);
	}

	/**
	 * With ended true, a bought lecture whose course has ended is still described, with its period: a download and
	 * its certificate carry the end date, and the app refuses the file once it is past.
	 */
	Playable playable(String item, JsonNode sessionUser, boolean free, boolean ended) {
		String[] f = item.split(";", -1);
		Playable p = new Playable();
		p.user = sessionUser;
		if (sessionUser == null) {
			throw new IllegalArgumentException("로그인이 필요합니다.");
		}
		if (free) {
			JsonNode course = f.length >= 3 ? freeCourse(f[0]) : null;
			JsonNode lecture = f.length >= 3 ? freeLecture(f[0], f[1]) : null;
			JsonNode detail = f.length >= 3 ? freeDetail(f[0], f[1], f[2]) : null;
			if (detail == null) {
				throw new IllegalArgumentException("강의를 찾을 수 없습니다.");
			}
			p.lecture = detail;
			p.siteCourseId = "freeb" + f[1];
			p.lectureId = f[2];
			p.extInfo = p.siteCourseId + ";" + p.lectureId;
			p.courseName = text(course, "courseName");
			p.teacher = "";
			p.title = text(detail, "lecInfo");
			p.media = text(detail, "media");
			p.subtitles = text(detail, "subtitles");
			p.seconds = mediaSeconds(p.media);
			p.begin = LocalDate.now();
			p.end = p.begin.plusDays(number(course, "days"));
			p.cert = false;
			JsonNode details = lecture.get("details");
			for (int i = 0; i < details.size(); i++) {
				if (details.get(i) == detail) {
					p.prevData = i > 0 ? f[0] + ";" + f[1] + ";" + text(details.get(i - 1), "lecDtlCode") + ";" : "";
					p.nextData = i + 1 < details.size() ? f[0] + ";" + f[1] + ";" + text(details.get(i + 1), "lecDtlCode") + ";" : "";
				}
			}
			return p;
		}
		if (f.length < 5 || !f[3].equals(text(sessionUser, "userid"))) {
			throw new IllegalArgumentException("로그인한 아이디와 일치하지 않습니다.");
		}
		// A time course's lecture comes without an order: a time coupon of the user opens it.
		JsonNode timeCourse = f[4].isEmpty() ? data.find("timeCourses", "uid", f[1]) : null;
		JsonNode order = null;
		JsonNode coupon = null;
		if (timeCourse != null) {
			coupon = activeCoupon(sessionUser, text(timeCourse, "couponType"));
			if (coupon == null) {
				throw new IllegalArgumentException("사용할 수 있는 시간제 쿠폰이 없습니다.");
			}
		} else {
			order = order(sessionUser, f[4]);
			if (order == null || !orderCourses(order).contains(f[1])) {
				throw new IllegalArgumentException("수강 중인 강의가 아닙니다.");
			}
			if (expired(order) && !ended) {
				throw new IllegalArgumentException("수강 기간(" + end(order) + ")이 지난 강의입니다.");
			}
		}
		JsonNode lecture = data.find("lectures", "uid", f[0]);
		if (lecture == null || !text(lecture, "course").equals(f[1])) {
			throw new IllegalArgumentException("강의를 찾을 수 없습니다.");
		}
		JsonNode course = timeCourse != null ? timeCourse : data.find("courses", "uid", f[1]);
		p.lecture = lecture;
		p.siteCourseId = timeCourse != null ? f[1] : f[4] + "a" + f[1];
		p.lectureId = f[0];
		p.extInfo = p.siteCourseId + ";" + p.lectureId;
		p.courseName = text(course, "title");
		p.teacher = text(course, "teacher");
		p.title = text(lecture, "title");
		p.media = text(lecture, "media");
		p.subtitles = text(lecture, "subtitles");
		p.seconds = seconds(lecture);
		p.begin = timeCourse != null ? data.daysAgo(coupon, "startedDaysAgo") : begin(order);
		p.end = timeCourse != null ? couponEnd(coupon) : end(order);
		p.cert = timeCourse == null;
		List<JsonNode> lectures = lecturesOf(f[1]);
		int i = lectures.indexOf(lecture);
		p.prevData = i > 0 ? playerData(lectures.get(i - 1), f[3], f[4]) : "";
		p.nextData = i + 1 < lectures.size() ? playerData(lectures.get(i + 1), f[3], f[4]) : "";
		return p;
	}

	static String playerData(JsonNode lecture, String userid, String orderid) {
		return text(lecture, "uid") + ";" + text(lecture, "course") + ";" + text(lecture, "etc") + ";" + userid + ";" + orderid + ";";
	}

	/** The cookies the player passes on: the "cookie" parameter, else the request's Cookie header. */
	static Map<String, String> playerCookies(Request r) {
		Map<String, String> cookies = new LinkedHashMap<String, String>(r.cookies);
		if (!r.param("cookie").isEmpty()) {
			Request.parseCookies(r.param("cookie"), cookies);
		}
		return cookies;
	}

	static String folderUrl(Request r) {
		return r.scheme + "://" + r.host + r.path.substring(0, r.path.lastIndexOf('/') + 1);
	}

	/** The fields the player reads for one lecture, all strings, named as in its play data. */
	Map<String, Object> playFields(Request r, Playable p) {
		StandInData.Progress progress = data.findProgress(text(p.user, "userid"), p.lectureId);
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("site-id", text(data.root.get("site"), "siteId"));
		item.put("user-id", text(p.user, "userid"));
		item.put("course-id", p.siteCourseId);
		item.put("course-name", p.courseName);
		item.put("teacher-name", p.teacher);
		item.put("lecture-id", p.lectureId);
		item.put("lecture-name", p.title);
		item.put("play-title", p.title);
		item.put("mrl", mediaUrl(p.media));
		item.put("duration-time", String.valueOf(p.seconds));
		item.put("play-cur-time", String.valueOf(progress == null ? 0 : progress.currentTime));
		item.put("progress-time", String.valueOf(progress == null ? 0 : progress.progressTime));
		List<Object> subtitles = new ArrayList<Object>();
		if (!p.subtitles.isEmpty()) {
			Map<String, Object> s = new LinkedHashMap<String, Object>();
			s.put("subtitles-url", mediaUrl(p.subtitles));
			s.put("subtitles-title", "한국어");
			s.put("subtitles-charset", "UTF-8");
			subtitles.add(s);
		}
		item.put("subtitles-list", subtitles);
		item.put("bookmark-list", new ArrayList<Object>());
		item.put("index-list", new ArrayList<Object>());
		item.put("lms-url", folderUrl(r) + "lms_progress_save.php");
		item.put("lms-time", text(data.root.get("site"), "lmsTime"));
		item.put("drm-url", folderUrl(r) + "drm_check.php");
		item.put("drm-time", text(data.root.get("site"), "drmTime"));
		item.put("ext-info", p.extInfo);
		item.put("tcd", "");
		return item;
	}

	Map<String, Object> code(String code, String message) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("code", code);
		reply.put("message", message);
		return reply;
	}

	/** The player's info-url for streaming: the lecture's media and what the player needs to play and report it. */
	Reply playerInfo(Request r, boolean free) throws Exception {
		Map<String, String> cookies = playerCookies(r);
		Playable p;
		try {
			p = playable(r.param("data"), sessionUser(cookies), free);
		} catch (IllegalArgumentException e) {
			return json(code("0", e.getMessage()));
		}
		Map<String, Object> reply = code("1", "");
		reply.putAll(playFields(r, p));
		StringBuilder cookie = new StringBuilder();
		for (Map.Entry<String, String> c : cookies.entrySet()) {
			cookie.append(cookie.length() == 0 ? "" : ";").append(c.getKey()).append('=').append(c.getValue());
		}
		reply.put("cookie", cookie.toString());
		String self = r.scheme + "://" + r.host + r.path + "?site-id=" + text(data.root.get("site"), "siteId") + "&data=";
		reply.put("request-prev-url", p.prevData.isEmpty() ? "" : self + URLEncoder.encode(p.prevData, "UTF-8"));
		reply.put("request-next-url", p.nextData.isEmpty() ? "" : self + URLEncoder.encode(p.nextData, "UTF-8"));
		return json(reply);
	}

	/** The player's info-url for downloads: one entry per item of data (items joined by ":::::"). */
	Reply downloadInfo(Request r, boolean free) throws Exception {
		JsonNode user = sessionUser(playerCookies(r));
		List<Object> contents = new ArrayList<Object>();
		String refused = "";
		for (String item : r.param("data").split(":::::")) {
			Playable p;
			try {
				p = playable(item, user, free, true);
			} catch (IllegalArgumentException e) {
				refused = e.getMessage();
				continue;
			}
			Map<String, Object> entry = playFields(r, p);
			entry.put("file-name", p.siteCourseId + "_" + p.lectureId + ".mp4");
			entry.put("download-url", mediaUrl(p.media));
			entry.put("file-size", String.valueOf(new File(new File(StandInServer.DIR, "media"), p.media).length()));
			certFields(entry, p);
			contents.add(entry);
			synchronized (data) {
				data.downloads.add(text(user, "userid") + "/" + p.extInfo);
			}
		}
		if (contents.isEmpty()) {
			return json(code("0", refused.isEmpty() ? "다운로드할 강의가 없습니다." : refused));
		}
		Map<String, Object> reply = code("1", "");
		reply.put("site-id", text(data.root.get("site"), "siteId"));
		reply.put("site-name", text(data.root.get("site"), "siteName"));
		reply.put("user-id", text(user, "userid"));
		reply.put("contents", contents);
		return json(reply);
	}

	static void certFields(Map<String, Object> entry, Playable p) {
		entry.put("is-cert", p.cert ? "1" : "0");
		entry.put("cert-start-time", String.valueOf(p.begin.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()));
		// The period ends with its last day.
		entry.put("cert-end-time", String.valueOf(p.end.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() - 1));
	}

	/** ext-info comes URL-encoded in EUC-KR inside the form; its ids are ASCII either way. */
	static String extInfo(Request r) throws Exception {
		String ext = r.param("ext-info");
		return ext.contains("%") ? URLDecoder.decode(ext, "EUC-KR") : ext;
	}

	/**
	 * The play data item of an ext-info "course-id;lecture-id" ("orderid" + "a" + "courseid" for a bought
	 * lecture, "freeb" + lecCode for a free one), or "" when it names none.
	 */
	String playData(String extInfo, JsonNode user) {
		String[] f = extInfo.split(";", -1);
		if (f.length < 2) {
			return "";
		}
		if (f[0].startsWith("freeb")) {
			String lecCode = f[0].substring("freeb".length());
			for (JsonNode course : data.list("freeCourses")) {
				if (freeDetail(text(course, "courseCode"), lecCode, f[1]) != null) {
					return text(course, "courseCode") + ";" + lecCode + ";" + f[1] + ";";
				}
			}
			return "";
		}
		int a = f[0].indexOf('a');
		JsonNode lecture = data.find("lectures", "uid", f[1]);
		if (lecture != null && a < 0 && text(lecture, "course").equals(f[0]) && data.find("timeCourses", "uid", f[0]) != null) {
			return playerData(lecture, text(user, "userid"), "");
		}
		if (a < 0 || lecture == null || !text(lecture, "course").equals(f[0].substring(a + 1))) {
			return "";
		}
		return playerData(lecture, text(user, "userid"), f[0].substring(0, a));
	}

	/** The user named by user-id, who must also be the session's user when the call carries session cookies. */
	JsonNode playerUser(Request r) {
		Map<String, String> cookies = playerCookies(r);
		JsonNode user = data.user(r.param("user-id"));
		if (user != null && cookies.containsKey("PASSONE_UID") && sessionUser(cookies) != user) {
			return null;
		}
		return user;
	}

	/** request_cert_url.php: the current certificate period of a downloaded lecture, which ends with its course. */
	Reply certificate(Request r) throws Exception {
		String ext = extInfo(r);
		JsonNode user = playerUser(r);
		Playable p;
		try {
			if (user != null && playData(ext, user).isEmpty()) {
				throw new IllegalArgumentException("강의를 찾을 수 없습니다.");
			}
			p = playable(playData(ext, user), user, ext.startsWith("freeb"), true);
		} catch (IllegalArgumentException e) {
			return json(code("0", e.getMessage()));
		}
		Map<String, Object> content = new LinkedHashMap<String, Object>();
		content.put("file-name", p.siteCourseId + "_" + p.lectureId + ".mp4");
		certFields(content, p);
		content.put("course-id", p.siteCourseId);
		content.put("course-name", p.courseName);
		content.put("lecture-id", p.lectureId);
		content.put("lecture-name", p.title);
		List<Object> contents = new ArrayList<Object>();
		contents.add(content);
		Map<String, Object> reply = code("1", "");
		reply.put("site-id", text(data.root.get("site"), "siteId"));
		reply.put("user-id", text(p.user, "userid"));
		reply.put("site-name", text(data.root.get("site"), "siteName"));
		reply.put("contents", contents);
		return json(reply);
	}

	/** delete-url: a downloaded file was deleted from the device. */
	Reply deleteDownload(Request r) throws Exception {
		JsonNode user = playerUser(r);
		boolean removed;
		synchronized (data) {
			removed = user != null && data.downloads.remove(text(user, "userid") + "/" + extInfo(r));
		}
		return json(removed ? code("1", "") : code("0", "삭제할 다운로드 기록이 없습니다."));
	}

	/** The player's DRM heartbeat: playing may go on while the course's period lasts. */
	Reply drmCheck(Request r) throws Exception {
		String ext = extInfo(r);
		JsonNode user = playerUser(r);
		try {
			if (user != null && playData(ext, user).isEmpty()) {
				throw new IllegalArgumentException("강의를 찾을 수 없습니다.");
			}
			playable(playData(ext, user), user, ext.startsWith("freeb"));
		} catch (IllegalArgumentException e) {
			return json(code("0", e.getMessage()));
		}
		return json(code("1", ""));
	}

	/** A lecture by the id the player reports: a bought or time lecture's uid, or a free lecture's lecDtlCode. */
	JsonNode lectureById(String id) {
		JsonNode lecture = data.find("lectures", "uid", id);
		if (lecture != null) {
			return lecture;
		}
		for (JsonNode course : data.list("freeCourses")) {
			for (JsonNode free : course.get("lectures")) {
				for (JsonNode detail : free.get("details")) {
					if (text(detail, "lecDtlCode").equals(id)) {
						return detail;
					}
				}
			}
		}
		return null;
	}

	void saveProgress(JsonNode user, JsonNode lecture, String lectureId, int currentTime, int progressTime) {
		synchronized (data) {
			StandInData.Progress p = data.progress(text(user, "userid"), lectureId);
			p.currentTime = currentTime;
			p.progressTime = Math.max(p.progressTime, progressTime);
			p.updatedDate = LocalDate.now().toString();
			p.sequence = ++data.sequence;
		}
	}

	/** A time lecture played today takes from the coupon the furthest point the user reached in it today. */
	void useCoupon(JsonNode coupon, String lectureId, int seconds) {
		synchronized (data) {
			for (com.fasterxml.jackson.databind.node.ObjectNode usage : data.couponUsage) {
				if (text(usage, "coupon").equals(text(coupon, "uid")) && text(usage, "lecture").equals(lectureId)
						&& text(usage, "date").equals(LocalDate.now().toString())) {
					usage.put("usedTime", Math.max(number(usage, "usedTime"), seconds));
					return;
				}
			}
			com.fasterxml.jackson.databind.node.ObjectNode usage = StandInData.JSON.createObjectNode();
			usage.put("uid", "P" + (++data.sequence));
			usage.put("coupon", text(coupon, "uid"));
			usage.put("lecture", lectureId);
			usage.put("usedTime", seconds);
			usage.put("daysAgo", 0);
			usage.put("date", LocalDate.now().toString());
			data.couponUsage.add(usage);
		}
	}

	static int integer(String s) {
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/** The LMS url that the player gets: stores the user's position and the furthest point studied. */
	Reply lmsProgress(Request r) throws Exception {
		JsonNode user = playerUser(r);
		// The player names the lecture only in ext-info ("course-id;lecture-id"); resent reports carry lecture-id.
		String[] ext = extInfo(r).split(";", -1);
		String lectureId = r.has("lecture-id") || ext.length < 2 ? r.param("lecture-id") : ext[1];
		JsonNode lecture = lectureById(lectureId);
		int current = integer(r.param("play-cur-time"));
		int progress = integer(r.param("progress-time"));
		if (user == null || lecture == null || current < 0 || progress < 0) {
			return json(code("0", "학습 기록을 저장하지 못했습니다."));
		}
		saveProgress(user, lecture, lectureId, current, progress);
		JsonNode timeCourse = data.find("timeCourses", "uid", text(lecture, "course"));
		JsonNode coupon = timeCourse == null ? null : activeCoupon(user, text(timeCourse, "couponType"));
		if (coupon != null) {
			useCoupon(coupon, lectureId, progress);
		}
		return json(code("1", ""));
	}

	/** zoneplay_play_status_save.php: elapsed carries the lecture id, currentTime the position, etc the time left. */
	Reply playStatus(Request r) throws Exception {
		JsonNode user = sessionUser(r.cookies);
		JsonNode lecture = data.find("lectures", "uid", r.param("elapsed"));
		int current = integer(r.param("currentTime"));
		int remained = integer(r.param("etc"));
		if (user == null || lecture == null || current < 0) {
			return json(result("FAIL", "재생 정보를 저장하지 못했습니다."));
		}
		saveProgress(user, lecture, text(lecture, "uid"), current, remained < 0 ? current : Math.max(0, seconds(lecture) - remained));
		return json(result("OK", ""));
	}

	/** zoneplay_play_stream.php / zoneplay_play_download.php from the app: may the user play the lecture, and where is it. */
	Reply playResult(Request r) throws Exception {
		JsonNode user = r.has("userid") ? data.user(r.param("userid")) : sessionUser(r.cookies);
		JsonNode order = r.has("orderid") ? order(user, r.param("orderid")) : orderOfCourse(user, r.param("courseid"));
		JsonNode lecture = data.find("lectures", "uid", r.param("lecture"));
		JsonNode timeCourse = r.param("orderid").isEmpty() ? data.find("timeCourses", "uid", r.param("courseid")) : null;
		Map<String, Object> reply;
		if (timeCourse != null && lecture != null && text(lecture, "course").equals(r.param("courseid"))) {
			reply = activeCoupon(user, text(timeCourse, "couponType")) != null ? result("OK", "")
					: result("FAIL", "사용할 수 있는 시간제 쿠폰이 없습니다.");
		} else if (order == null || lecture == null || !orderCourses(order).contains(r.param("courseid"))
				|| !text(lecture, "course").equals(r.param("courseid"))) {
			reply = result("FAIL", "수강 중인 강의가 아닙니다.");
		} else if (expired(order)) {
			reply = result("FAIL", "수강 기간(" + end(order) + ")이 지난 강의입니다.");
		} else {
			reply = result("OK", "");
		}
		boolean ok = reply.get("result").equals("OK");
		reply.put("url", ok ? mediaUrl(text(lecture, "media")) : "");
		reply.put("etc", ok ? text(lecture, "etc") : "");
		return json(reply);
	}

	/** play_continue.php: the lecture the user played last in a course of theirs, or null. */
	Reply playContinue(Request r) throws Exception {
		JsonNode user = user(r);
		JsonNode last = null;
		long lastSequence = 0;
		for (JsonNode order : orders(user)) {
			for (String course : orderCourses(order)) {
				for (JsonNode lecture : lecturesOf(course)) {
					StandInData.Progress p = data.findProgress(text(user, "userid"), text(lecture, "uid"));
					if (p != null && p.sequence > lastSequence) {
						last = lecture;
						lastSequence = p.sequence;
					}
				}
			}
		}
		if (last == null) {
			return json(null);
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("courseid", text(last, "course"));
		reply.put("lectureid", text(last, "uid"));
		reply.put("lecdanidx", number(last, "leccode"));
		return json(reply);
	}

	/** lecture.php: one lecture of the session user's course, with the order it was bought in. */
	Reply continueLecture(Request r) throws Exception {
		JsonNode user = sessionUser(r.cookies);
		JsonNode order = orderOfCourse(user, r.param("course"));
		JsonNode lecture = data.find("lectures", "uid", r.param("uid"));
		List<Object> list = new ArrayList<Object>();
		if (order != null && lecture != null && text(lecture, "course").equals(r.param("course"))) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("uid", text(lecture, "uid"));
			item.put("courseid", text(lecture, "course"));
			item.put("etc", text(lecture, "etc"));
			item.put("orderid", text(order, "orderid"));
			list.add(item);
		}
		return json(list);
	}

	// ----------------------------------------------------------------- dictionary and questions

	Reply dictionary(Request r) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (JsonNode word : data.list("dictionary")) {
			if (!text(word, "subject").equals(r.param("subject"))) {
				continue;
			}
			StringBuilder questions = new StringBuilder();
			for (JsonNode q : word.get("questions")) {
				questions.append(questions.length() == 0 ? "" : ",").append(q.asText());
			}
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("uid", text(word, "uid"));
			item.put("word", text(word, "word"));
			item.put("desc", text(word, "desc"));
			item.put("frequency", number(word, "frequency"));
			item.put("subject1", text(word, "subject"));
			item.put("prevQuestion", questions.toString());
			list.add(item);
		}
		return json(list);
	}

	Reply question(Request r) throws Exception {
		JsonNode q = data.find("questions", "uid", r.param("uid"));
		if (q == null) {
			return json(null);
		}
		String page = folderUrl(r) + "question_view.php?uid=" + URLEncoder.encode(text(q, "uid"), "UTF-8");
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("questionURL", page + "&part=question");
		reply.put("answerURL", page + "&part=answer");
		return json(reply);
	}

	Reply questionPage(Request r) {
		JsonNode q = data.find("questions", "uid", r.param("uid"));
		if (q == null) {
			return notFound(r);
		}
		boolean answer = r.param("part").equals("answer");
		return html(number(q, "year") + "년 기출문제" + (answer ? " 해설" : ""), "<p>" + escape(text(q, answer ? "answer" : "question")) + "</p>");
	}

	/** deviceInfoAct.php: a question written in the app (uid, title, contents, category, device details). */
	Reply writeQuestion(Request r) throws Exception {
		if (r.param("uid").isEmpty()) {
			return json(result("FAIL", "아이디를 입력해 주세요."));
		}
		if (r.param("title").isEmpty() || r.param("contents").isEmpty()) {
			return json(result("FAIL", "제목과 내용을 입력해 주세요."));
		}
		Map<String, String> question = new LinkedHashMap<String, String>(r.params);
		question.put("date", LocalDate.now().toString());
		synchronized (data) {
			data.questions.add(question);
		}
		return json(result("OK", "문의가 등록되었습니다."));
	}

	// ----------------------------------------------------------------- web pages

	Reply noticePage() {
		List<JsonNode> notices = data.list("notices");
		notices.sort((a, b) -> number(a, "daysAgo") - number(b, "daysAgo"));
		StringBuilder body = new StringBuilder("<ul>\n");
		for (JsonNode notice : notices) {
			body.append("<li><b>").append(escape(text(notice, "title"))).append("</b> ").append(data.daysAgo(notice, "daysAgo"))
					.append("<p>").append(escape(text(notice, "text"))).append("</p></li>\n");
		}
		return html("공지사항", body.append("</ul>").toString());
	}

	Reply faqPage() {
		StringBuilder body = new StringBuilder("<dl>\n");
		for (JsonNode faq : data.list("faq")) {
			body.append("<dt>").append(escape(text(faq, "question"))).append("</dt><dd>").append(escape(text(faq, "answer"))).append("</dd>\n");
		}
		return html("FAQ", body.append("</dl>").toString());
	}

	Reply qnaPage(Request r) {
		JsonNode user = sessionUser(r.cookies);
		if (user == null) {
			return html("문의하기", "<p>로그인이 필요합니다.</p>");
		}
		StringBuilder body = new StringBuilder("<ul>\n");
		int count = 0;
		synchronized (data) {
			for (Map<String, String> q : data.questions) {
				if (text(user, "userid").equals(q.get("uid"))) {
					body.append("<li><b>").append(escape(q.get("title"))).append("</b> ").append(q.get("date"))
							.append("<p>").append(escape(q.get("contents"))).append("</p></li>\n");
					count++;
				}
			}
		}
		body.append("</ul>");
		return html("문의하기", (count == 0 ? "<p>등록한 문의가 없습니다.</p>" : body.toString())
				+ "<p><a href=\"/counsel/complainList.html\">1:1 문의 목록</a></p>");
	}

	Reply homePage(Request r) {
		JsonNode user = sessionUser(r.cookies);
		return html(text(data.root.get("site"), "siteName"), (user == null ? "" : "<p>" + escape(text(user, "name")) + "님 환영합니다.</p>\n")
				+ "<ul><li><a href=\"/galrolia/V12/smart.html\">공지사항</a></li><li><a href=\"/smart/faq_list.html\">FAQ</a></li>"
				+ "<li><a href=\"/counsel/mobile_qna.html\">문의하기</a></li></ul>");
	}

	// ----------------------------------------------------------------- files

	static String mediaUrl(String file) {
		try {
			return "http://media.example/media/" + URLEncoder.encode(file, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A file of stubs/media, whole or the byte range asked for. */
	static Reply file(Request r, String name) throws Exception {
		File file = new File(new File(StandInServer.DIR, "media"), name);
		if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
			return notFound(r);
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".smi") ? "application/smil; charset=UTF-8"
				: name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
		if (r.range != null && r.range.startsWith("bytes=") && bytes.length > 0) {
			String[] range = r.range.substring(6).split(",")[0].split("-", -1);
			long from = range[0].isEmpty() ? Math.max(0, bytes.length - Long.parseLong(range[1])) : Long.parseLong(range[0]);
			long to = range[0].isEmpty() || range[1].isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Long.parseLong(range[1]));
			if (from >= bytes.length || from > to) {
				return new Reply(416, type, new byte[0]).header("Content-Range", "bytes */" + bytes.length);
			}
			byte[] part = java.util.Arrays.copyOfRange(bytes, (int) from, (int) to + 1);
			return new Reply(206, type, part).header("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length)
					.header("Accept-Ranges", "bytes");
		}
		return new Reply(200, type, bytes).header("Accept-Ranges", "bytes");
	}

	// ----------------------------------------------------------------- replies

	/** Seconds as h:mm:ss, or mm:ss under an hour. */
	static String clock(int seconds) {
		return seconds >= 3600 ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
				: String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	static Map<String, Object> result(String result, String message) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("result", result);
		reply.put("message", message);
		return reply;
	}

	static Reply json(Object value) throws Exception {
		return new Reply(200, "application/json; charset=UTF-8", StandInData.JSON.writeValueAsBytes(value));
	}

	static Reply html(String title, String body) {
		String page = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title></head>\n<body>\n<h1>"
				+ escape(title) + "</h1>\n" + body + "\n</body></html>\n";
		return new Reply(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static Reply notFound(Request r) {
		return new Reply(404, "text/plain; charset=UTF-8", ("not found: " + r.host + r.path).getBytes(StandardCharsets.UTF_8));
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
