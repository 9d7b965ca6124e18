/*
 * Declares one no-argument callback, x3dCallback, for implementers to supply.
 */
package com.obvifen.base_lib;

public interface X3DListener {
    void x3dCallback();
}
