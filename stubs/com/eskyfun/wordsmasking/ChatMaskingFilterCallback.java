// Stand-in for the Eskyfun channel SDK's chat filter, which this machine lacks.
package com.eskyfun.wordsmasking;

/**
 * Receives a chat message after filtering.
 */
public interface ChatMaskingFilterCallback {
    void OnFiltered(String msg);
}
