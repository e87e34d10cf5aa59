package tr.com.syvotia.mesaj;

/**
 * Derleme-zamani sabitleri.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tr.com.syvotia.mesaj";
  public static final String BUILD_TYPE = "release";
  public static final String APP_URL = "https://app.example/";
  /** Sunucu adresi; -Dmesaj.api ile bu makineye yöneltilebilir. */
  public static final String API_URL = System.getProperty("mesaj.api", "https://mesaj.example/");
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "3.0.0";
}
