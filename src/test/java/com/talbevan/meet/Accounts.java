package com.talbevan.meet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import server.ReplacementServer;

/** Another user of the replacement server, acting over plain HTTP, for the app's user to meet. */
final class Accounts {

	private final String base;
	private String cookie;
	final long id;

	private Accounts(ReplacementServer server, JSONObject login) throws Exception {
		base = "http://127.0.0.1:" + server.port();
		final JSONObject answer = post("/app/rest/users/login", login.toString(), "application/json");
		id = answer.getJSONObject("user").getLong("@userId");
	}

	/** Registers the account (when it does not exist yet) and logs in as it. */
	static Accounts register(ReplacementServer server, String login, String password, String name) throws Exception {
		final JSONObject user = new JSONObject().put("login", login).put("password", password);
		try {
			new Accounts(server, new JSONObject().put("reg", new JSONObject(user.toString())
					.put("name", name).put("gender", 1).put("birthday", "1990-05-01")));
		} catch (Exception existing) {
			// registered before: log in below
		}
		return new Accounts(server, new JSONObject().put("user", user));
	}

	/** Posts a form to an /app/rest path of the server and returns its JSON answer. */
	JSONObject call(String path, String... params) throws Exception {
		final StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return post("/app/rest/" + path, form.toString(), "application/x-www-form-urlencoded");
	}

	private JSONObject post(String path, String body, String type) throws Exception {
		final HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		final String set = c.getHeaderField("Set-Cookie");
		if (set != null) {
			cookie = set.split(";")[0];
		}
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(b);
		}
		final JSONObject answer = new JSONObject(b.toString("UTF-8"));
		if ("error".equals(answer.optString("@status"))) {
			throw new IllegalStateException(answer.optString("message"));
		}
		return answer;
	}
}
