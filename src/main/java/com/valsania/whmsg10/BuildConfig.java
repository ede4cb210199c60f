package com.valsania.whmsg10;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
