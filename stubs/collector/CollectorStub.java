package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the three collector servers, which can't be had here. It listens on port 9999 of
 * this machine (stubs/hosts points the collectors' names at it), takes a POST of a JSON array of
 * {"headers":..., "body":...} records, keeps and prints each record under the Host it was sent
 * to, and answers 200. A body that is no such array, or a Content-Type other than
 * application/json, gets 400.
 */
public class CollectorStub {
	private final HttpServer server;
	private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<String, List<JSONObject>>();
	
	public CollectorStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}
	
	/** The records received so far from the given Host header, such as "log.collector.example:9999". */
	public List<JSONObject> received(String host) {
		return received.computeIfAbsent(host, key -> new CopyOnWriteArrayList<JSONObject>());
	}
	
	public void stop() {
		server.stop(0);
	}
	
	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		int status = 400;
		if ("POST".equals(exchange.getRequestMethod()) && contentType != null && contentType.startsWith("application/json")) {
			try {
				JSONArray records = new JSONArray(body);
				for (int i = 0; i < records.length(); i++) {
					JSONObject record = records.getJSONObject(i);
					record.getJSONObject("headers");
					record.getJSONObject("body");
				}
				String host = exchange.getRequestHeaders().getFirst("Host");
				for (int i = 0; i < records.length(); i++) {
					received(host).add(records.getJSONObject(i));
					System.out.println(host + " " + records.getJSONObject(i));
				}
				status = 200;
			} catch (JSONException e) {
				// no array of records: stays 400
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
