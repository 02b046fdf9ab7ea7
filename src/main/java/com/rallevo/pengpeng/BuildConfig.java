package com.rallevo.pengpeng;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
