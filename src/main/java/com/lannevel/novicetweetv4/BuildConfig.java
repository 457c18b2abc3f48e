package com.lannevel.novicetweetv4;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
