/*
 * Stand-in server's download calls of the player library: the file lists of a download request (paid and
 * free lectures), the certificate check, the delete notice and the files themselves. A paid lecture's
 * certificate runs over its order's period, so the app refuses it once the order has ended.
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

import static standin.StandInData.text;

public class StandInDownloads {

	final StandInData data;
	/** Files the app reported as deleted: userid + "/" + ext-info. */
	public static final List<String> deleted = new ArrayList<String>();

	StandInDownloads(StandInData data) {
		this.data = data;
	}

	/** The download list: one content per "uid;courseId;etc;userid;orderId;" (paid) or "courseCode;leccode;lecDtlCode;" (free). */
	Reply downloadList(Request r, StandInRoutes routes, boolean free) throws Exception {
		JsonNode user = routes.sessionUser(r);
		List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
		for (String item : r.param("data").split(":::::")) {
			String[] f = item.split(";", -1);
			if (f.length < 3) {
				continue;
			}
			Map<String, Object> content = free ? freeContent(f[1], f[2]) : f.length > 4 ? paidContent(f[1], f[0], f[4]) : null;
			if (content == null) {
				continue;
			}
			Object owner = content.remove("user");
			if (owner != null) {
				// a paid lecture goes only to the user who ordered it
				if (user == null) {
					user = data.user(f[3]);
				}
				if (user == null || !text(user, "userid").equals(owner)) {
					continue;
				}
			}
			contents.add(content);
		}
		if (user == null) {
			return StandInRoutes.json(code("0", "로그인이 필요합니다."));
		}
		Map<String, Object> reply = code("1", "");
		reply.put("site-id", text(data.root.path("site"), "siteId"));
		reply.put("user-id", text(user, "userid"));
		reply.put("site-name", text(data.root.path("site"), "siteName"));
		reply.put("contents", contents);
		return StandInRoutes.json(reply);
	}

	/** A lecture of a course that the user's order holds (the order's package or its course). */
	Map<String, Object> paidContent(String courseId, String uid, String orderId) {
		JsonNode order = data.find("orders", "orderid", orderId);
		JsonNode course = data.find("courses", "uid", courseId);
		JsonNode lecture = data.find("lectures", "uid", uid);
		if (order == null || course == null || lecture == null || !text(lecture, "course").equals(courseId)) {
			return null;
		}
		boolean held = text(order, "course").equals(courseId);
		JsonNode pack = data.find("packages", "uid", text(order, "package"));
		if (pack != null) {
			for (JsonNode c : pack.path("courses")) {
				held |= c.asText().equals(courseId);
			}
		}
		if (!held) {
			return null;
		}
		LocalDate start = data.daysAgo(order, "startedDaysAgo");
		Map<String, Object> c = content(orderId + "a" + courseId, text(course, "title"), text(course, "teacher"), uid,
				text(lecture, "title"), text(lecture, "media"));
		c.put("user", text(order, "userid"));
		c.put("is-cert", "1");
		c.put("cert-start-time", Long.toString(epoch(start)));
		c.put("cert-end-time", Long.toString(epoch(start.plusDays(StandInData.number(order, "days")))));
		return c;
	}

	/** A free lecture: detail lecDtlCode of lecture leccode; free lectures carry no certificate. */
	Map<String, Object> freeContent(String leccode, String lecDtlCode) {
		for (JsonNode course : data.list("freeCourses")) {
			for (JsonNode lecture : course.path("lectures")) {
				if (!text(lecture, "lecCode").equals(leccode)) {
					continue;
				}
				for (JsonNode detail : lecture.path("details")) {
					if (text(detail, "lecDtlCode").equals(lecDtlCode)) {
						Map<String, Object> c = content("freeb" + leccode, text(lecture, "lecName"), text(course, "courseName"),
								lecDtlCode, text(detail, "lecInfo"), text(detail, "media"));
						c.put("is-cert", "0");
						return c;
					}
				}
			}
		}
		return null;
	}

	Map<String, Object> content(String courseKey, String courseName, String teacher, String lectureId, String lectureName,
			String media) {
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("course-id", courseKey);
		c.put("course-name", courseName);
		c.put("teacher-name", teacher);
		c.put("lecture-id", lectureId);
		c.put("lecture-name", lectureName);
		c.put("file-name", media);
		c.put("download-url", "http://media.example/download/" + media);
		c.put("ext-info", courseKey + ";" + lectureId);
		JsonNode site = data.root.path("site");
		c.put("lms-time", text(site, "lmsTime"));
		c.put("drm-time", text(site, "drmTime"));
		return c;
	}

	static long epoch(LocalDate date) {
		return date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
	}

	/** The current certificate of the file named by ext-info ("courseKey;lectureId"). */
	Reply requestCert(Request r) throws Exception {
		String[] ext = r.param("ext-info").split(";", -1);
		JsonNode user = data.user(r.param("user-id"));
		Map<String, Object> content = null;
		if (user != null && ext.length >= 2) {
			String key = ext[0];
			if (key.startsWith("freeb")) {
				content = freeContent(key.substring(5), ext[1]);
			} else if (key.contains("a")) {
				content = paidContent(key.substring(key.indexOf('a') + 1), ext[1], key.substring(0, key.indexOf('a')));
				if (content != null && !text(user, "userid").equals(content.remove("user"))) {
					content = null;
				}
			}
		}
		if (content == null) {
			return StandInRoutes.json(code("0", "인증 정보가 없습니다."));
		}
		Map<String, Object> reply = code("1", "");
		reply.put("site-id", text(data.root.path("site"), "siteId"));
		reply.put("user-id", text(user, "userid"));
		reply.put("site-name", text(data.root.path("site"), "siteName"));
		List<Object> contents = new ArrayList<Object>();
		contents.add(content);
		reply.put("contents", contents);
		return StandInRoutes.json(reply);
	}

	Reply deleteNotice(Request r) throws Exception {
		synchronized (deleted) {
			deleted.add(r.param("user-id") + "/" + r.param("ext-info"));
		}
		return StandInRoutes.json(code("1", ""));
	}

	Reply file(Request r) throws Exception {
		File file = new File(new File(StandInServer.DIR, "media"), new File(r.path).getName());
		if (!file.isFile()) {
			return StandInRoutes.notFound(r);
		}
		return new Reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	static Map<String, Object> code(String code, String message) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("code", code);
		reply.put("message", message);
		return reply;
	}
}
