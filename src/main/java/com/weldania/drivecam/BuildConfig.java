package com.weldania.drivecam;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
