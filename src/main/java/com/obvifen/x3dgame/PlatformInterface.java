/*
 * Declares one platform call: data and a LuaCallback go in, and a string comes out.
 */
package com.obvifen.x3dgame;

public interface PlatformInterface {
	String PlatformFunc(String data,LuaCallback callback);
}
