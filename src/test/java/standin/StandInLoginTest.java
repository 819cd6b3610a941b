package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StandInLoginTest {

	private List<String> cookies;

	private String login(String userid, String password) throws Exception {
		StandInServer.start();
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.service.example/app/V16/loginEncrypt.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("userid=" + userid + "&password=" + password + "&platform=ANDROID").getBytes(StandardCharsets.UTF_8));
		}
		cookies = new ArrayList<String>();
		for (java.util.Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				cookies.addAll(header.getValue());
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(body);
		}
		return body.toString("UTF-8");
	}

	@Test
	public void loginChecksThePasswordAndSetsTheSessionCookies() throws Exception {
		assertTrue(login("test01", "wrong").contains("\"result\":\"FAIL\""));
		assertEquals(0, cookies.size());

		assertTrue(login("test01", "pass1234").contains("\"result\":\"OK\""));
		assertTrue(cookies.toString(), cookies.contains("PASSONE_IDX=1001; Path=/"));
		assertTrue(cookies.toString(), cookies.contains("PASSONE_UID=test01; Path=/"));
	}
}
