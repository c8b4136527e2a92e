/*
 * Lets Lua scripts run asynchronous HTTP GET, POST, PUT and DELETE requests, file downloads and
 * ping checks as AsyncTasks, each passing a result array to a LuaObject callback. The JHttp entry
 * points only build a JHttpTask and start it. Its doInBackground opens the connection, applies the
 * settings (timeouts, redirects, proxy, certificate handling, global headers) and returns response
 * data or a {-1, message} pair. Those settings are static and shared by all tasks, and some flags
 * (trust-all, overspeed, redirects in HTTP mode) are used up by the next request that reads them.
 * PingHttpTask runs the system ping binary the same way.
 */
package com.calrolix.zi.http.agency;

import android.os.AsyncTask;
import android.util.Log;

import com.luajava.LuaObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class JHttp
{
	/**
	 * Every request builder follows one pattern: build a JHttpTask, store it in the static task
	 * field, start it and return it. After setOverspeed, only this one request goes to
	 * AsyncTask.SERIAL_EXECUTOR, then the flag is cleared. GET passes no params, which
	 * doInBackground reads as a plain request rather than a download.
	 */
	public static JHttpTask get(String url,HashMap<String,String> header,LuaObject callback){
		task = new JHttpTask(url,"GET",null,null,header,callback);
		if (!overspeed){
			task.execute();
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask get(String url,LuaObject callback){
		task = new JHttpTask(url,"GET",null,null,null,callback);
		if (!overspeed){
			task.execute();
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask get(String url,String cookie,String charset,LuaObject callback){
		task = new JHttpTask(url,"GET",cookie,charset,null,callback);
		if (!overspeed){
			task.execute();
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask get(String url,String cookieOrCharset,LuaObject callback){
		// A value counts as a charset only if it holds just word characters, '-', '.' and ':' and
		// Charset.isSupported accepts it. "GBK" or "UTF-8" become the charset, while "sid=abc;
		// lang=en" fails the pattern on '=' and ';' and is sent as the Cookie header.
		if (cookieOrCharset.matches("[\\w\\-\\.:]+") && Charset.isSupported(cookieOrCharset))
			task = new JHttpTask(url,"GET",null,cookieOrCharset,null,callback);
		else
			task = new JHttpTask(url,"GET",cookieOrCharset,null,null,callback);
		if (!overspeed){
			task.execute();
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask get(String url,String cookieOrCharset,HashMap<String,String> header,LuaObject callback){
		if (cookieOrCharset.matches("[\\w\\-\\.:]+") && Charset.isSupported(cookieOrCharset))
			task = new JHttpTask(url,"GET",null,cookieOrCharset,header,callback);
		else
			task = new JHttpTask(url,"GET",cookieOrCharset,null,header,callback);
		if (!overspeed){
			task.execute();
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask get(String url,String cookie,String charset,HashMap<String,String> header,LuaObject callback){
		task = new JHttpTask(url,"GET",cookie,charset,header,callback);
		if (!overspeed){
			task.execute();
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			overspeed = false;
		}
		return task;
	}
	/**
	 * Downloads use the GET method but pass the target path as the single task param.
	 * doInBackground treats GET plus a param as a download and streams the body into that file
	 * instead of returning it as text.
	 */
	public static JHttpTask download(String url,String path,HashMap<String,String> header,LuaObject callback){
		task = new JHttpTask(url,"GET",null,null,header,callback);
		if (!overspeed){
			task.execute(path);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,path);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask download(String url,String path,LuaObject callback){
		task = new JHttpTask(url,"GET",null,null,null,callback);
		if (!overspeed){
			task.execute(path);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,path);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask download(String url,String path,String cookie,LuaObject callback){
		task = new JHttpTask(url,"GET",cookie,null,null,callback);
		if (!overspeed){
			task.execute(path);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,path);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask download(String url,String path,String cookie,HashMap<String,String> header,LuaObject callback){
		task = new JHttpTask(url,"GET",cookie,null,header,callback);
		if (!overspeed){
			task.execute(path);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,path);
			overspeed = false;
		}
		return task;
	}
	/**
	 * POST, PUT and DELETE overloads mirror the GET ones. For POST and PUT the data string becomes
	 * the only task param, encoded in the request charset and sent as the body with a
	 * Content-length header.
	 */
	public static JHttpTask post(String url,String data,HashMap<String,String> header,LuaObject callback){
		task = new JHttpTask(url,"POST",null,null,header,callback);
		if (!overspeed){
			task.execute(data);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,data);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask post(String url,String data,LuaObject callback){
		task = new JHttpTask(url,"POST",null,null,null,callback);
		if (!overspeed){
			task.execute(data);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,data);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask post(String url,String data,String cookie,String charset,LuaObject callback){
		task = new JHttpTask(url,"POST",cookie,charset,null,callback);
		if (!overspeed){
			task.execute(data);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,data);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask post(String url,String data,String cookieOrCharset,LuaObject callback){
		if (cookieOrCharset.matches("[\\w\\-\\.:]+") && Charset.isSupported(cookieOrCharset))
			task = new JHttpTask(url,"POST",null,cookieOrCharset,null,callback);
		else
			task = new JHttpTask(url,"POST",cookieOrCharset,null,null,callback);
		if (!overspeed){
			task.execute(data);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,data);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask post(String url,String data,String cookieOrCharset,HashMap<String,String> header,LuaObject callback){
		if (cookieOrCharset.matches("[\\w\\-\\.:]+") && Charset.isSupported(cookieOrCharset))
			task = new JHttpTask(url,"POST",null,cookieOrCharset,header,callback);
		else
			task = new JHttpTask(url,"POST",cookieOrCharset,null,header,callback);
		if (!overspeed){
			task.execute(data);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,data);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask post(String url,String data,String cookie,String charset,HashMap<String,String> header,LuaObject callback){
		task = new JHttpTask(url,"POST",cookie,charset,header,callback);
		if (!overspeed){
			task.execute(data);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,data);
			overspeed = false;
		}
		return task;
	}
	
	public static JHttpTask put(String url,String data,HashMap<String,String> header,LuaObject callback){
		task = new JHttpTask(url,"PUT",null,null,header,callback);
		if (!overspeed){
			task.execute(data);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,data);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask put(String url,String data,LuaObject callback){
		task = new JHttpTask(url,"PUT",null,null,null,callback);
		if (!overspeed){
			task.execute(data);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,data);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask put(String url,String data,String cookie,String charset,LuaObject callback){
		task = new JHttpTask(url,"PUT",cookie,charset,null,callback);
		if (!overspeed){
			task.execute(data);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,data);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask put(String url,String data,String cookieOrCharset,LuaObject callback){
		if (cookieOrCharset.matches("[\\w\\-\\.:]+") && Charset.isSupported(cookieOrCharset))
			task = new JHttpTask(url,"PUT",null,cookieOrCharset,null,callback);
		else
			task = new JHttpTask(url,"PUT",cookieOrCharset,null,null,callback);
		if (!overspeed){
			task.execute(data);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,data);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask put(String url,String data,String cookieOrCharset,HashMap<String,String> header,LuaObject callback){
		if (cookieOrCharset.matches("[\\w\\-\\.:]+") && Charset.isSupported(cookieOrCharset))
			task = new JHttpTask(url,"PUT",null,cookieOrCharset,header,callback);
		else
			task = new JHttpTask(url,"PUT",cookieOrCharset,null,header,callback);
		if (!overspeed){
			task.execute(data);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,data);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask put(String url,String data,String cookie,String charset,HashMap<String,String> header,LuaObject callback){
		task = new JHttpTask(url,"PUT",cookie,charset,header,callback);
		if (!overspeed){
			task.execute(data);
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,data);
			overspeed = false;
		}
		return task;
	}
	
	/**
	 * DELETE passes no params, so no body is written and the response is read as text, as for a
	 * GET.
	 */
	public static JHttpTask delete(String url,HashMap<String,String> header,LuaObject callback){
		task = new JHttpTask(url,"DELETE",null,null,header,callback);
		if (!overspeed){
			task.execute();
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask delete(String url,LuaObject callback){
		task = new JHttpTask(url,"DELETE",null,null,null,callback);
		if (!overspeed){
			task.execute();
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask delete(String url,String cookie,String charset,LuaObject callback){
		task = new JHttpTask(url,"DELETE",cookie,charset,null,callback);
		if (!overspeed){
			task.execute();
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask delete(String url,String cookieOrCharset,LuaObject callback){
		if (cookieOrCharset.matches("[\\w\\-\\.:]+") && Charset.isSupported(cookieOrCharset))
			task = new JHttpTask(url,"DELETE",null,cookieOrCharset,null,callback);
		else
			task = new JHttpTask(url,"DELETE",cookieOrCharset,null,null,callback);
		if (!overspeed){
			task.execute();
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask delete(String url,String cookieOrCharset,HashMap<String,String> header,LuaObject callback){
		if (cookieOrCharset.matches("[\\w\\-\\.:]+") && Charset.isSupported(cookieOrCharset))
			task = new JHttpTask(url,"DELETE",null,cookieOrCharset,header,callback);
		else
			task = new JHttpTask(url,"DELETE",cookieOrCharset,null,header,callback);
		if (!overspeed){
			task.execute();
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			overspeed = false;
		}
		return task;
	}
	public static JHttpTask delete(String url,String cookie,String charset,HashMap<String,String> header,LuaObject callback){
		task = new JHttpTask(url,"DELETE",cookie,charset,header,callback);
		if (!overspeed){
			task.execute();
			overspeed = false;
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			overspeed = false;
		}
		return task;
	}
	
	/**
	 * Holds the task most recently created by any request builder. Each call overwrites it, so
	 * getJHttpTask returns only the latest one. Ping tasks are not stored here.
	 */
	private static JHttpTask task;
	/**
	 * When true, the next request runs on SERIAL_EXECUTOR. Every builder resets it to false after
	 * starting its task.
	 */
	private static boolean overspeed = false;
	public static PingHttpTask startPing(String host,LuaObject callback){
		return startPing(host,1,1,callback);
	}
	/**
	 * count is passed to ping as -c and seconds as -w, and the two-argument form uses 1 and 1.
	 * Ping tasks always run on SERIAL_EXECUTOR.
	 */
	public static PingHttpTask startPing(String host,int count,int seconds,LuaObject callback){
		PingHttpTask task = new PingHttpTask(host,count,seconds,callback);
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		return task;
	}
	public static JHttpTask getJHttpTask(){
		return task;
	}
	
	public static void setConnectTimeout(int milliSeconds){
		JHttpTask.setConnectTimeout(milliSeconds);
	}
	public static void setReadTimeout(int milliSeconds){
		JHttpTask.setReadTimeout(milliSeconds);
	}
	public static HttpURLConnection getHttpURLConnection(){
		return JHttpTask.getHttpURLConnection();
	}
	/**
	 * mode is stored as redirectMode. With JHttpTask.HTTP, the followRedirects value holds for the
	 * next request only, after which doInBackground sets it back to true.
	 */
	public static boolean setRedirection(int mode,boolean followRedirects){
		return JHttpTask.setRedirection(mode,followRedirects);
	}
	public static boolean setRedirection(boolean followRedirects){
		return JHttpTask.setRedirection(JHttpTask.HTTP,followRedirects);
	}
	/**
	 * The error callback receives the message of proxy-building, TLS-setup and download-copy
	 * failures. Other request failures reach only the per-request callback.
	 */
	public static void setError(LuaObject callback){
		JHttpTask.setError(callback);
	}
	
	/**
	 * All setProxy overloads lead into JHttpTask.setProxy, defaulting to the HTTP proxy type and
	 * no credentials. Only the stored values change here; the Proxy object is built per request in
	 * doInBackground.
	 */
	public static void setProxy(String HostOrIP, int port) {
		JHttp.setProxy(JHttpTask.HTTP,HostOrIP,port,null,null,false);
	}
	public static void setProxy(int type,String HostOrIP, int port) {
		JHttp.setProxy(type,HostOrIP,port,null,null,false);
	}
	public static void setProxy(String HostOrIP, int port,boolean basic) {
		JHttp.setProxy(JHttpTask.HTTP,HostOrIP,port,null,null,basic);
	}
	public static void setProxy(int type,String HostOrIP, int port,boolean basic) {
		JHttp.setProxy(type,HostOrIP,port,null,null,basic);
	}
	public static void setProxy(String HostOrIP, int port,String user,String passwd,boolean basic) {
		JHttp.setProxy(JHttpTask.HTTP,HostOrIP,port,user,passwd,basic);
	}
	public static void setProxy(int type,String HostOrIP, int port,String user,String passwd,boolean basic) {
		JHttpTask.setProxy(type,HostOrIP,port,user,passwd,basic);
	}
	/**
	 * With no argument, the proxy is cleared and later connections call openConnection() with no
	 * explicit proxy. stopProxy(true) forces Proxy.NO_PROXY instead.
	 */
	public static void stopProxy(){
		JHttpTask.stopProxy(false);
	}
	public static void stopProxy(boolean direct){
		JHttpTask.stopProxy(direct);
	}
	/**
	 * Sets trustAll for the next request only, because doInBackground reads it and then resets it
	 * to false.
	 */
	public static void stopCertificate(){
		JHttpTask.stopCertificate();
	}
	public static boolean getCertificate(){
		return JHttpTask.getCertificate();
	}
	public static Object[] getProxy(){
		return JHttpTask.getProxy();
	}
	
	/**
	 * Global headers are applied to every request after the built-in Accept-Language,
	 * Accept-Charset and Cookie properties but before the request's own header map. A per-request
	 * entry with the same name therefore replaces a global one. The map is kept by reference, so
	 * later changes to it show up in later requests.
	 */
	private static HashMap<String,String> sHeader;
	public static void setHeader(HashMap<String,String> headmap){
		sHeader = headmap;
	}
	public static HashMap<String,String> getHeader(){
		return sHeader;
	}
	
	/**
	 * Always returns true.
	 */
	public static boolean setOverspeed(){
		overspeed = true;
		return overspeed;
	}
	public static boolean getOverspeed(){
		return overspeed;
	}
	
	/**
	 * Runs ping on a background thread and passes {task, exit code, text} to the Lua callback.
	 */
	public static class PingHttpTask extends AsyncTask
	{
		private LuaObject mCallback;
		private String host;
		private int count;
		private int waitSeconds;
		public PingHttpTask(String host,int count,int waitSecond,LuaObject callback){
			this.host = host;
			this.count = count;
			this.waitSeconds = waitSecond;
			mCallback = callback;
		}

		@Override
		protected Object[] doInBackground(Object[] params)
		{
			// A task cancelled before it starts reports exit code 2 and "failed". Code 2 is also
			// used when exec or waitFor throws.
			if (isCancelled()) {
				return new Object[]{this, new Integer(2),"failed"};
			} else {
				try {
					// host is passed as a single argument so it cannot add further ping options
					Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", String.valueOf(count), "-w", String.valueOf(waitSeconds), host});
					// waitFor blocks until ping exits. Only exit code 0 leads to reading its
					// standard output; any other code returns just "failed".
					int result = process.waitFor();
					if (result == 0) {
						InputStream input = process.getInputStream();
						if (input != null) {
							BufferedReader br = new BufferedReader(new InputStreamReader(input));
							StringBuilder sb = new StringBuilder();
							while (true) {
								String buf = br.readLine();
								if (buf == null)
									break;
								else
									sb.append(buf).append("\n");
							}
							// Each output line gets '\n' appended after readLine strips it, and
							// the whole text is prefixed with "success;".
							return new Object[]{this,new Integer(result),"success;" + sb.toString()};
						} else {
							return new Object[]{this, new Integer(result),"failed"};
						}
					} else {
						return new Object[]{this, new Integer(result),"failed"};
					}
				} catch (Exception e){
					return new Object[]{this, new Integer(2),e.toString()};
				}
			}
		}
		/**
		 * Passes straight through to AsyncTask.cancel. release() calls it with
		 * mayInterruptIfRunning set to false.
		 */
		public boolean eancel(boolean mayInterruptIfRunning){
			return super.cancel(mayInterruptIfRunning);
		}
		public boolean release(){
			return release(false);
		}
		public boolean release(boolean mayInterruptIfRunning){
			return eancel(mayInterruptIfRunning);
		}
		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// The result array is spread into the callback's arguments, so Lua receives (task,
			// code, text), and only when the task was not cancelled.
			if (!isCancelled())
				try
				{
					mCallback.call((Object[])result);
				}
				catch (Exception e)
				{
					// If the Lua callback throws, the message goes to the object named print in
					// the callback's Lua state and is logged under tag "lua". A failure of print
					// itself is swallowed.
					try
					{
						mCallback.getLuaState().getLuaObject("print").call(new Object[]{e.getMessage()});
					}
					catch (Exception x2)
					{}
					Log.d("lua", e.getMessage());
				}
		}
	}
	
	/**
	 * Performs one HTTP request per instance. Per-request values (URL, method, cookie, charset,
	 * headers, callback) are instance fields, while connection settings are static and shared.
	 */
	public static class JHttpTask extends AsyncTask
	{
		/**
		 * Type codes accepted by setProxy and setRedirection.
		 */
		public static final int HTTP = 0;
        public static final int DIRECT = 1;
        public static final int SOCKS = 2;
		private LuaObject mCallback;
		private String mUrl;
		private String mCookie;
		private String mMethod;
		private String mCharset;
		private HashMap<String,String> mHeader;
		/**
		 * The last connection opened by any task. doInBackground nulls it at the start and then
		 * reassigns it, so getHttpURLConnection reflects only the most recent request.
		 */
		private static HttpURLConnection conn;
		private static int connectTimeout = 8000;//Milliseconds
		private static int readTimeout = 8000;//Milliseconds
		private static boolean followRedirects = true;//设置是否根据重定向再次发出数据请求
		/**
		 * With HTTP, a followRedirects value of false lasts one request before being reset to
		 * true. Any other mode keeps the value until it is changed.
		 */
		private static int redirectMode = HTTP;
		private static LuaObject errorCallback;
		
		private static String proxyHost;
		private static String proxyUser;
		private static String proxyPassword;
		/**
		 * Zero until setProxy or stopProxy runs. stopProxy stores -1, which the proxy check in
		 * doInBackground treats as no proxy.
		 */
		private static int port;
		private static boolean proxyBasic = false;//For HTTP
		private static boolean trustAll = false;
		private static Proxy.Type proxyType;
		/**
		 * Used only when no explicit proxy was built. null means openConnection() with no
		 * argument, and Proxy.NO_PROXY means a direct connection.
		 */
		private static Proxy defaultProxy;
		
		private static final HostnameVerifier DO_NOT_VERIFY =new AllowAllHostnames();
		/**
		 * Rebuilt by trustAllHosts on each request that has trustAll set, then given to HTTPS
		 * connections together with DO_NOT_VERIFY.
		 */
		private static SSLSocketFactory trustAllFactory;
		public static HttpURLConnection getHttpURLConnection(){
			return conn;
		}
		public static void setConnectTimeout(int milliSeconds){
			// Non-positive values are ignored, so the previous timeout (8000 ms by default) stays.
			if (milliSeconds > 0)
				connectTimeout = milliSeconds;
		}
		public static void setReadTimeout(int milliSeconds){
			if (milliSeconds > 0)
				readTimeout = milliSeconds;
		}
		public static boolean setRedirection(int mode,boolean followRedirects){
			redirectMode = mode;
			JHttpTask.followRedirects = followRedirects;
			return JHttpTask.followRedirects;
		}
		public static void setError(LuaObject errorCallback){
			JHttpTask.errorCallback = errorCallback;
		}
		public static void setProxy(int type,String HostOrIP, int port,String user,String passwd,boolean basic) {
			// For example, type 2 (SOCKS) maps to Proxy.Type.SOCKS, while an unknown code such as
			// 7 falls back to Proxy.Type.HTTP.
			switch(type) {
				case HTTP:
					proxyType = Proxy.Type.HTTP;
					break;
				case DIRECT:
					proxyType = Proxy.Type.DIRECT;//直连代理
					break;
				case SOCKS:
					proxyType = Proxy.Type.SOCKS;
					break;
				default:
					proxyType = Proxy.Type.HTTP;
					break;
			}
			proxyHost = HostOrIP;
			JHttpTask.port = port;
			proxyUser = user;
			proxyPassword = passwd;
			proxyBasic = basic;
		}
		public static Object[] getProxy() {
			// Returns the values in the order type, host, port, user, password, basic flag, boxing
			// the primitives.
			return new Object[] {proxyType,proxyHost,new Integer(port),proxyUser,proxyPassword,new Boolean(proxyBasic)};
		}
		public static void stopProxy(boolean direct){
			// Clearing the host and setting port to -1 both fail the proxy check in
			// doInBackground, so no Proxy is built until setProxy runs again.
			proxyType = Proxy.Type.HTTP;
			proxyHost = null;
			port = -1;
			proxyUser = null;
			proxyPassword = null;
			proxyBasic = false;
			if (direct)
				defaultProxy = Proxy.NO_PROXY;//设置代理类型
			else 
				defaultProxy = null;
		}
		public static void stopCertificate(){
			trustAll = true;
		}
		public static boolean getCertificate(){
			
			return trustAll;
		}
		/**
		 * Only stores the values; nothing touches the network until execute runs doInBackground. A
		 * null charset is replaced with UTF-8 there.
		 */
		public JHttpTask(String url,String method,String cookie,String charset,HashMap<String,String> header,LuaObject callback){
			mUrl = url;
			mMethod = method;
			mCookie = cookie;
			mCharset = charset;
			mHeader = header;
			mCallback = callback;
		}
		private final static int BUFFER_SIZE = 1024*1024;
		/**
		 * Copies in 1 MiB chunks until read returns -1, then closes both streams. Any exception is
		 * reported to errorCallback and logged, and the false result makes doInBackground return
		 * {-1, "Download failed!"}.
		 */
		private static boolean copyFile(InputStream in, OutputStream out) {
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int bytesRead = -1;
				while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
				}
				in.close();
				out.close();
				return true;
			} catch (Exception e){
				try {
					if (errorCallback != null)
						errorCallback.call(new Object[]{e.getMessage()});
				}
				catch (Exception e2) {
					e2.printStackTrace();
				}
				Log.d("lua", e.getMessage());
				e.printStackTrace();
			}
			return false;
		}
		/**
		 * checkClientTrusted and checkServerTrusted have empty bodies, so no certificate chain is
		 * rejected. This manager is used only when trustAll is set.
		 */
		static class TrustAllManager implements X509TrustManager
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		}

		/**
		 * verify returns true for any host name.
		 */
		static class AllowAllHostnames implements HostnameVerifier
		{
			public boolean verify(String name,SSLSession session)
			{
				return true;
			}
		}
		/**
		 * Builds a TLS SSLContext from TrustAllManager. If that fails, the error is reported and
		 * trustAllFactory keeps whatever value it had before.
		 */
		private static void trustAllHosts()
		{
			TrustManager[] tm = new TrustManager[] { new TrustAllManager()};
			SSLContext sc;
			try {
				sc = SSLContext.getInstance("TLS");
	
				sc.init(null, tm, new SecureRandom());
				trustAllFactory = sc.getSocketFactory();
			} catch (Exception e){
				try {
					if (errorCallback != null)
						errorCallback.call(new Object[]{e.getMessage()});
				}
				catch (Exception e2) {
					e2.printStackTrace();
				}
				Log.d("lua", e.getMessage());
				e.printStackTrace();
			}
		}
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Reset so that getHttpURLConnection does not return the previous task's connection
			// while this one is being set up.
			conn = null;
			Proxy proxy = null;
			if (isCancelled()) {
				// A task already cancelled returns -1 with "Active stop!".
				return new Object[]{new Integer(-1), "Active stop!"};
			} else {
				try {
					try {
						// A proxy is built only when a type and host exist, the host is not the
						// literal string "null" and port is not -1. A failure here, such as a port
						// outside 0..65535, is reported to errorCallback and the request continues
						// without a proxy.
						if (proxyType != null && proxyHost != null && !"null".equals(proxyHost) && port != -1) {
							proxy = new Proxy(proxyType,new InetSocketAddress(proxyHost,port));
						}
					} catch (Exception err) {
						proxy = null;
						try {
							if (errorCallback != null)
								errorCallback.call(new Object[]{err.getMessage()});
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						Log.d("lua", err.getMessage());
						err.printStackTrace();
					}
					if (trustAll)trustAllHosts();
					URL url = new URL(mUrl);
					boolean ssl = url.getProtocol().toLowerCase().equals("https");
					// Connection choice: an explicit proxy first, else defaultProxy when stopProxy
					// set one, else the system default. In each case, HTTPS with trustAll gets
					// DO_NOT_VERIFY and trustAllFactory.
					if (proxy != null) {
						if (trustAll && ssl) {
							conn = (HttpsURLConnection)url.openConnection(proxy);//代理访问ssl
							((HttpsURLConnection)conn).setHostnameVerifier(DO_NOT_VERIFY);
							((HttpsURLConnection)conn).setSSLSocketFactory(trustAllFactory);
						} else {
							conn = (HttpURLConnection)url.openConnection(proxy);
						}
					} else if (defaultProxy != null) {
						if (trustAll && ssl) {
							conn = (HttpsURLConnection)url.openConnection(defaultProxy);//代理访问ssl
							((HttpsURLConnection)conn).setHostnameVerifier(DO_NOT_VERIFY);
							((HttpsURLConnection)conn).setSSLSocketFactory(trustAllFactory);
						} else {
							conn = (HttpURLConnection)url.openConnection(defaultProxy);
						}
					} else {
						if (trustAll && ssl) {
							conn = (HttpsURLConnection)url.openConnection();//普通访问ssl
							((HttpsURLConnection)conn).setHostnameVerifier(DO_NOT_VERIFY);
							((HttpsURLConnection)conn).setSSLSocketFactory(trustAllFactory);
						} else {
							conn = (HttpURLConnection)url.openConnection();
						}
					}
					// Example: after setRedirection(HTTP, false), the next request does not follow
					// redirects and followRedirects returns to true, so the request after it
					// follows them again.
					conn.setInstanceFollowRedirects(followRedirects);
					if (redirectMode == HTTP)
						followRedirects = true;
					conn.setConnectTimeout(connectTimeout);
					conn.setReadTimeout(readTimeout);
					// Sets the process-wide default for new HttpURLConnection instances. This
					// connection uses the per-instance value set above.
					HttpURLConnection.setFollowRedirects(true);
					conn.setDoInput(true); 
					conn.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.5");
					
					// Clearing the flag here makes stopCertificate apply to a single request,
					// including when that request later fails.
					trustAll = false;
					if (proxyUser != null && proxyPassword != null && proxyUser != "null" && proxyPassword != "null") {
						// When proxyBasic is false, a process-wide Authenticator supplies the
						// credentials when challenged. When true, they go up front in a
						// Proxy-authorization header: user "u" and password "p" give "Basic dTpw".
						if (!proxyBasic) {
							Authenticator.setDefault(new BasicAuthenticator(proxyUser, proxyPassword));
						} else {
							String auth = Base64.getEncoder().encodeToString((proxyUser + ":" + proxyPassword).getBytes());
							conn.setRequestProperty("Proxy-authorization", "Basic " + auth);
						}
					}
					
					// This charset goes into Accept-Charset, decodes the response body and encodes
					// a String or Map request body. UTF-8 is the fallback.
					if (mCharset == null)mCharset = "UTF-8";
					conn.setRequestProperty("Accept-Charset",mCharset);
					if (mCookie != null)
						conn.setRequestProperty("Cookie",mCookie);
					// Order matters because setRequestProperty replaces an existing value: global
					// headers override the built-in ones, and per-request headers override both.
					if (sHeader != null){
						for (Map.Entry<String,String> entry:sHeader.entrySet()){
							conn.setRequestProperty(entry.getKey(),entry.getValue());
						}
					}
					if (mHeader != null){
						for (Map.Entry<String,String> entry:mHeader.entrySet()){
							conn.setRequestProperty(entry.getKey(),entry.getValue());
						}
					}
					// setRequestMethod must run before connect. The JHttp builders always pass a
					// method.
					if (mMethod != null)
						conn.setRequestMethod(mMethod);
					// Only non-GET requests with a param send a body, and mData must be set before
					// connect so Content-length is known. An unsupported param leaves mData null,
					// and the outer catch then returns {-1, message}.
					if (!"GET".equals(mMethod) && params.length != 0) {
						mData = formatData(params);
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-length", "" + mData.length);
					}
					conn.connect();
					// A GET with a param is a download: parent directories are created, the body
					// is written to the file, and the callback gets {code, header map} instead of
					// text.
					if ("GET".equals(mMethod) && params.length != 0) {
						File file = new File((String)params[0]);
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}
						InputStream in = conn.getInputStream();
						FileOutputStream os = new FileOutputStream(file);
						if (!copyFile(in,os))
							return new Object[]{new Integer(-1), "Download failed!"};
						return new Object[]{new Integer(conn.getResponseCode()),conn.getHeaderFields()};
					} else {
						// For POST and PUT the body is written after connect, and getResponseCode
						// below completes the exchange.
						if (params.length != 0) {
							conn.getOutputStream().write(mData);
						}
						if (isCancelled()) {
							return new Object[]{new Integer(-1), "Active stop!"};
						}
						if (conn != null) {
							int retCode = conn.getResponseCode();
							Map<String,List<String>> retHeadMap = conn.getHeaderFields();
							// Status codes 200 to 399 read the body. Any other code, for example
							// 404, returns {code, response message, null, headers} without reading
							// a body.
							if (retCode >= 200 && retCode < 400) {
								String contentEncoding = conn.getContentEncoding();
								List<String> cookies = null;
								// Header names are matched case-insensitively. If several keys
								// match, the last one iterated wins.
								for (Map.Entry<String,List<String>> entry:retHeadMap.entrySet()) {
									if ("Set-Cookie".equalsIgnoreCase(entry.getKey()))
										cookies = entry.getValue();
								}
								StringBuffer sb = new StringBuffer();
								// Example: Set-Cookie values "a=1; Path=/" and "b=2" become "a=1;
								// Path=/;b=2;".
								if (cookies != null) {
									for (String cookie:cookies) {
										sb.append(cookie).append(";");
									}
								}
								InputStream in = conn.getInputStream();
								BufferedReader br = new BufferedReader(new InputStreamReader(in,mCharset));
								StringBuffer bf = new StringBuffer();
								String tempString = null;
								// readLine strips line endings and each line gets '\n' appended,
								// so CRLF bodies come back with LF and a non-empty body always
								// ends in '\n'. A cancel stops reading early.
								while ((tempString = br.readLine()) != null) {
									if (isCancelled()) {
										break;
									}
									bf.append(tempString).append('\n');
								}
								in.close();
								// Success result: {code, body text, joined cookies, header map}.
								// onPostExecute spreads it into the Lua callback's arguments.
								return new Object[]{new Integer(retCode), new String(bf),sb.toString(),retHeadMap};
							} else {
								return new Object[]{new Integer(retCode), conn.getResponseMessage(),null,retHeadMap};
							}
						} else {
							return new Object[]{new Integer(-1), "Unknown error,stopped!"};
						}
					}
				} catch (Exception err) {
					// Any failure, such as a malformed URL, a timeout or a refused connection,
					// ends as {-1, exception message}. errorCallback is not called here.
					err.printStackTrace();
					return new Object[]{new Integer(-1), err.getMessage()};
				}
			}
		}
		/**
		 * Request body bytes, filled by formatData before connect and written after it.
		 */
		private byte[] mData;
		/**
		 * Accepts exactly one param: a String encoded in mCharset, a byte array used as is, a File
		 * read fully, or a Map turned into key=value pairs. Any other count or type gives null.
		 */
		private byte[] formatData(Object[] params) throws UnsupportedEncodingException, IOException {
			byte[] data = null;
			if (params.length == 1) {
				Object param = params[0];
				if (param instanceof String) {
					data = ((String)param).getBytes(mCharset);
				} else if (param.getClass().getComponentType() == byte.class) {
					data = (byte[])param;
				} else if (param instanceof File) {
					data = readAll(new FileInputStream((File)param));
				} else if (param instanceof Map) {
					data = formatData((Map)param);
				}
			}
			return data;
		}
		/**
		 * Joins entries as key=value& with no URL encoding and a trailing '&'. For example, {a=1,
		 * b=x y} yields "a=1&b=x y&", in the map's iteration order.
		 */
		private byte[] formatData(Map map) throws UnsupportedEncodingException {
			StringBuilder sb = new StringBuilder();
			Map<String,String> post = map;
			for (Map.Entry<String,String> entry:post.entrySet()) {
				sb.append(entry.getKey() + "=" + entry.getValue() + "&");
			}
			return sb.toString().getBytes(mCharset);
		}
		/**
		 * Reads until end of stream into a growing buffer and returns all the bytes read.
		 */
		private static byte[] readAll(InputStream in)throws IOException  {
			ByteArrayOutputStream os = new ByteArrayOutputStream(1024 * 4);
			byte[] buffer = new byte[34];
			int n = -1;
			while ( -1 != (n = in.read(buffer))) {
				os.write(buffer, 0, n);
			}
			byte[] bytes = os.toByteArray();
			os.close();
			return bytes;
		}
		
		/**
		 * Returns the same user and password for every authentication request.
		 */
		private static class BasicAuthenticator extends Authenticator{
			private String user = "";
			private String password = "";
			public BasicAuthenticator(String user, String password) {
				this.user = user;
				this.password = password;
			}
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password.toCharArray());
			}
		}
		
		/**
		 * The same pass-through as in PingHttpTask: release() cancels without interrupting.
		 */
		public boolean eancel(boolean mayInterruptIfRunning){
			return super.cancel(mayInterruptIfRunning);
		}
		public boolean release(){
			return release(false);
		}
		public boolean release(boolean mayInterruptIfRunning){
			return eancel(mayInterruptIfRunning);
		}
		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// The callback runs only when the task was not cancelled. A callback that throws is
			// reported through Lua print and logged, never rethrown.
			if (!isCancelled())
			try
			{
				mCallback.call((Object[])result);
			}
			catch (Exception e)
			{
				try
				{
					mCallback.getLuaState().getLuaObject("print").call(new Object[]{e.getMessage()});
				}
				catch (Exception x2)
				{}
				Log.d("lua", e.getMessage());
			}
		}
	}
}
