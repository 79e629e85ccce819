package com.garvalix.beautiesbattle;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
