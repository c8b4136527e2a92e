/*
 * Checks JHttp's asynchronous requests against a local HttpServer whose handler records the last
 * request and picks a reply by path. Each JHttp call returns an AsyncTask. finish waits for its
 * background part, then idles the main looper, where the Lua callback runs and stores its
 * arguments in the Lua global args; arg reads them back. JHttp keeps static settings: a shared
 * header, proxy, error callback, read timeout and redirection. tearDown resets them, together with
 * the default Authenticator, so one test cannot change the next.
 */
package com.calrolix.zi.http.agency;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.luajava.LuaObject;
import com.luajava.LuaState;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JHttpTest {
	/**
	 * Gives each test a fresh folder, which is deleted after the test, for download targets and
	 * the keystore.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private int port;
	private String base;
	private Globals globals;
	private LuaObject callback;
	/**
	 * Both latches count from 1, and each test gets its own instance. arrived opens when a /hold
	 * request reaches the handler. hold keeps that handler waiting, for up to 10 s, until the test
	 * opens it.
	 */
	private final CountDownLatch arrived = new CountDownLatch(1);
	private final CountDownLatch hold = new CountDownLatch(1);
	// What the server saw last
	private volatile String method, uri;
	/**
	 * These fields are written on the server's executor threads and read on the test thread, hence
	 * volatile.
	 */
	private volatile byte[] body;
	private volatile Headers headers;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, read back two lines below. A backlog of 0 means
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		// A cached pool lets a request run while /hold keeps another handler blocked.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		port = server.getAddress().getPort();
		base = "http://127.0.0.1:" + port;
		globals = JsePlatform.standardGlobals();
		// callback counts its calls in calls and keeps all its arguments in the table args.
		// onError keeps its message in errorMessage.
		globals.load("calls = 0 function callback(...) calls = calls + 1 args = {...} end "
				+ "function onError(message) errorMessage = message end").call();
		callback = new LuaState(globals).getLuaObject("callback");
	}

	@After
	public void tearDown() {
		server.stop(0);
		JHttp.setHeader(null);
		JHttp.stopProxy();
		Authenticator.setDefault(null);
		JHttp.setError(null);
		// Puts back an 8000 ms read timeout and redirection on, the values the other tests rely
		// on.
		JHttp.setReadTimeout(8000);
		JHttp.setRedirection(true);
	}

	/**
	 * Routes by path. /missing gives 404. /redirect gives 302 to "/". /gbk gives GBK bytes. /slow
	 * sleeps 1 s. /cut breaks off. /hold blocks. Any other reply is 200 "hello".
	 */
	private void handle(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		uri = exchange.getRequestURI().toString();
		headers = exchange.getRequestHeaders();
		// The request body is read fully before any reply, so a later assertion sees it whole.
		body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		int code = 200;
		byte[] reply = "hello".getBytes(StandardCharsets.UTF_8);
		try {
			if (path.equals("/missing")) {
				code = 404;
			} else if (path.equals("/redirect")) {
				exchange.getResponseHeaders().add("Location", "/");
				code = 302;
			} else if (path.equals("/gbk")) {
				reply = "你好".getBytes("GBK");
			} else if (path.equals("/slow")) {
				Thread.sleep(1000);
			} else if (path.equals("/cut")) {
				// The body breaks off: the connection closes before its last chunk
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(reply);
				exchange.getResponseBody().flush();
				throw new IOException("cut");
			} else if (path.equals("/hold")) {
				arrived.countDown();
				hold.await(10, TimeUnit.SECONDS);
			} else if (uri.startsWith("http:") && headers.getFirst("Proxy-authorization") == null) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test\"");
				code = 407;
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().add("Set-Cookie", "a=1");
		exchange.getResponseHeaders().add("Set-Cookie", "b=2");
		// Every reply carries two Set-Cookie headers and closes its connection, so each request
		// opens a new one.
		exchange.getResponseHeaders().add("Connection", "close");
		// Even 404 and 302 replies carry the 5-byte "hello" body.
		exchange.sendResponseHeaders(code, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	/** Waits for the background part, then runs the callback on the main looper. */
	private void finish(AsyncTask task) throws Exception {
		// Throws if the task has not finished within 10 s. Robolectric runs nothing posted to the
		// main looper until idle is called.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LuaValue arg(int i) {
		// Lua tables are 1-based, so arg(1) is the first argument of the latest callback.
		return globals.get("args").get(i);
	}

	@Test
	public void getCallsBackCodeBodyCookiesAndHeaders() throws Exception {
		HashMap<String,String> global = new HashMap<>();
		global.put("X-Global", "g");
		JHttp.setHeader(global);
		HashMap<String,String> own = new HashMap<>();
		own.put("X-Own", "o");
		// The shared header from setHeader and the per-request map are both expected to be sent.
		finish(JHttp.get(base + "/", own, callback));
		assertEquals("GET", method);
		assertEquals("g", headers.getFirst("X-Global"));
		assertEquals("o", headers.getFirst("X-Own"));
		assertEquals(200, arg(1).toint());
		// The 5-byte body comes back with a line break after it.
		assertEquals("hello\n", arg(2).tojstring());
		// The JDK gives repeated header values in reverse
		assertEquals(Set.of("a=1", "b=2"), Set.of(arg(3).tojstring().split(";")));
		// The fourth argument is the header map. As in HttpURLConnection.getHeaderFields, its null
		// key holds the status line.
		assertEquals(List.of("HTTP/1.1 200 OK"), ((Map) arg(4).touserdata()).get(null));
	}

	@Test
	public void getTakesCookieOrCharset() throws Exception {
		// The same String parameter is expected as a Cookie for "a=1" and as an Accept-Charset for
		// "GBK". For "GBK" the body is also decoded with that charset.
		finish(JHttp.get(base + "/", "a=1", callback));
		assertEquals("a=1", headers.getFirst("Cookie"));
		finish(JHttp.get(base + "/gbk", "GBK", callback));
		assertEquals("GBK", headers.getFirst("Accept-Charset"));
		assertEquals(null, headers.getFirst("Cookie"));
		assertEquals("你好\n", arg(2).tojstring());
	}

	@Test
	public void downloadWritesBodyUnderNewFolder() throws Exception {
		File file = new File(tmp.getRoot(), "new/folder/body.txt");
		// The folders new and folder do not exist yet; the download is expected to create them.
		// The callback gets the code and then a header Map.
		finish(JHttp.download(base + "/", file.getPath(), callback));
		assertEquals(200, arg(1).toint());
		assertTrue(arg(2).touserdata() instanceof Map);
		assertEquals("hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The /cut body is cut short, and that must give code -1.
		finish(JHttp.download(base + "/cut", file.getPath(), callback));
		assertEquals(-1, arg(1).toint());
	}

	@Test
	public void postSendsStringMapAndBytes() throws Exception {
		finish(JHttp.post(base + "/", "x=1", callback));
		assertEquals("POST x=1", method + " " + new String(body, StandardCharsets.UTF_8));
		assertEquals(200, arg(1).toint());
		Map<String,String> map = new HashMap<>();
		map.put("k", "v");
		// Built directly with three null arguments. A Map body is expected to be sent as key=value
		// pairs, each followed by "&", so {k=v} gives "k=v&". A byte[] body is expected to be sent
		// unchanged.
		finish(new JHttp.JHttpTask(base + "/", "POST", null, null, null, callback).execute(map));
		assertEquals("k=v&", new String(body, StandardCharsets.UTF_8));
		finish(new JHttp.JHttpTask(base + "/", "POST", null, null, null, callback).execute(new byte[]{1, 2, 3}));
		assertArrayEquals(new byte[]{1, 2, 3}, body);
	}

	@Test
	public void putSendsBody() throws Exception {
		finish(JHttp.put(base + "/", "y=2", callback));
		assertEquals("PUT y=2", method + " " + new String(body, StandardCharsets.UTF_8));
		assertEquals(200, arg(1).toint());
	}

	@Test
	public void deleteSendsMethod() throws Exception {
		finish(JHttp.delete(base + "/", callback));
		assertEquals("DELETE", method);
		assertEquals(200, arg(1).toint());
	}

	@Test
	public void pingCallsBackSuccess() throws Exception {
		// The callback is expected to get the task itself, 0, and a text starting "success;".
		JHttp.PingHttpTask task = JHttp.startPing("127.0.0.1", callback);
		finish(task);
		assertSame(task, arg(1).touserdata());
		assertEquals(0, arg(2).toint());
		assertTrue(arg(3).tojstring(), arg(3).tojstring().startsWith("success;"));
	}

	@Test
	public void proxyCarriesCredentialsUntilStopped() throws Exception {
		String basic = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes());
		// The last argument true sends the credentials with the first request. The .invalid host
		// never resolves, so a 200 proves the request went through this server as proxy, which
		// sees the absolute URI.
		JHttp.setProxy("127.0.0.1", port, "user", "pass", true);
		assertArrayEquals(new Object[]{Proxy.Type.HTTP, "127.0.0.1", port, "user", "pass", true}, JHttp.getProxy());
		finish(JHttp.get("http://no.such.host.invalid/via", callback));
		assertEquals(200, arg(1).toint());
		assertEquals("http://no.such.host.invalid/via", uri);
		assertEquals(basic, headers.getFirst("Proxy-authorization"));
		// Without basic, the credentials go through an Authenticator once the proxy asks for them
		JHttp.setProxy("127.0.0.1", port, "user", "pass", false);
		// The first attempt gets 407; the Authenticator's answer is expected to produce the same
		// Basic header on the retry.
		finish(JHttp.get("http://no.such.host.invalid/other", callback));
		assertEquals(200, arg(1).toint());
		assertEquals(basic, headers.getFirst("Proxy-authorization"));
		JHttp.stopProxy();
		finish(JHttp.get("http://no.such.host.invalid/via", callback));
		// With no proxy the .invalid host cannot resolve, giving -1.
		assertEquals(-1, arg(1).toint());
	}

	@Test
	public void stopCertificateTrustsTheNextRequestOnly() throws Exception {
		File keystore = new File(tmp.getRoot(), "server.p12");
		char[] password = "secret".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-alias", "server", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2", "-keystore", keystore.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			store.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// The server only presents its key, so it needs no trust managers.
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
		try {
			String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
			finish(JHttp.get(url, callback));
			// The self-signed certificate fails validation, giving -1.
			assertEquals(-1, arg(1).toint());
			JHttp.stopCertificate();
			// stopCertificate sets a flag that the next request uses up: true before it, false
			// after.
			assertTrue(JHttp.getCertificate());
			finish(JHttp.get(url, callback));
			assertEquals(200, arg(1).toint());
			assertFalse(JHttp.getCertificate());
			finish(JHttp.get(url, callback));
			assertEquals(-1, arg(1).toint());
			// A request that fails before it connects leaves other connections checked
			SSLSocketFactory checked = HttpsURLConnection.getDefaultSSLSocketFactory();
			JHttp.stopCertificate();
			// "no url" fails before any connection. The default socket factory stays the same, and
			// the pending flag still lets the next HTTPS request through.
			finish(JHttp.get("no url", callback));
			assertSame(checked, HttpsURLConnection.getDefaultSSLSocketFactory());
			finish(JHttp.get(url, callback));
			assertEquals(200, arg(1).toint());
		} finally {
			https.stop(0);
		}
	}

	@Test
	public void failuresCallBackCodeAndMessage() throws Exception {
		finish(JHttp.get(base + "/missing", callback));
		assertEquals(404, arg(1).toint());
		// On an error status, the second argument is the reason phrase and the body is nil.
		assertEquals("Not Found", arg(2).tojstring());
		assertTrue(arg(3).isnil());
		assertTrue(arg(4).touserdata() instanceof Map);
		int closed;
		// The port is bound and then released, so nothing listens on it and the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		finish(JHttp.get("http://127.0.0.1:" + closed + "/", callback));
		assertEquals(-1, arg(1).toint());
		assertTrue(arg(2).isstring());
		// A read timeout of 200 ms is shorter than /slow's 1000 ms sleep, so the read times out.
		JHttp.setReadTimeout(200);
		finish(JHttp.get(base + "/slow", callback));
		assertEquals(-1, arg(1).toint());
	}

	@Test
	public void redirectionOffGivesTheRedirect() throws Exception {
		// With one argument the setting lasts one request: the first gets the 302, the second
		// follows it to 200.
		JHttp.setRedirection(false);
		finish(JHttp.get(base + "/redirect", callback));
		assertEquals(302, arg(1).toint());
		finish(JHttp.get(base + "/redirect", callback));
		assertEquals(200, arg(1).toint());
		// In another mode the setting stays for the following requests
		JHttp.setRedirection(1, false);
		finish(JHttp.get(base + "/redirect", callback));
		assertEquals(302, arg(1).toint());
		finish(JHttp.get(base + "/redirect", callback));
		assertEquals(302, arg(1).toint());
	}

	@Test
	public void setErrorGetsProxyFailureAndRequestGoesDirect() throws Exception {
		JHttp.setError(new LuaState(globals).getLuaObject("onError"));
		// A DIRECT type given with an address is expected to reach the error callback with a
		// message naming DIRECT. The request then goes out directly, and the server sees the
		// relative URI "/".
		JHttp.setProxy(JHttp.JHttpTask.DIRECT, "127.0.0.1", port);
		finish(JHttp.get(base + "/", callback));
		assertTrue(globals.get("errorMessage").tojstring(), globals.get("errorMessage").tojstring().contains("DIRECT"));
		assertEquals(200, arg(1).toint());
		assertEquals("/", uri);
	}

	@Test
	public void releasedTaskCallsNothingBackAndOverspeedLastsOneRequest() throws Exception {
		JHttp.JHttpTask held = JHttp.get(base + "/hold", callback);
		// getJHttpTask gives the latest request's task.
		assertSame(held, JHttp.getJHttpTask());
		assertTrue(arrived.await(10, TimeUnit.SECONDS));
		// The handler is already blocked, so the released task finishes later but never calls
		// back.
		assertTrue(held.release());
		hold.countDown();
		// setOverspeed is expected to succeed and to be cleared once the next request is done.
		assertTrue(JHttp.setOverspeed());
		// Queued behind the held request, so both have called back once this one has
		finish(JHttp.get(base + "/", callback));
		assertFalse(JHttp.getOverspeed());
		// Only the second request reached the callback; calls would be 2 if the released one had
		// called back.
		assertEquals(1, globals.get("calls").toint());
		assertEquals(200, arg(1).toint());
	}
}
