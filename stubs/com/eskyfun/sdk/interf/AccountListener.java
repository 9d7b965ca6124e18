// Stand-in for the Eskyfun channel SDK (sign-in, billing, chat filter), which this machine lacks.
package com.eskyfun.sdk.interf;

/**
 * Told of sign-in and account changes.
 */
public interface AccountListener {
    void didLoginSuccess(String userId, String loginToken);

    void didLogout();

    void didBindSuccess(String accountID, String loginToken);

    void didAccountDeleted(String accountID);
}
