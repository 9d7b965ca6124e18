package com.obvifen.base_lib;

/**
 * Sends a message to the game. The base library does not know the engine: the sender is handed in
 * by init, and until then a message is only logged.
 */
public class CallbackToGame {
    private static final String TAG = "[Base]CallbackToGame";

    public interface Sender {
        void send(String func, String msg);
    }

    private static Sender mSender;

    public static void init(Sender sender) {
        mSender = sender;
    }

    public static void send(String func, String msg) {
        QLog.Log(TAG, "send " + func + ": " + msg);
        if (mSender != null) {
            mSender.send(func, msg);
        }
    }
}
