package de.telsalix.jaytrxpoc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.telsalix.jaytrxpoc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "poc";
  public static final int VERSION_CODE = 390;
  public static final String VERSION_NAME = "1.0.99.86";
  public static final boolean PLAY = false;
}
