package com.obvifen.x3dgame;

import com.obvifen.base_lib.CallbackToGame;
import com.unity3d.player.UnityPlayer;

/**
 * Joins the base library's CallbackToGame to the engine: messages go to the "GameMain" object.
 */
public class SendMsgToUnity {
    public static void init() {
        CallbackToGame.init(new CallbackToGame.Sender() {
            @Override
            public void send(String func, String msg) {
                UnityPlayer.UnitySendMessage("GameMain", func, msg);
            }
        });
    }
}
