package com.solladex.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
