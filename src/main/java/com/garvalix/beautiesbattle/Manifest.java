/*
 * Holds the fully qualified name of one custom permission as a string constant.
 */
package com.garvalix.beautiesbattle;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.garvalix.beautiesbattle.permission.JPUSH_MESSAGE";
    }
}
