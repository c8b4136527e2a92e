// Stand-in for the host app's Lua binding (com.luajava), which no registry serves: it hands the work to LuaJ.
package com.luajava;

import org.luaj.vm2.Globals;

public class LuaState {
	private final Globals globals;

	public LuaState(Globals globals) {
		this.globals = globals;
	}

	/**
	 * The global of that name, such as Lua's print.
	 */
	public LuaObject getLuaObject(String name) {
		return new LuaObject(this, globals.get(name));
	}
}
