package com.meldavik.routinetimer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
