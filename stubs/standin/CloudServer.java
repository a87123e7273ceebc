// Stand-in for the cloud servers that DriveAccess_SkyDrive, DriveAccess_Google and DriveAccess_DropBox call:
// the OAuth token endpoints (oauth.live.com, oauth2.googleapis.com, api.dropboxapi.com) and the REST APIs
// (apis.live.net Live Connect v5.0, www.googleapis.com Drive v3, api/content.dropboxapi.com v2), only the
// calls those classes make. One HTTPS listener on 127.0.0.1:443 answers for all of them by Host header; the
// JVM sends those names here through -Djdk.net.hosts.file=stubs/hosts and trusts the key store named by
// javax.net.ssl.trustStore, which this server also serves its certificate from. Each service's files are a
// local folder (root/skydrive, root/google, root/dropbox). Tokens are issued for any code or refresh token,
// and the access token is checked on every call (a wrong one gets 401); expireTokens() ends them all.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {
	private final File root;
	private final HttpsServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "CloudServer");
		t.setDaemon(true);
		return t;
	});
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final AtomicInteger issued = new AtomicInteger();
	/** Access tokens issued for a refresh token (Auth calls). */
	public final AtomicInteger refreshes = new AtomicInteger();
	private final Gson gson = new Gson();

	private CloudServer(File root) throws Exception {
		this.root = root;
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(pool);
		server.createContext("/", this::handle);
	}

	/** Serves root/skydrive, root/google and root/dropbox (made if missing) until stop(). */
	public static CloudServer start(File root) throws Exception {
		for (String s : new String[]{"skydrive", "google", "dropbox"}) {
			new File(root, s).mkdirs();
		}
		CloudServer result = new CloudServer(root);
		result.server.start();
		return result;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Every access token issued so far stops working; a refresh token gets a new one. */
	public void expireTokens() {
		tokens.clear();
	}

	private static class Reply extends Exception {
		final int code;
		Reply(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			Object result;
			switch (host) {
				case "oauth.live.com":
				case "oauth2.googleapis.com":
				case "api.dropboxapi.com":
					if (path.equals("/token") || path.equals("/oauth2/token")) {
						result = token(host.equals("oauth.live.com") ? q : params(new String(body, StandardCharsets.UTF_8)));
						break;
					}
					if (host.equals("api.dropboxapi.com")) {
						result = dropbox(ex, path, body);
						break;
					}
					throw new Reply(404, "no such endpoint");
				case "apis.live.net":
					result = skydrive(ex, path, q, body);
					break;
				case "www.googleapis.com":
					result = google(ex, path, q, body);
					break;
				case "content.dropboxapi.com":
					result = dropbox(ex, path, body);
					break;
				default:
					throw new Reply(404, "no such host");
			}
			if (result instanceof File) {
				send(ex, 200, "application/octet-stream", Files.readAllBytes(((File) result).toPath()));
			} else {
				send(ex, 200, "application/json", gson.toJson(result).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Reply r) {
			send(ex, r.code, "application/json", gson.toJson(Map.of("error", r.getMessage())).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> result = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				result.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private Object token(Map<String, String> p) throws Reply {
		String grant = p.get("grant_type");
		Map<String, Object> result = new HashMap<>();
		// Like real bearer tokens, these carry characters that a query string must escape.
		String at = "a+t/" + issued.incrementAndGet() + "=";
		if ("authorization_code".equals(grant) && p.get("code") != null && !p.get("code").isEmpty()) {
			result.put("refresh_token", "rt" + issued.get());
		} else if ("refresh_token".equals(grant) && p.get("refresh_token") != null && !p.get("refresh_token").isEmpty()) {
			refreshes.incrementAndGet();
		} else {
			throw new Reply(400, "invalid_grant");
		}
		tokens.add(at);
		result.put("access_token", at);
		result.put("token_type", "bearer");
		result.put("expires_in", 3600);
		return result;
	}

	private void checkToken(String token) throws Reply {
		if (token == null || !tokens.contains(token)) {
			throw new Reply(401, "invalid_token");
		}
	}

	private void checkBearer(HttpExchange ex) throws Reply {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		checkToken(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
	}

	// Ids are "x" plus the hex of the path under the service's folder.
	private static String hex(String rel) {
		StringBuilder sb = new StringBuilder("x");
		for (byte b : rel.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static String unhex(String id) {
		byte[] b = new byte[(id.length() - 1) / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(id.substring(1 + i * 2, 3 + i * 2), 16);
		}
		return new String(b, StandardCharsets.UTF_8);
	}

	private static String child(String rel, String name) {
		return rel.isEmpty() ? name : rel + "/" + name;
	}

	private File file(String service, String rel) throws Reply {
		File f = new File(new File(root, service), rel);
		if (!f.exists()) {
			throw new Reply(service.equals("dropbox") ? 409 : 404, "not_found");
		}
		return f;
	}

	private static File[] children(File dir) {
		File[] list = dir.listFiles();
		Arrays.sort(list);
		return list;
	}

	private static File write(File f, byte[] data, int from, int to) throws IOException {
		Files.write(f.toPath(), Arrays.copyOfRange(data, from, to));
		return f;
	}

	// Live Connect v5.0: token in the query, ids "folder.x…" and "file.x…".
	private Object skydrive(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws Exception {
		checkToken(q.get("access_token"));
		if (path.equals("/v5.0/me")) {
			return Map.of("first_name", "Sky", "last_name", "User", "emails", Map.of("preferred", "sky@example.com"));
		}
		if (path.equals("/v5.0/me/skydrive")) {
			return Map.of("id", "folder." + hex(""));
		}
		Matcher m = Pattern.compile("^/v5\\.0/(folder|file)\\.(x[0-9a-f]*)/(files|content)(?:/(.+))?$").matcher(path);
		if (!m.find()) {
			throw new Reply(404, "no such endpoint");
		}
		String rel = unhex(m.group(2));
		File f = file("skydrive", rel);
		if (m.group(3).equals("content")) {
			return f;
		}
		if (m.group(4) != null && ex.getRequestMethod().equals("PUT")) {
			String name = m.group(4);
			return skydriveEntry(write(new File(f, name), body, 0, body.length), child(rel, name));
		}
		List<Object> data = new ArrayList<>();
		for (File c : children(f)) {
			data.add(skydriveEntry(c, child(rel, c.getName())));
		}
		return Map.of("data", data);
	}

	private static Map<String, Object> skydriveEntry(File f, String rel) {
		return Map.of("id", (f.isDirectory() ? "folder." : "file.") + hex(rel), "name", f.getName(),
				"size", f.isDirectory() ? 0 : f.length(), "type", f.isDirectory() ? "folder" : "file");
	}

	// Drive API v3: Bearer token, "root" is the root folder, other ids "x…".
	private Object google(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws Exception {
		checkBearer(ex);
		if (path.equals("/drive/v3/about")) {
			return Map.of("user", Map.of("displayName", "Google User", "emailAddress", "google@example.com"));
		}
		if (path.equals("/drive/v3/files")) {
			Matcher m = Pattern.compile("^'([^']*)' in parents").matcher(q.getOrDefault("q", ""));
			if (!m.find()) {
				throw new Reply(400, "bad q");
			}
			String rel = googleRel(m.group(1));
			List<Object> files = new ArrayList<>();
			for (File c : children(file("google", rel))) {
				files.add(googleEntry(c, child(rel, c.getName())));
			}
			return Map.of("files", files);
		}
		if (path.startsWith("/drive/v3/files/") && "media".equals(q.get("alt"))) {
			return file("google", googleRel(path.substring(16)));
		}
		if (path.startsWith("/upload/drive/v3/files") && ex.getRequestMethod().equals("POST") && "multipart".equals(q.get("uploadType"))) {
			// multipart/related: the JSON metadata, then the data.
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] delim = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.US_ASCII);
			byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
			int p1 = indexOf(body, crlf2, 0) + 4;
			int e1 = indexOf(body, delim, p1);
			int p2 = indexOf(body, crlf2, e1 + delim.length) + 4;
			int e2 = lastIndexOf(body, delim);
			Map<?, ?> meta = gson.fromJson(new String(body, p1, e1 - p1, StandardCharsets.UTF_8), Map.class);
			String rel;
			if (path.equals("/upload/drive/v3/files")) {
				String parent = googleRel((String) ((List<?>) meta.get("parents")).get(0));
				rel = child(parent, (String) meta.get("name"));
				file("google", parent);
			} else if ("PATCH".equals(ex.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
				rel = googleRel(path.substring(23));
				file("google", rel);
			} else {
				throw new Reply(404, "no such endpoint");
			}
			return googleEntry(write(new File(new File(root, "google"), rel), body, p2, e2), rel);
		}
		throw new Reply(404, "no such endpoint");
	}

	private static String googleRel(String id) {
		return id.equals("root") ? "" : unhex(id);
	}

	private static Map<String, Object> googleEntry(File f, String rel) {
		return f.isDirectory() ? Map.of("id", hex(rel), "name", f.getName(), "mimeType", "application/vnd.google-apps.folder")
				: Map.of("id", hex(rel), "name", f.getName(), "mimeType", "application/octet-stream", "size", String.valueOf(f.length()));
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		for (int i = from; i <= data.length - what.length; i++) {
			if (Arrays.equals(data, i, i + what.length, what, 0, what.length)) {
				return i;
			}
		}
		return -1;
	}

	private static int lastIndexOf(byte[] data, byte[] what) {
		for (int i = data.length - what.length; i >= 0; i--) {
			if (Arrays.equals(data, i, i + what.length, what, 0, what.length)) {
				return i;
			}
		}
		return -1;
	}

	// Dropbox API v2: Bearer token, ids are paths ("" the root), arguments JSON in the body or the
	// Dropbox-API-Arg header.
	private Object dropbox(HttpExchange ex, String path, byte[] body) throws Exception {
		checkBearer(ex);
		if (path.equals("/2/users/get_current_account")) {
			return Map.of("account_id", "dbid:standin", "name", Map.of("display_name", "Dropbox User"), "email", "dropbox@example.com");
		}
		String header = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
		Map<?, ?> arg = gson.fromJson(header != null ? header : new String(body, StandardCharsets.UTF_8), Map.class);
		String rel = ((String) arg.get("path")).replaceFirst("^/", "");
		switch (path) {
			case "/2/files/list_folder": {
				List<Object> entries = new ArrayList<>();
				for (File c : children(file("dropbox", rel))) {
					entries.add(dropboxEntry(c, child(rel, c.getName())));
				}
				return Map.of("entries", entries, "cursor", "standin", "has_more", false);
			}
			case "/2/files/download":
				return file("dropbox", rel);
			case "/2/files/upload": {
				File f = new File(new File(root, "dropbox"), rel);
				file("dropbox", rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/')) : "");
				if (f.exists() && !"overwrite".equals(arg.get("mode"))) {
					throw new Reply(409, "path/conflict/file");
				}
				Map<String, Object> result = new HashMap<>(dropboxEntry(write(f, body, 0, body.length), rel));
				result.remove(".tag");
				return result;
			}
			default:
				throw new Reply(404, "no such endpoint");
		}
	}

	private static Map<String, Object> dropboxEntry(File f, String rel) {
		return f.isDirectory() ? Map.of(".tag", "folder", "name", f.getName(), "path_display", "/" + rel,
				"path_lower", "/" + rel.toLowerCase(), "id", "id:" + hex(rel))
				: Map.of(".tag", "file", "name", f.getName(), "path_display", "/" + rel,
				"path_lower", "/" + rel.toLowerCase(), "id", "id:" + hex(rel), "size", f.length());
	}
}
