package com.example.cvadeal_mobile;

/**
 * Wrapper class that holds all resources that are used from this module.
 *
 * <p>You should use this class to access these resources since they might change their location
 * in R.java (e.g. resource ids might be final in one project but non-final in another.
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_quarotor = 2131165299;
    public static int launch_background = 2131165300;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
  }

  public static final class raw {
    private raw() {}

    public static int message_notification = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 2131624003;
    public static int google_api_key = 2131624004;
    public static int google_app_id = 2131624005;
    public static int google_crash_reporting_api_key = 2131624006;
    public static int google_storage_bucket = 2131624007;
    public static int project_id = 2131624008;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131689633;
    public static int NormalTheme = 2131689634;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131820547;
  }
}
