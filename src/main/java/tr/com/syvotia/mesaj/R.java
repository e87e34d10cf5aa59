package tr.com.syvotia.mesaj;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand = 0x7f050021;
    public static int splash_bg = 0x7f050052;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_notification = 0x7f07005f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
    public static int channel_messages = 0x7f0d0024;
    public static int offline = 0x7f0d0025;
  }

  public static final class style {
    private style() {}

    public static int Theme_NovaMesaj = 0x7f0e0111;
    public static int Theme_NovaMesaj_Splash = 0x7f0e0112;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;
  }
}
