package com.pelnebex.deviant;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
