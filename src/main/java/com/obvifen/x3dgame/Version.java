/*
 * Holds one compile-time integer constant, readable as Version.version.
 */
package com.obvifen.x3dgame;

public class Version {
    public static final int version = 123516;
}
