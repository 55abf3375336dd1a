package kr.co.telvavex.pro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
