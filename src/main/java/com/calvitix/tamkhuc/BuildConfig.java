package com.calvitix.tamkhuc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
