package com.obvifen.x3dgame;

import android.os.Bundle;

import com.obvifen.lib.FirebaseManager;
import com.obvifen.platform.PlatformSdk;

/**
 * Launcher activity: the game activity joined to its channel SDK and push service.
 */
public class MainActivity extends X3DGameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlatformSdk sdk = new PlatformSdk(this);
        PlatformHelper.init(sdk, this);
        FirebaseManager.getInstance().init(this);
    }
}
