// Stand-in for the Eskyfun channel SDK (sign-in, billing, chat filter), which this machine lacks.
package com.eskyfun.sdk.interf;

/**
 * Told how EskyfunSDK.init ended.
 */
public interface InitializeListener {
    void onInitializeSuccess();

    void onInitializeFailure(String reason);
}
