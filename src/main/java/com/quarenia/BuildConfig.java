package com.quarenia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
