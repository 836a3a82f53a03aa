// Stand-in for the talveren platform server: a small sign-in (OAuth 1.0a) and game server
// on 127.0.0.1 for tests; not the real server (no signature checks, nothing stored).
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs a local HTTP server for tests that walks the OAuth 1.0a sign-in flow and answers a few
 * game-server calls from in-memory maps. A request token records its callback. Authorize approves
 * it when a gssid cookie matches a session or approve=1 is given, assigns a verifier and a user
 * (new ids count up from 1000), and redirects to the callback. Access_token trades a matching
 * verifier for an access token tied to that user. REST calls read oauth_token from the
 * Authorization header to find the user, and touchsession issues the gssid that later authorize
 * calls accept. Score bodies posted by clients are kept for getScores, and start must run before
 * getRoot has a value or stop can work.
 */
public class PlatformStandIn {
	// request token: callback; once approved, verifier and user
	private static class Request {
		final String callback_;
		volatile String verifier_;
		volatile String user_;
		Request(String aCallback) { callback_ = aCallback; }
	}

	private final Map<String, Request> requests_ = new ConcurrentHashMap<>();
	private final Map<String, String> tokens_ = new ConcurrentHashMap<>(); // access token -> user id
	private final Map<String, String> sessions_ = new ConcurrentHashMap<>(); // gssid -> user id
	private final List<String> apps_ = new CopyOnWriteArrayList<>();
	private final List<String> scores_ = new CopyOnWriteArrayList<>();
	private final AtomicInteger nextUser_ = new AtomicInteger(1000);
	private HttpServer server_;
	private ExecutorService pool_;
	private String root_;

	public PlatformStandIn() {}

	public String start() throws IOException {
		server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pool_ = Executors.newCachedThreadPool();
		server_.setExecutor(pool_);
		server_.createContext("/", this::handle);
		server_.start();
		root_ = "http://127.0.0.1:" + server_.getAddress().getPort();
		return root_;
	}

	public String getRoot() { return root_; }

	public void stop() {
		server_.stop(0);
		pool_.shutdownNow();
	}

	public void addApp(String aPackageName, int aVersionCode) {
		apps_.add("{\"p\":\"" + aPackageName + "\",\"v\":" + aVersionCode + "}");
	}

	public List<String> getScores() { return List.copyOf(scores_); }

	public static void main(String[] args) throws Exception {
		System.out.println(new PlatformStandIn().start());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange aEx) throws IOException {
		try (aEx) {
			String aPath = aEx.getRequestURI().getPath();
			String aQuery = aEx.getRequestURI().getRawQuery();
			String aBody = new String(aEx.getRequestBody().readAllBytes(), UTF_8);
			Map<String, String> aOAuth = oauthHeader(aEx.getRequestHeaders().getFirst("Authorization"));
			boolean aPost = "POST".equals(aEx.getRequestMethod());

			if (aPath.equals("/oauth/request_token")) {
				String aToken = newId();
				requests_.put(aToken, new Request(aOAuth.get("oauth_callback")));
				send(aEx, 200, "text/plain", "oauth_token=" + aToken + "&oauth_token_secret=" + newId() + "&oauth_callback_confirmed=true");
			} else if (aPath.equals("/oauth/authorize")) {
				String aToken = param(aQuery, "oauth_token");
				Request aReq = requests_.get(aToken);
				String aUser = sessionUser(aEx);
				if (aReq == null) {
					send(aEx, 401, "text/plain", "unknown");
				} else if (aUser != null || "1".equals(param(aQuery, "approve"))) {
					aReq.user_ = aUser != null ? aUser : String.valueOf(nextUser_.getAndIncrement());
					aReq.verifier_ = newId();
					String aCb = aReq.callback_;
					aEx.getResponseHeaders().set("Location", aCb + (aCb.contains("?") ? "&" : "?")
							+ "oauth_token=" + enc(aToken) + "&oauth_verifier=" + aReq.verifier_);
					send(aEx, 302, "text/plain", "Found");
				} else {
					html(aEx, "Sign in to talveren", "<a href=\"" + root_ + "/oauth/authorize?oauth_token=" + enc(aToken) + "&approve=1\">Allow</a>");
				}
			} else if (aPath.equals("/oauth/access_token")) {
				Request aReq = requests_.get(aOAuth.getOrDefault("oauth_token", ""));
				if (aReq != null && aReq.verifier_ != null && aReq.verifier_.equals(aOAuth.get("oauth_verifier"))) {
					requests_.remove(aOAuth.get("oauth_token"));
					String aToken = newId();
					tokens_.put(aToken, aReq.user_);
					send(aEx, 200, "text/plain", "oauth_token=" + aToken + "&oauth_token_secret=" + newId());
				} else {
					send(aEx, 401, "text/plain", "invalid");
				}
			} else if (aPath.startsWith("/api/rest/")) {
				String aUser = tokens_.get(aOAuth.getOrDefault("oauth_token", ""));
				if (aUser == null) {
					send(aEx, 401, "application/json", "{\"error\":\"unauthorized\"}");
				} else if (aPath.equals("/api/rest/people/@me/@self")) {
					send(aEx, 200, "application/json", "{\"entry\":{\"displayName\":\"user" + aUser + "\",\"id\":\"" + aUser
							+ "\",\"thumbnailAvatar080080\":\"" + root_ + "/img/avatar.png\"}}");
				} else if (aPath.equals("/api/rest/touchsession/@me/@self")) {
					String aSession = newId();
					sessions_.put(aSession, aUser);
					send(aEx, 200, "application/json", "{\"entry\":{\"gssid\":\"" + aSession + "\"}}");
				} else if (aPost && aPath.equals("/api/rest/gamescore/@me/@self/@app")) {
					scores_.add(aBody);
					send(aEx, 201, "application/json", "{\"entry\":{}}");
				} else {
					send(aEx, 404, "text/plain", "not found");
				}
			} else if (aPath.equals("/oauth/") && "sso_applist".equals(param(aQuery, "action"))) {
				send(aEx, 200, "application/json", "{\"entry\":[" + String.join(",", apps_) + "]}");
			} else if (aPath.equals("/oauth") && "sso_authorize".equals(param(aQuery, "action"))) {
				html(aEx, "Allow this app?", "<a href=\"greeappsso://yes\">Yes</a> <a href=\"greeappsso://no\">No</a>");
			} else if (aPath.equals("/log/polling")) {
				aEx.getResponseHeaders().set("X-Log-Polling-Interval", "120");
				send(aEx, 200, "text/plain", "ok");
			} else if (aPath.equals("/")) {
				String aMode = param(aQuery, "mode");
				if ("mood".equals(aMode) && "done".equals(param(aQuery, "act"))) {
					html(aEx, "Mood", "<p>posted</p>");
				} else if ("mood".equals(aMode)) {
					html(aEx, "Mood", "<p>" + esc(param(aQuery, "message")) + "</p><a href=\"" + root_ + "/?mode=mood&act=done\">Post</a>");
				} else if ("invite".equals(aMode)) {
					html(aEx, "Invite", "<p>Invite your friends</p>");
				} else {
					html(aEx, "talveren", "<p>Top</p>");
				}
			} else if (aPost && aPath.equals("/friends/find")) {
				List<String> aPhones = params(aBody, "phone");
				StringBuilder aList = new StringBuilder("<p>" + aPhones.size() + " numbers received</p><ul>");
				for (String aPhone : aPhones) aList.append("<li>").append(esc(aPhone)).append("</li>");
				html(aEx, "Find friends", aList + "</ul>");
			} else {
				send(aEx, 404, "text/plain", "not found");
			}
		}
	}

