// Stand-in for the host app's Lua binding (com.luajava), which no registry serves: it hands the work to LuaJ.
package com.luajava;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

public class LuaObject {
	private final LuaState state;
	private final LuaValue value;

	public LuaObject(LuaState state, LuaValue value) {
		this.state = state;
		this.value = value;
	}

	public LuaState getLuaState() {
		return state;
	}

	/**
	 * Calls the Lua function with the Java arguments made Lua values, and gives back its first result.
	 */
	public Object call(Object[] args) {
		LuaValue[] values = new LuaValue[args.length];
		for (int i = 0; i < args.length; i++)
			values[i] = CoerceJavaToLua.coerce(args[i]);
		return CoerceLuaToJava.coerce(value.invoke(values).arg1(), Object.class);
	}
}
