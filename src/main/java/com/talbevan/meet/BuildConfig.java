package com.talbevan.meet;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
