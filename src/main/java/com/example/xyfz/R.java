package com.example.xyfz;

/**
 * Wrapper class for referencing various assets found in this app's APK.
 */
public final class R {
  private R() {}

  /**
   * Class contain references to image assets.
   */
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2131230941;
    public static int ic_launcher_foreground   = 2131230942;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher  = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_round = 2131689474;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 2132082688;
    public static int data_extraction_rules = 2132082689;
    public static int file_paths = 2132082690;
  }
  public static final class raw{
    private raw() {}
    public static int kaiping = 2131820544;
  }

  public static final class color {
    private color() {}

      public static int black = 2131099681;
      public static int white = 2131100399;
  }

  public static final  class string{
    private string() {}

    public static int app_name = 2131886108;
  }

  public static final  class style{
    private style() {}

    public static int Base_Theme_Xyfz = 2131951736;
    public static int Theme_Xyfz = 2131952279;
  }

  public static final class layout{
    private layout() {}

    public static int activity_main = 2131558428;
  }

  public static final class id{
    private id() {}

    public static int bottomImage = 2131361887;
    public static int main = 2131362087;
      public static int playerView = 2131362200;
      public static int wvContainer = 2131362351;

  }
}
