package com.renlania.app;

public final class R {
  public static final class xml {
    public static final int file_paths=0x7f060000;
    public static final int network_security_config=0x7f060001;
  }
  public static final class style {
    public static final int AppTheme=0x7f050000;
    public static final int ScanTheme=0x7f050001;
  }
  public static final class string {
    public static final int app_name=0x7f040000;
    public static final int capture_cancel=0x7f040001;
    public static final int capture_failed=0x7f040002;
    public static final int capture_hint=0x7f040003;
    public static final int capture_no_front=0x7f040004;
    public static final int capture_recording=0x7f040005;
    public static final int capture_send=0x7f040006;
    public static final int capture_switch=0x7f040007;
    public static final int scan_album=0x7f040008;
    public static final int scan_album_chooser=0x7f040009;
    public static final int scan_album_open_failed=0x7f04000a;
    public static final int scan_camera_failed=0x7f04000b;
    public static final int scan_camera_unavailable=0x7f04000c;
    public static final int scan_cancel=0x7f04000d;
    public static final int scan_hint=0x7f04000e;
    public static final int scan_no_camera=0x7f04000f;
    public static final int scan_no_preview=0x7f040010;
    public static final int scan_no_qr=0x7f040011;
    public static final int scan_not_friend_qr=0x7f040012;
    public static final int scan_permission=0x7f040013;
    public static final int scan_title=0x7f040014;
    public static final int server_fallback_url=0x7f040015;
    public static final int server_url=0x7f040016;
  }
  public static final class mipmap {
    public static final int ic_launcher=0x7f030000;
  }
  public static final class drawable {
    public static final int ic_camera_flip=0x7f020000;
  }
  public static final class color {
    public static final int app_bg=0x7f010000;
    public static final int brand=0x7f010001;
    public static final int status_bg=0x7f010002;
  }
}
