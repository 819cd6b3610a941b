/*
 * Stand-in server's data: the content of stubs/standin-data.json, plus what the requests store while it
 * runs (lecture progress, time coupon usage, downloads handed out, device and push choices, written questions).
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInData {

	static final ObjectMapper JSON = new ObjectMapper();

	public final ObjectNode root;

	/** Progress of one user on one lecture. Times in seconds. */
	public static class Progress {
		public int progressTime;
		public int currentTime;
		public String updatedDate = "";
		/** Order of the saves, to tell which lecture was played last. */
		public long sequence;
	}

	/** (userid + "/" + lecture uid) -> progress. */
	public final Map<String, Progress> progress = new LinkedHashMap<String, Progress>();
	public long sequence;
	/** udid -> device token and push choice ("Y"/"N"). */
	public final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
	/** Questions written through deviceInfoAct.php, each one's form fields. */
	public final List<Map<String, String>> questions = new ArrayList<Map<String, String>>();
	/** Time coupon usage of the time lectures played, in the data file's form (uid, coupon, lecture, usedTime, date). */
	public final List<com.fasterxml.jackson.databind.node.ObjectNode> couponUsage = new ArrayList<com.fasterxml.jackson.databind.node.ObjectNode>();
	/** (userid + "/" + ext-info) of each lecture handed out for download and not deleted since. */
	public final java.util.Set<String> downloads = new java.util.LinkedHashSet<String>();

	StandInData(ObjectNode root) {
		this.root = root;
	}

	public static StandInData load(File file) throws IOException {
		return new StandInData((ObjectNode) JSON.readTree(file));
	}

	/** The items of a top-level list of the data file. */
	public List<JsonNode> list(String name) {
		List<JsonNode> items = new ArrayList<JsonNode>();
		JsonNode node = root.get(name);
		if (node instanceof ArrayNode) {
			for (JsonNode item : node) {
				items.add(item);
			}
		}
		return items;
	}

	/** The first item of a top-level list whose field equals value, or null. */
	public JsonNode find(String name, String field, String value) {
		for (JsonNode item : list(name)) {
			if (text(item, field).equals(value)) {
				return item;
			}
		}
		return null;
	}

	public JsonNode user(String userid) {
		return userid == null || userid.isEmpty() ? null : find("users", "userid", userid);
	}

	/** Dates in the data are counted in days before today, so that a course's period holds on any day. */
	public LocalDate daysAgo(JsonNode node, String field) {
		return LocalDate.now().minusDays(number(node, field));
	}

	public synchronized Progress progress(String userid, String lecture) {
		Progress p = progress.get(userid + "/" + lecture);
		if (p == null) {
			p = new Progress();
			progress.put(userid + "/" + lecture, p);
		}
		return p;
	}

	public synchronized Progress findProgress(String userid, String lecture) {
		return progress.get(userid + "/" + lecture);
	}

	static String text(JsonNode node, String field) {
		if (node == null) {
			return "";
		}
		JsonNode value = node.get(field);
		return value == null || value.isNull() ? "" : value.asText();
	}

	static int number(JsonNode node, String field) {
		if (node == null) {
			return 0;
		}
		JsonNode value = node.get(field);
		return value == null ? 0 : value.asInt();
	}
}
