package com.taltatia.yeschef;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
