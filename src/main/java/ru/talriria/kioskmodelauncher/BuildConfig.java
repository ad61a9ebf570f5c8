package ru.talriria.kioskmodelauncher;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