	// user of the gssid cookie, or null
	private String sessionUser(HttpExchange aEx) {
		List<String> aCookies = aEx.getRequestHeaders().get("Cookie");
		if (aCookies == null) return null;
		for (String aPart : String.join(";", aCookies).split(";")) {
			String aUser = aPart.trim().startsWith("gssid=") ? sessions_.get(aPart.trim().substring(6)) : null;
			if (aUser != null) return aUser;
		}
		return null;
	}

	// parameters of an "Authorization: OAuth k="v", ..." header
	private static Map<String, String> oauthHeader(String aHeader) {
		Map<String, String> aMap = new HashMap<>();
		if (aHeader == null || !aHeader.startsWith("OAuth ")) return aMap;
		for (String aPart : aHeader.substring(6).split(",")) {
			int i = aPart.indexOf('=');
			if (i < 0) continue;
			aMap.put(aPart.substring(0, i).trim(), dec(aPart.substring(i + 1).trim().replaceAll("^\"|\"$", "")));
		}
		return aMap;
	}

	// all values of a form-encoded name
	private static List<String> params(String aRaw, String aName) {
		List<String> aList = new ArrayList<>();
		if (aRaw == null) return aList;
		for (String aPair : aRaw.split("&")) {
			int i = aPair.indexOf('=');
			if (i > 0 && dec(aPair.substring(0, i)).equals(aName)) aList.add(dec(aPair.substring(i + 1)));
		}
		return aList;
	}

	private static String param(String aRaw, String aName) {
		List<String> aList = params(aRaw, aName);
		return aList.isEmpty() ? "" : aList.get(0);
	}

	private static void html(HttpExchange aEx, String aTitle, String aContent) throws IOException {
		send(aEx, 200, "text/html", "<html><head><title>" + aTitle + "</title></head><body><h1>" + aTitle + "</h1>" + aContent + "</body></html>");
	}

	private static void send(HttpExchange aEx, int aCode, String aType, String aBody) throws IOException {
		byte[] aBytes = aBody.getBytes(UTF_8);
		aEx.getResponseHeaders().set("Content-Type", aType + "; charset=utf-8");
		aEx.sendResponseHeaders(aCode, aBytes.length);
		aEx.getResponseBody().write(aBytes); // handle() closes the exchange
	}

	private static String newId() { return UUID.randomUUID().toString().replace("-", ""); }
	private static String enc(String aText) { return URLEncoder.encode(aText, UTF_8); }
	private static String dec(String aText) { return URLDecoder.decode(aText, UTF_8); }

	private static String esc(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
