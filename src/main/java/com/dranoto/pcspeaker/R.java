package com.dranoto.pcspeaker;

/**
 * Useful classes and methods to enable interaction with this package's packaged resources.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f040002;

    public static int purple_200 = 0x7f040007;

    public static int purple_500 = 0x7f040008;

    public static int purple_700 = 0x7f040009;

    public static int teal_200 = 0x7f04000a;

    public static int teal_700 = 0x7f04000b;

    public static int white = 0x7f04000e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f060007;

    public static int ic_launcher_foreground = 0x7f060008;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;

    public static int ic_launcher_foreground = 0x7f0a0001;

    public static int ic_launcher_round = 0x7f0a0002;
  }

  public static final class string {
    private string() {}

    public static int about_app_version_format = 0x7f0c0000;

    public static int app_name = 0x7f0c0002;

    public static int error_invalidqrcode = 0x7f0c0011;

    public static int error_ip = 0x7f0c0012;

    public static int error_message = 0x7f0c0013;

    public static int error_port = 0x7f0c0014;

    public static int error_retry = 0x7f0c0015;

    public static int help = 0x7f0c0016;

    public static int help_inputorscan = 0x7f0c0017;

    public static int help_step1 = 0x7f0c0018;

    public static int help_step2 = 0x7f0c0019;

    public static int help_step3 = 0x7f0c001a;

    public static int help_visitwebsite = 0x7f0c001b;

    public static int input_ip = 0x7f0c001e;

    public static int input_launch = 0x7f0c001f;

    public static int input_port = 0x7f0c0020;

    public static int input_scanqrcode = 0x7f0c0021;

    /**
     * Ms Store Link
     */
    public static int microsoftstore = 0x7f0c0064;

    public static int title_error = 0x7f0c0071;

    public static int title_help = 0x7f0c0072;

    public static int title_input = 0x7f0c0073;

    public static int web_grant = 0x7f0c0076;

    public static int web_required = 0x7f0c0077;

    public static int website = 0x7f0c0078;
  }

  public static final class style {
    private style() {}

    public static int Theme_PCSpeaker = 0x7f0d000a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0f0000;

    public static int data_extraction_rules = 0x7f0f0001;

    public static int network_security_config = 0x7f0f0002;
  }
}
