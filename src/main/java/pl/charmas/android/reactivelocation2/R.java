package pl.charmas.android.reactivelocation2;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int ambientEnabled = 0x7f040039;
    public static final int buttonSize = 0x7f0400a2;
    public static final int cameraBearing = 0x7f0400a7;
    public static final int cameraMaxZoomPreference = 0x7f0400a8;
    public static final int cameraMinZoomPreference = 0x7f0400a9;
    public static final int cameraTargetLat = 0x7f0400aa;
    public static final int cameraTargetLng = 0x7f0400ab;
    public static final int cameraTilt = 0x7f0400ac;
    public static final int cameraZoom = 0x7f0400ad;
    public static final int circleCrop = 0x7f0400ec;
    public static final int colorScheme = 0x7f040138;
    public static final int imageAspectRatio = 0x7f040272;
    public static final int imageAspectRatioAdjust = 0x7f040273;
    public static final int latLngBoundsNorthEastLatitude = 0x7f0402ac;
    public static final int latLngBoundsNorthEastLongitude = 0x7f0402ad;
    public static final int latLngBoundsSouthWestLatitude = 0x7f0402ae;
    public static final int latLngBoundsSouthWestLongitude = 0x7f0402af;
    public static final int liteMode = 0x7f040312;
    public static final int mapType = 0x7f040318;
    public static final int scopeUris = 0x7f0403f7;
    public static final int uiCompass = 0x7f040516;
    public static final int uiMapToolbar = 0x7f040517;
    public static final int uiRotateGestures = 0x7f040518;
    public static final int uiScrollGestures = 0x7f040519;
    public static final int uiTiltGestures = 0x7f04051b;
    public static final int uiZoomControls = 0x7f04051c;
    public static final int uiZoomGestures = 0x7f04051d;
    public static final int useViewLifecycle = 0x7f040523;
    public static final int zOrderOnTop = 0x7f040545;
  }

  public static final class drawable {
    private drawable() {}

    public static final int common_full_open_on_phone = 0x7f080126;
    public static final int common_google_signin_btn_icon_dark = 0x7f080127;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f080128;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f080129;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f08012a;
    public static final int common_google_signin_btn_icon_disabled = 0x7f08012b;
    public static final int common_google_signin_btn_icon_light = 0x7f08012c;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f08012d;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f08012e;
    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f08012f;
    public static final int common_google_signin_btn_text_dark = 0x7f080130;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f080131;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f080132;
    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f080133;
    public static final int common_google_signin_btn_text_disabled = 0x7f080134;
    public static final int common_google_signin_btn_text_light = 0x7f080135;
    public static final int common_google_signin_btn_text_light_focused = 0x7f080136;
    public static final int common_google_signin_btn_text_light_normal = 0x7f080137;
    public static final int common_google_signin_btn_text_light_normal_background = 0x7f080138;
    public static final int googleg_disabled_color_18 = 0x7f08019c;
    public static final int googleg_standard_color_18 = 0x7f08019d;
  }

  public static final class id {
    private id() {}

    public static final int adjust_height = 0x7f090057;
    public static final int adjust_width = 0x7f090058;
    public static final int auto = 0x7f09008c;
    public static final int dark = 0x7f09018f;
    public static final int hybrid = 0x7f0902d1;
    public static final int icon_only = 0x7f0902d4;
    public static final int light = 0x7f09079f;
    public static final int none = 0x7f090a24;
    public static final int normal = 0x7f090a25;
    public static final int satellite = 0x7f090ab5;
    public static final int standard = 0x7f090bd5;
    public static final int terrain = 0x7f090c39;
    public static final int wide = 0x7f090f0b;
  }

  public static final class integer {
    private integer() {}

    public static final int google_play_services_version = 0x7f0a000e;
  }

  public static final class string {
    private string() {}

    public static final int common_google_play_services_enable_button = 0x7f120180;
    public static final int common_google_play_services_enable_text = 0x7f120181;
    public static final int common_google_play_services_enable_title = 0x7f120182;
    public static final int common_google_play_services_install_button = 0x7f120183;
    public static final int common_google_play_services_install_text = 0x7f120184;
    public static final int common_google_play_services_install_title = 0x7f120185;
    public static final int common_google_play_services_notification_ticker = 0x7f120187;
    public static final int common_google_play_services_unknown_issue = 0x7f120188;
    public static final int common_google_play_services_unsupported_text = 0x7f120189;
    public static final int common_google_play_services_update_button = 0x7f12018a;
    public static final int common_google_play_services_update_text = 0x7f12018b;
    public static final int common_google_play_services_update_title = 0x7f12018c;
    public static final int common_google_play_services_updating_text = 0x7f12018d;
    public static final int common_google_play_services_wear_update_text = 0x7f12018e;
    public static final int common_open_on_phone = 0x7f12018f;
    public static final int common_signin_button_text = 0x7f120190;
    public static final int common_signin_button_text_long = 0x7f120191;
  }

  public static final class color {
    private color() {}

    public static final int common_google_signin_btn_text_dark = 0x7f060042;
    public static final int common_google_signin_btn_text_dark_default = 0x7f060043;
    public static final int common_google_signin_btn_text_dark_disabled = 0x7f060044;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f060045;
    public static final int common_google_signin_btn_text_dark_pressed = 0x7f060046;
    public static final int common_google_signin_btn_text_light = 0x7f060047;
    public static final int common_google_signin_btn_text_light_default = 0x7f060048;
    public static final int common_google_signin_btn_text_light_disabled = 0x7f060049;
    public static final int common_google_signin_btn_text_light_focused = 0x7f06004a;
    public static final int common_google_signin_btn_text_light_pressed = 0x7f06004b;
    public static final int common_google_signin_btn_tint = 0x7f06004c;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] LoadingImageView = { 0x7f0400ec, 0x7f040272, 0x7f040273 };
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    public static final int[] MapAttrs = { 0x7f040039, 0x7f04004f, 0x7f0400a7, 0x7f0400a8, 0x7f0400a9, 0x7f0400aa, 0x7f0400ab, 0x7f0400ac, 0x7f0400ad, 0x7f0402ac, 0x7f0402ad, 0x7f0402ae, 0x7f0402af, 0x7f040312, 0x7f040317, 0x7f040318, 0x7f040516, 0x7f040517, 0x7f040518, 0x7f040519, 0x7f04051a, 0x7f04051b, 0x7f04051c, 0x7f04051d, 0x7f040523, 0x7f040545 };
    public static final int MapAttrs_ambientEnabled = 0;
    public static final int MapAttrs_backgroundColor = 1;
    public static final int MapAttrs_cameraBearing = 2;
    public static final int MapAttrs_cameraMaxZoomPreference = 3;
    public static final int MapAttrs_cameraMinZoomPreference = 4;
    public static final int MapAttrs_cameraTargetLat = 5;
    public static final int MapAttrs_cameraTargetLng = 6;
    public static final int MapAttrs_cameraTilt = 7;
    public static final int MapAttrs_cameraZoom = 8;
    public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
    public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
    public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
    public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
    public static final int MapAttrs_liteMode = 13;
    public static final int MapAttrs_mapId = 14;
    public static final int MapAttrs_mapType = 15;
    public static final int MapAttrs_uiCompass = 16;
    public static final int MapAttrs_uiMapToolbar = 17;
    public static final int MapAttrs_uiRotateGestures = 18;
    public static final int MapAttrs_uiScrollGestures = 19;
    public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
    public static final int MapAttrs_uiTiltGestures = 21;
    public static final int MapAttrs_uiZoomControls = 22;
    public static final int MapAttrs_uiZoomGestures = 23;
    public static final int MapAttrs_useViewLifecycle = 24;
    public static final int MapAttrs_zOrderOnTop = 25;
    public static final int[] SignInButton = { 0x7f0400a2, 0x7f040138, 0x7f0403f7 };
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
  }
}
