/*
 * Holds a script callback id: toLua sends data to the script function with that id, and
 * finalization asks script code to release it.
 */
package com.obvifen.x3dgame;

public class LuaCallback {
    public String cbid;

    public LuaCallback(String callback) {
        cbid = callback;
    }

    public void toLua(String data){
        PlatformInterfaceManager.Instance().CallScriptFunc(cbid, data);
    }

    @Override
    protected void finalize() {
        if (cbid != null && cbid.length() != 0) {
            //release the script-side callback
            PlatformInterfaceManager.Instance().CallScriptFunc("LuaCallback", cbid);
        }
    }
}
