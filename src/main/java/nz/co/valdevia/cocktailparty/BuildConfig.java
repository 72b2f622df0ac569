package nz.co.valdevia.cocktailparty;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "nz.co.valdevia.cocktailparty";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.10";
  // Fields from build type: release
  public static final String BASE_URL = System.getProperty("cocktailparty.baseUrl", "https://app.example");
  public static final String UPDATE_BASE_URL = System.getProperty("cocktailparty.baseUrl", "https://app.example");
}
