package it.garnotix.myapplication;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.garnotix.myapplication.tucafe";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tucafeProd";
  public static final int VERSION_CODE = 109;
  public static final String VERSION_NAME = "BraintreeUpdate";
  // Fields from product flavor: tucafeProd
  public static final String FLAVOR_base = "tucafe";
  public static final String FLAVOR_environment = "prod";
  public static final String RELEASE_DATE = "2021/03/29 16:54";
}
