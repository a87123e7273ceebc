package com.example.cifsproxyclient;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
