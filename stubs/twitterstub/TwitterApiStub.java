/* Stand-in for Twitter's REST API on localhost, for the tests: keeps and prints each post. */
package twitterstub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class TwitterApiStub {

	public static class Post {
		public String endpoint, text, mediaName;
		public byte[] media;
	}

	public final List<Post> posts = new CopyOnWriteArrayList<>();
	private final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);

	public TwitterApiStub() throws IOException {
		server.createContext("/1.1/statuses/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/1.1/";
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Answers every request under /1.1/statuses/ with 200 and records a post, without checking the
	 * method or the OAuth Authorization header, unlike Twitter's API, which rejects unsigned
	 * requests.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		Post post = new Post();
		post.endpoint = exchange.getRequestURI().getPath().substring(5);
		String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type.startsWith("multipart/form-data")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9);
			for (String part : body.split(Pattern.quote("--" + boundary))) {
				int headEnd = part.indexOf("\r\n\r\n");
				if (headEnd < 0 || part.startsWith("--")) {
					continue;
				}
				String head = part.substring(0, headEnd);
				byte[] value = part.substring(headEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
				if (head.contains("name=\"status\"")) {
					post.text = new String(value, UTF_8);
				} else if (head.contains("name=\"media[]\"")) {
					int nameStart = head.indexOf("filename=\"") + 10;
					post.mediaName = head.substring(nameStart, head.indexOf('"', nameStart));
					post.media = value;
				}
			}
		} else {
			for (String field : body.split("&")) {
				if (field.startsWith("status=")) {
					post.text = URLDecoder.decode(field.substring(7), "UTF-8");
				}
			}
		}
		posts.add(post);
		System.out.println("Twitter API stand-in: " + post.endpoint + " #" + posts.size() + " " + post.text
				+ (post.media == null ? "" : " + " + post.mediaName + " (" + post.media.length + " bytes)"));
		byte[] json = ("{\"id\":" + posts.size() + ",\"text\":\""
				+ post.text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(UTF_8);
		exchange.sendResponseHeaders(200, json.length);
		exchange.getResponseBody().write(json);
		exchange.close();
	}
}
