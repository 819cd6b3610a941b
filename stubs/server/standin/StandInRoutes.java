/*
 * Stand-in server's paths: the app's API (adapter/Api.java), the question form, the player's info, LMS,
 * DRM and certificate calls, media and subtitle files, and the web pages. Paths are told apart by their
 * file name, whatever host and folder the caller uses.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

import static standin.StandInData.number;
import static standin.StandInData.text;

public class StandInRoutes {

	final StandInData data;
	final StandInClassRoutes classes;

	StandInRoutes(StandInData data) {
		this.data = data;
		this.classes = new StandInClassRoutes(this);
	}

	Reply route(Request r) throws Exception {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		switch (name) {
		case "version.php":
			return version(r);
		case "loginEncrypt.php":
			return login(r);
		default:
			Reply reply = classes.route(r, name);
			return reply != null ? reply : notFound(r);
		}
	}

	// ----------------------------------------------------------------- users and sessions

	/** The user of the session cookies that the login set (PASSONE_UID with its PASSONE_IDX), or null. */
	JsonNode sessionUser(Request r) {
		JsonNode user = data.user(r.cookies.get("PASSONE_UID"));
		if (user != null && text(user, "mno").equals(r.cookies.get("PASSONE_IDX"))) {
			return user;
		}
		return null;
	}

	/** The user named by the userid parameter, or the session's user when the call sends none. */
	JsonNode user(Request r) {
		if (r.has("userid")) {
			return data.user(r.param("userid"));
		}
		return sessionUser(r);
	}

	Reply login(Request r) throws Exception {
		JsonNode user = data.user(r.param("userid"));
		if (user == null || !text(user, "password").equals(r.params.get("password"))) {
			return json(result("FAIL", "아이디 또는 비밀번호가 일치하지 않습니다."));
		}
		return json(result("OK", ""))
				.cookie("PASSONE_IDX=" + URLEncoder.encode(text(user, "mno"), "UTF-8") + "; Path=/")
				.cookie("PASSONE_UID=" + URLEncoder.encode(text(user, "userid"), "UTF-8") + "; Path=/");
	}

	// ----------------------------------------------------------------- app version

	Reply version(Request r) throws Exception {
		JsonNode v = null;
		for (JsonNode item : data.list("versions")) {
			if (text(item, "platform").equals(r.param("platform")) && text(item, "api").equals(r.param("api"))
					&& text(item, "store").equals(r.param("store"))) {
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

	// ----------------------------------------------------------------- replies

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
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
