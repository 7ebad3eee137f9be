// Stand-in for the identity provider's device-recognition endpoint (the POSTURL of a link), which can't be had here:
// it listens on 127.0.0.1 at a free port, keeps each JSON body it receives by its sessionId, and answers 200.
package idp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRecognitionServer {

	private final Map<String, JSONObject> bodies = new ConcurrentHashMap<>();
	private final HttpServer server;

	public DeviceRecognitionServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				bodies.put(body.optString("sessionId"), body);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	public String postUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/device";
	}

	public JSONObject body(String sessionId) {
		return bodies.get(sessionId);
	}

	public void stop() {
		server.stop(0);
	}
}
