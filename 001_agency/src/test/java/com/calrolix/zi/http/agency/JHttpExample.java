/*
 * Sends one real GET to the URL passed as the system property url, with a Lua function that prints
 * the status code and body as its callback. get() waits for the background part, and idling the
 * main looper then lets the callback run.
 */
package com.calrolix.zi.http.agency;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.luajava.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.Globals;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: a Lua function as the callback of a GET to -Durl=... (left out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class JHttpExample {
	@Test
	public void get() throws Exception {
		Globals globals = JsePlatform.standardGlobals();
		globals.load("function callback(code, body) print(code, body) end").call();
		JHttp.get(System.getProperty("url"), new LuaState(globals).getLuaObject("callback")).get();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
