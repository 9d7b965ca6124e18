package com.obvifen.x3dgame;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The engine's player activity as the base library sees it; X3DGameActivity overrides the
 * Activity callbacks through it.
 */
public class BaseLibUnityPlayerActivity extends UnityPlayerActivity {
}
