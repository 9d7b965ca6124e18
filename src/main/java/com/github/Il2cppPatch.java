/*
 * Loads three native libraries in order, then hands the hex string to the native init method.
 */
package com.github;

public class Il2cppPatch {
    public static void InitNativeLibBeforeUnityPlay(String reMapHexStr) {
        System.loadLibrary("main");
        System.loadLibrary("unity");
        System.loadLibrary("il2cpppatch");
        Il2cppPatch.init(reMapHexStr);
    }

    public static native void init(String s);
}
