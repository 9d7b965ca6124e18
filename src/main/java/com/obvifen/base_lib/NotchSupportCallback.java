/*
 * Declares a one-method callback that receives a single float length.
 */
package com.obvifen.base_lib;

public interface NotchSupportCallback {
    void cutoutLengthAndroidP(float length);
}
