package com.lanvavik.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
