// Stand-in for the app's content server, which can't be had here: answers the sound-detail and
// listened-record addresses of UrlConstants on 127.0.0.1, with the sounds of stubs/sounds.json.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.ximalaya.subting.android.constants.UrlConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class ContentServer {

	/** The listened records received, each the query's parameters. */
	public final List<Map<String, String>> records = new CopyOnWriteArrayList<>();
	private final Map<Long, JSONObject> sounds = new HashMap<>();
	private final HttpServer server;

	public ContentServer(int port) throws IOException {
		for (Object sound : JSON.parseArray(Files.readString(Paths.get("stubs/sounds.json")))) {
			sounds.put(((JSONObject) sound).getLong("trackId"), (JSONObject) sound);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		answer(UrlConstants.url_sound_detail, this::detail);
		answer(UrlConstants.url_listened_record, this::record);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private JSONObject detail(Map<String, String> query) {
		JSONObject sound = sounds.get(trackId(query.get("trackId")));
		if (sound == null) {
			return error("no such sound");
		}
		JSONObject reply = new JSONObject(sound);
		reply.put("ret", "0");
		return reply;
	}

	private JSONObject record(Map<String, String> query) {
		if (trackId(query.get("lastTrackId")) == null || trackId(query.get("currentTrackId")) == null) {
			return error("bad track id");
		}
		records.add(query);
		System.out.println("listened record: " + query);
		JSONObject reply = new JSONObject();
		reply.put("ret", "0");
		reply.put("rk", UUID.randomUUID().toString());
		return reply;
	}

	private static Long trackId(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static JSONObject error(String msg) {
		JSONObject reply = new JSONObject();
		reply.put("ret", "-1");
		reply.put("msg", msg);
		return reply;
	}

	private void answer(String url, Function<Map<String, String>, JSONObject> handler) {
		server.createContext(URI.create(url).getPath(), exchange -> {
			byte[] body = handler.apply(query(exchange)).toJSONString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
