package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity, the host this project plugs into. The engine
 * itself is not here: this is a plain Activity, so the game's Android layer runs under its host.
 */
public class UnityPlayerActivity extends Activity {
}
