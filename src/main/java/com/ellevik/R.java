package com.ellevik;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int launch_background = 2131165310;
    public static int background = 2131165267;
    public static int android12splash = 2131165266;
    public static int splash = 2131165327;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131755174;
    public static int NormalTheme = 2131755175;
  }

  public static final class string {
    private string() {}

    public static int default_web_client_id = 2131689534;
    public static int gcm_defaultSenderId = 2131689541;
    public static int google_api_key = 2131689542;
    public static int google_app_id = 2131689543;
    public static int google_crash_reporting_api_key = 2131689544;
    public static int google_storage_bucket = 2131689545;
    public static int project_id = 2131689623;
  }
}
