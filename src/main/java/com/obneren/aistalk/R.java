package com.obneren.aistalk;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int android_wear_capabilities = 0x7f030000;
  }

  public static final class color {
    private color() {}

    public static int plai_icon_background = 0x7f0602fa;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800a5;
  }

  public static final class id {
    private id() {}

    public static int chatRecoveryPanel = 0x7f090063;
    public static int chatRecoveryRetry = 0x7f090064;
    public static int chatRecoveryStatus = 0x7f090065;
    public static int progressBar = 0x7f090147;
    public static int swipeRefresh = 0x7f09018c;
    public static int toolbar = 0x7f0901b0;
    public static int webView = 0x7f0901cb;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class raw {
    private raw() {}

    public static int calling = 0x7f100000;
    public static int chat = 0x7f100001;
    public static int chat_short = 0x7f100002;
    public static int plaitalk_message = 0x7f100004;
    public static int plaitalk_quick = 0x7f100005;
    public static int plaitalk_sparkle = 0x7f100006;
    public static int plaitalk_warm = 0x7f100007;
    public static int z_plaitalk_allofme = 0x7f100009;
    public static int z_plaitalk_arcade = 0x7f10000a;
    public static int z_plaitalk_aurora = 0x7f10000b;
    public static int z_plaitalk_bounce = 0x7f10000c;
    public static int z_plaitalk_breeze = 0x7f10000d;
    public static int z_plaitalk_bubble = 0x7f10000e;
    public static int z_plaitalk_crystal = 0x7f10000f;
    public static int z_plaitalk_double = 0x7f100010;
    public static int z_plaitalk_fanfair = 0x7f100011;
    public static int z_plaitalk_laser = 0x7f100012;
    public static int z_plaitalk_marimba = 0x7f100013;
    public static int z_plaitalk_message = 0x7f100014;
    public static int z_plaitalk_p5_text = 0x7f100015;
    public static int z_plaitalk_pizzicato = 0x7f100016;
    public static int z_plaitalk_poketmeroket = 0x7f100017;
    public static int z_plaitalk_pop = 0x7f100018;
    public static int z_plaitalk_power = 0x7f100019;
    public static int z_plaitalk_rizz = 0x7f10001a;
    public static int z_plaitalk_spark = 0x7f10001b;
    public static int z_plaitalk_stardust = 0x7f10001c;
    public static int z_plaitalk_victory = 0x7f10001d;
    public static int z_plaitalk_xylophone = 0x7f10001e;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001c;
    public static int chat_reconnecting = 0x7f11002e;
    public static int chat_retry = 0x7f11002f;
    public static int chat_retry_manually = 0x7f110030;
    public static int gcm_defaultSenderId = 0x7f11004a;
    public static int google_api_key = 0x7f11004b;
    public static int google_app_id = 0x7f11004c;
    public static int google_crash_reporting_api_key = 0x7f11004d;
    public static int google_storage_bucket = 0x7f11004e;
    public static int notification_channel_desc = 0x7f11009b;
    public static int notification_channel_name = 0x7f11009c;
    public static int project_id = 0x7f1100a2;
  }

  public static final class style {
    private style() {}

    public static int Theme_AISTALK = 0x7f12020b;
    public static int Theme_AISTALK_IncomingCall = 0x7f12020c;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f140000;
    public static int network_security_config = 0x7f140001;
  }
}
