/*
 * Stand-in for the maker's game platform server, which can't be had. It takes the form that
 * XinydUtils.makeRequest posts (mid plus the method's fields) on 127.0.0.1 and answers each
 * method from the requests it has seen and from a data file given at start; it serves the files
 * of a folder given at start under assets/img/mobile_img/ (the folder holds one sub-folder per
 * game id).
 *
 * The data file (JSON): {"users": ["<uid>", ...], "help_system_list": {<help list>},
 * "players": [{"tp_user_id": "...", "server_id": "...", ...the player's info}],
 * "down": [<method id>, ...]} (methods it keeps the forms of but answers with error 503).
 *
 * Run: java -cp <classes and android-all> com.bravalio.platform.server.PlatformServer PORT DATA FOLDER
 */
package com.bravalio.platform.server;

import com.bravalio.platform.android.XinydMid;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class PlatformServer {
	public static final int REGISTER_TOKEN = 65290;
	public static final int RECORD_RECEIPT = 65325;

	private final HttpServer server;
	private final JSONObject data;
	private final File folder;
	/** Every form received, per method id, in order. */
	private final Map<Integer, List<Map<String, String>>> received = new HashMap<Integer, List<Map<String, String>>>();
	private final Set<String> uids = new HashSet<String>();
	/** "tp_code:tp_user_id" to the uid it is tied to, and to its last token. */
	private final Map<String, String> tpUids = new HashMap<String, String>();
	private final Map<String, String> tpTokens = new HashMap<String, String>();
	private int nextUid = 10001;

	public PlatformServer(int port, File dataFile, File folder) throws IOException, JSONException {
		this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
		this.folder = folder;
		JSONArray users = data.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			uids.add(users.getString(i));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The platform address to give Constant.platformURL. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The forms received for that method id. */
	public synchronized List<Map<String, String>> received(int mid) {
		List<Map<String, String>> forms = received.get(mid);
		return forms == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<Map<String, String>>(forms);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/assets/img/mobile_img/")) {
				serveFile(exchange, path.substring("/assets/img/mobile_img/".length()));
				return;
			}
			Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
			JSONObject reply;
			synchronized (this) {
				reply = answer(form);
			}
			send(exchange, HttpURLConnection.HTTP_OK, reply.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private void serveFile(HttpExchange exchange, String name) throws IOException {
		File file = new File(folder, URLDecoder.decode(name, "UTF-8"));
		if (name.contains("..") || !file.isFile()) {
			send(exchange, HttpURLConnection.HTTP_NOT_FOUND, new byte[0]);
			return;
		}
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
			exchange.close();
			return;
		}
		send(exchange, HttpURLConnection.HTTP_OK, Files.readAllBytes(file.toPath()));
	}

	private JSONObject answer(Map<String, String> form) throws JSONException {
		int mid = Integer.parseInt(form.get("mid"));
		List<Map<String, String>> forms = received.get(mid);
		if (forms == null) {
			received.put(mid, forms = new ArrayList<Map<String, String>>());
		}
		forms.add(form);
		JSONArray down = data.optJSONArray("down");
		for (int i = 0; down != null && i < down.length(); i++) {
			if (down.getInt(i) == mid) {
				return error(503, "method down");
			}
		}
		if (mid == REGISTER_TOKEN) {
			return need(form, "reg_id", "os_type") ? ok() : missing();
		} else if (mid == RECORD_RECEIPT) {
			return need(form, "type", "notice_id", "game_id", "device_id") ? ok() : missing();
		} else if (mid == XinydMid.mid("get_list_of_help_system")) {
			JSONObject list = data.optJSONObject("help_system_list");
			return list == null ? error(2, "no help list") : ok().put("help_system_list", list.toString());
		} else if (mid == XinydMid.mid("tp_user_login")) {
			return tpUserLogin(form);
		} else if (mid == XinydMid.mid("get_user_tp_info")) {
			return getUserTpInfo(form);
		} else if (mid == XinydMid.mid("tp_user_bind")) {
			return tpUserBind(form);
		} else if (mid == XinydMid.mid("get_fb_token")) {
			return getFbToken(form);
		} else if (mid == XinydMid.mid("update_third_token")) {
			return updateThirdToken(form);
		} else if (mid == XinydMid.mid("get_player_info_by_tp_user_id")) {
			return getPlayerInfo(form);
		} else if (mid == XinydMid.mid("record_share_data")) {
			return need(form, "uid", "success", "type") ? ok() : missing();
		}
		return error(404, "unknown method " + mid);
	}

	private JSONObject tpUserLogin(Map<String, String> form) throws JSONException {
		if (!need(form, "tp_code", "tp_user_id", "access_token")) {
			return missing();
		}
		String key = form.get("tp_code") + ":" + form.get("tp_user_id");
		String uid = tpUids.get(key);
		boolean isReg = uid == null;
		if (isReg) {
			uid = String.valueOf(nextUid++);
			uids.add(uid);
			tpUids.put(key, uid);
		}
		tpTokens.put(key, form.get("access_token"));
		return ok().put("uid", uid).put("is_reg", isReg ? 1 : 0);
	}

	private JSONObject getUserTpInfo(Map<String, String> form) throws JSONException {
		String uid = form.get("uid");
		if (!uids.contains(uid)) {
			return error(3, "no such user");
		}
		String tpUserId = tpUserIdOf(uid, form.get("tp_code"));
		return tpUserId == null ? ok() : error(1, "already bound").put("tp_user_id", tpUserId);
	}

	private JSONObject tpUserBind(Map<String, String> form) throws JSONException {
		if (!need(form, "uid", "tp_code", "tp_user_id")) {
			return missing();
		}
		String uid = form.get("uid");
		if (!uids.contains(uid)) {
			return error(3, "no such user");
		}
		String key = form.get("tp_code") + ":" + form.get("tp_user_id");
		String boundUid = tpUids.get(key);
		if (boundUid != null && !boundUid.equals(uid)) {
			return error(4, "this account is already bound to another user")
					.put("player_info", new JSONObject().put("uid", boundUid).toString());
		}
		tpUids.put(key, uid);
		tpTokens.put(key, form.get("access_token"));
		return ok();
	}

	private JSONObject getFbToken(Map<String, String> form) throws JSONException {
		String tpUserId = tpUserIdOf(form.get("uid"), "fb");
		if (tpUserId == null) {
			return error(5, "no facebook account for this user");
		}
		return ok().put("tp_user_id", tpUserId).put("access_token", tpTokens.get("fb:" + tpUserId));
	}

	private JSONObject updateThirdToken(Map<String, String> form) throws JSONException {
		String key = form.get("tp_code") + ":" + form.get("tp_user_id");
		if (!tpUids.containsKey(key) || !need(form, "access_token")) {
			return error(6, "unknown account");
		}
		tpTokens.put(key, form.get("access_token"));
		return ok();
	}

	private JSONObject getPlayerInfo(Map<String, String> form) throws JSONException {
		JSONArray players = data.optJSONArray("players");
		JSONArray found = new JSONArray();
		for (int i = 0; players != null && i < players.length(); i++) {
			JSONObject player = players.getJSONObject(i);
			if (player.optString("tp_user_id").equals(form.get("tp_user_id"))
					&& (!need(form, "server_id") || player.optString("server_id").equals(form.get("server_id")))) {
				found.put(player);
			}
		}
		return found.length() == 0 ? error(7, "no player") : ok().put("player_info", found);
	}

	private String tpUserIdOf(String uid, String tpCode) {
		for (Map.Entry<String, String> e : tpUids.entrySet()) {
			if (e.getValue().equals(uid) && e.getKey().startsWith(tpCode + ":")) {
				return e.getKey().substring(tpCode.length() + 1);
			}
		}
		return null;
	}

	private static boolean need(Map<String, String> form, String... fields) {
		for (String field : fields) {
			String value = form.get(field);
			if (value == null || value.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("error_code", 0);
	}

	private static JSONObject missing() throws JSONException {
		return error(1, "missing parameter");
	}

	private static JSONObject error(int code, String msg) throws JSONException {
		return new JSONObject().put("error_code", code).put("error_msg", msg);
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		PlatformServer server = new PlatformServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("platform stand-in at " + server.url());
	}
}
