package com.meldera.kycar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
