/*
 * Stand-in server's paths for the user's classes and the free lectures: packages, courses, course info,
 * lectures, lecture files, continue watching, the free lists, the download descriptions the download box
 * reads, and the files they name (stubs/media). Lists are the user's own orders; progress comes from
 * StandInData.progress, an order's period from its start and days.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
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
import static standin.StandInRoutes.json;

public class StandInClassRoutes {

	final StandInData data;
	final StandInRoutes routes;

	StandInClassRoutes(StandInRoutes routes) {
		this.routes = routes;
		this.data = routes.data;
	}

	/** The reply for the paths of this class, or null for any other path. */
	Reply route(Request r, String name) throws Exception {
		switch (name) {
		case "packages.php":
			return packages(r);
		case "courses.php":
			return r.has("package") ? packageCourses(r) : r.has("userid") ? courses(r) : null;
		case "course.php":
			return course(r);
		case "lectures.php":
			return r.has("orderid") ? lectures(r) : null;
		case "lecture_data.php":
			return lectureData(r);
		case "play_continue.php":
			return playContinue(r);
		case "lecture.php":
			return continueLecture(r);
		case "free_list.php":
			return freeList();
		case "free_detail.php":
			return freeDetail(r);
		case "zoneplay_play_downloadmulti.php":
			return downloadMulti(r);
		case "zoneplay_free_downloadmulti.php":
			return freeDownloadMulti(r);
		default:
			File file = new File(StandInServer.DIR, "media/" + name);
			return file.isFile() ? new Reply(200, "application/octet-stream", Files.readAllBytes(file.toPath())) : null;
		}
	}

	// ----------------------------------------------------------------- orders, courses, progress

	/** The user's orders, each of one package or one course. */
	List<JsonNode> orders(String userid) {
		List<JsonNode> orders = new ArrayList<JsonNode>();
		for (JsonNode order : data.list("orders")) {
			if (text(order, "userid").equals(userid)) {
				orders.add(order);
			}
		}
		return orders;
	}

	/** The user's order that holds the course, by its order id. */
	JsonNode order(String userid, String orderid, String course) {
		for (JsonNode order : orders(userid)) {
			if (text(order, "orderid").equals(orderid) && courseIds(order).contains(course)) {
				return order;
			}
		}
		return null;
	}

	List<String> courseIds(JsonNode order) {
		List<String> ids = new ArrayList<String>();
		if (order.has("course")) {
			ids.add(text(order, "course"));
		} else {
			for (JsonNode id : data.find("packages", "uid", text(order, "package")).get("courses")) {
				ids.add(id.asText());
			}
		}
		return ids;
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

	int lectureProgress(String userid, JsonNode lecture) {
		StandInData.Progress p = data.findProgress(userid, text(lecture, "uid"));
		return p == null ? 0 : Math.min(100, p.progressTime * 100 / Math.max(1, number(lecture, "seconds")));
	}

	int courseProgress(String userid, String course) {
		List<JsonNode> lectures = lecturesOf(course);
		int sum = 0;
		for (JsonNode lecture : lectures) {
			sum += lectureProgress(userid, lecture);
		}
		return lectures.isEmpty() ? 0 : sum / lectures.size();
	}

	Map<String, Object> courseInfo(String userid, JsonNode order, String courseId) {
		JsonNode course = data.find("courses", "uid", courseId);
		List<JsonNode> lectures = lecturesOf(courseId);
		int totalTime = 0;
		String last = "";
		for (JsonNode lecture : lectures) {
			totalTime += number(lecture, "seconds");
			if (text(lecture, "uid").equals(data.lastPlayed.get(userid))) {
				last = text(lecture, "uid");
			}
		}
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("uid", courseId);
		info.put("title", text(course, "title"));
		info.put("category", text(course, "category"));
		info.put("couponType", text(course, "couponType"));
		info.put("beginDate", data.daysAgo(order, "startDaysAgo").toString());
		info.put("days", number(order, "days"));
		info.put("lectureCount", lectures.size());
		info.put("subject", text(course, "subject"));
		info.put("teacher", text(course, "teacher"));
		info.put("progress", courseProgress(userid, courseId));
		info.put("orderid", text(order, "orderid"));
		info.put("status", text(course, "status"));
		info.put("totalTime", totalTime / 60);
		info.put("lastLectureId", last);
		info.put("soloStudy", text(course, "soloStudy"));
		info.put("usertime", "");
		info.put("usertime_used", "");
		info.put("usertime_rest", "");
		info.put("usertime_text", "");
		return info;
	}

	Reply packages(Request r) throws Exception {
		String userid = r.param("userid");
		List<Object> list = new ArrayList<Object>();
		for (JsonNode order : orders(userid)) {
			if (order.has("package")) {
				JsonNode pkg = data.find("packages", "uid", text(order, "package"));
				List<String> courses = courseIds(order);
				int sum = 0;
				for (String course : courses) {
					sum += courseProgress(userid, course);
				}
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("uid", text(pkg, "uid"));
				item.put("title", text(pkg, "title"));
				item.put("category", text(pkg, "category"));
				item.put("couponType", text(pkg, "couponType"));
				item.put("beginDate", data.daysAgo(order, "startDaysAgo").toString());
				item.put("days", number(order, "days"));
				item.put("progress", sum / Math.max(1, courses.size()));
				item.put("orderid", text(order, "orderid"));
				item.put("soloStudy", text(pkg, "soloStudy"));
				list.add(item);
			}
		}
		return json(list);
	}

	Reply packageCourses(Request r) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (JsonNode order : orders(r.param("userid"))) {
			if (text(order, "package").equals(r.param("package")) && text(order, "orderid").equals(r.param("orderid"))) {
				for (String course : courseIds(order)) {
					list.add(courseInfo(r.param("userid"), order, course));
				}
			}
		}
		return json(list);
	}

	Reply courses(Request r) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (JsonNode order : orders(r.param("userid"))) {
			if (order.has("course")) {
				list.add(courseInfo(r.param("userid"), order, text(order, "course")));
			}
		}
		return json(list);
	}

	Reply course(Request r) throws Exception {
		List<Object> list = new ArrayList<Object>();
		JsonNode order = order(r.param("userid"), r.param("orderid"), r.param("course"));
		if (order != null) {
			list.add(courseInfo(r.param("userid"), order, r.param("course")));
		}
		return json(list);
	}

	Reply lectures(Request r) throws Exception {
		String userid = r.param("userid");
		List<Object> list = new ArrayList<Object>();
		if (order(userid, r.param("orderid"), r.param("course")) != null) {
			for (JsonNode lecture : lecturesOf(r.param("course"))) {
				StandInData.Progress p = data.findProgress(userid, text(lecture, "uid"));
				int seconds = number(lecture, "seconds");
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("refund", 0);
				item.put("refundColor", 0);
				item.put("uid", text(lecture, "uid"));
				item.put("lec_index", text(lecture, "lec_index"));
				item.put("title", text(lecture, "title"));
				item.put("duration", String.format("%02d:%02d", seconds / 60, seconds % 60));
				item.put("updatedDate", p == null ? "" : p.updatedDate);
				item.put("progress", lectureProgress(userid, lecture));
				item.put("orderid", r.param("orderid"));
				item.put("courseid", r.param("course"));
				item.put("leccode", number(lecture, "leccode"));
				item.put("etc", text(lecture, "etc"));
				item.put("currentTime", p == null ? 0 : p.currentTime);
				list.add(item);
			}
		}
		return json(list);
	}

	Reply lectureData(Request r) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (JsonNode file : data.list("lecture_files")) {
			if (text(file, "leccode").equals(r.param("lecture"))) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("uid", number(file, "uid"));
				item.put("url", "http://cdn.example/lecture_data/" + text(file, "filename"));
				item.put("filename", text(file, "filename"));
				item.put("filesize", (int) new File(StandInServer.DIR, "media/" + text(file, "filename")).length());
				list.add(item);
			}
		}
		return json(list);
	}

	/** The lecture the user played last; "null" when there is none. */
	Reply playContinue(Request r) throws Exception {
		JsonNode lecture = data.find("lectures", "uid", data.lastPlayed.get(r.param("userid")));
		if (lecture == null) {
			return json(null);
		}
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("courseid", text(lecture, "course"));
		item.put("lectureid", text(lecture, "uid"));
		item.put("lecdanidx", number(lecture, "leccode"));
		return json(item);
	}

	/** The session user's lecture with the order it was bought in. */
	Reply continueLecture(Request r) throws Exception {
		JsonNode user = routes.sessionUser(r);
		List<Object> list = new ArrayList<Object>();
		JsonNode lecture = data.find("lectures", "uid", r.param("uid"));
		if (user != null && lecture != null && text(lecture, "course").equals(r.param("course"))) {
			for (JsonNode order : orders(text(user, "userid"))) {
				if (courseIds(order).contains(r.param("course"))) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("uid", text(lecture, "uid"));
					item.put("courseid", text(lecture, "course"));
					item.put("etc", text(lecture, "etc"));
					item.put("orderid", text(order, "orderid"));
					list.add(item);
					break;
				}
			}
		}
		return json(list);
	}

	// ----------------------------------------------------------------- free lectures

	Reply freeList() throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (JsonNode course : data.list("free_courses")) {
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

	JsonNode freeLecture(String courseCode, String lecCode) {
		JsonNode course = data.find("free_courses", "courseCode", courseCode);
		if (course != null) {
			for (JsonNode lecture : course.get("lectures")) {
				if (text(lecture, "lecCode").equals(lecCode)) {
					return lecture;
				}
			}
		}
		return null;
	}

	Reply freeDetail(Request r) throws Exception {
		List<Object> list = new ArrayList<Object>();
		JsonNode lecture = freeLecture(r.param("courseCode"), r.param("lecCode"));
		if (lecture != null) {
			for (JsonNode part : lecture.get("parts")) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("lecInfo", text(part, "lecInfo"));
				item.put("url", "http://media.example/media/" + text(part, "media"));
				item.put("lecDtlCode", text(part, "lecDtlCode"));
				list.add(item);
			}
		}
		return json(list);
	}

	// ----------------------------------------------------------------- download descriptions

	static Map<String, Object> content(String courseId, String courseName, String teacher, String lectureId, String lectureName,
			String media, long certEndTime) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("course-id", courseId);
		item.put("course-name", courseName);
		item.put("teacher-name", teacher);
		item.put("lecture-id", lectureId);
		item.put("lecture-name", lectureName);
		item.put("file-name", lectureId + media.substring(media.lastIndexOf('.')));
		item.put("download-url", "http://media.example/media/" + media);
		item.put("is-cert", 0);
		item.put("cert-end-time", certEndTime);
		return item;
	}

	static Map<String, Object> contents(String code, String message, String userid, List<Object> contents) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("code", code);
		reply.put("message", message);
		reply.put("site-id", "72");
		reply.put("user-id", userid);
		reply.put("contents", contents);
		return reply;
	}

	/** data: "uid;courseId;etc;userid;orderId;" joined by ":::::"; only the session user's running orders. */
	Reply downloadMulti(Request r) throws Exception {
		JsonNode user = routes.sessionUser(r);
		if (user == null) {
			return json(contents("0", "로그인이 필요합니다.", "", new ArrayList<Object>()));
		}
		String userid = text(user, "userid");
		List<Object> list = new ArrayList<Object>();
		for (String one : r.param("data").split(":::::")) {
			String[] f = one.split(";");
			JsonNode lecture = data.find("lectures", "uid", f[0]);
			JsonNode order = f.length > 4 ? order(userid, f[4], f[1]) : null;
			if (lecture == null || order == null || !text(lecture, "course").equals(f[1]) || !f[3].equals(userid)) {
				continue;
			}
			LocalDate end = data.daysAgo(order, "startDaysAgo").plusDays(number(order, "days"));
			if (end.isBefore(LocalDate.now())) {
				return json(contents("0", "수강 기간이 끝난 강좌입니다.", userid, new ArrayList<Object>()));
			}
			JsonNode course = data.find("courses", "uid", f[1]);
			list.add(content(f[4] + "a" + f[1], text(course, "title"), text(course, "teacher"), f[0], text(lecture, "title"),
					text(lecture, "media"), end.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()));
		}
		return json(contents("1", "", userid, list));
	}

	/** data: "courseCode;leccode;lecDtlCode;" joined by ":::::". */
	Reply freeDownloadMulti(Request r) throws Exception {
		JsonNode user = routes.sessionUser(r);
		List<Object> list = new ArrayList<Object>();
		for (String one : r.param("data").split(":::::")) {
			String[] f = one.split(";");
			JsonNode lecture = f.length > 2 ? freeLecture(f[0], f[1]) : null;
			if (lecture == null) {
				continue;
			}
			for (JsonNode part : lecture.get("parts")) {
				if (text(part, "lecDtlCode").equals(f[2])) {
					list.add(content("freeb" + f[1], text(data.find("free_courses", "courseCode", f[0]), "courseName"), "", f[2],
							text(part, "lecInfo"), text(part, "media"), 0));
				}
			}
		}
		return json(contents("1", "", text(user, "userid"), list));
	}
}
