// Stand-in for the Eskyfun channel SDK's chat filter, which this machine lacks.
package com.eskyfun.wordsmasking;

/**
 * Receives a chat message that must be shielded.
 */
public interface ChatMaskingShieldCallback {
    void OnShielded(String msg);
}
