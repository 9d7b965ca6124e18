/*
 * Application subclass whose onCreate runs only the base Application setup.
 */
package com.obvifen.x3dgame;

import android.app.Application;

public class ShareApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
