package com.obvifen.lib;

import java.util.HashMap;

/**
 * Callback defintition.
 */
public interface IQdPlatformCallback {


    /**
     * fire the callback.
     *
     * @param result response code
     * @param data   response data
     */
    void onCallback(int result, HashMap<String,Object> data);
}
