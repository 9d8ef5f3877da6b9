package org.dralara.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int charity_launcher_background = 2131165271;
    public static int charity_launcher_foreground = 2131165272;
    public static int charity_portrait = 2131165273;
    public static int iran_azadi_flags_v4 = 2131165295;
    public static int iran_flag = 2131165296;
    public static int iran_flag_pole_alpha_v53 = 2131165297;
    public static int mirza_logo_v171 = 2131165298;
    public static int mirza_shrine_launcher_v173 = 2131165299;
    public static int organization_input = 2131165312;
    public static int ready_movement224 = 2131165313;
    public static int sayyidah_zaynab_art = 2131165314;
    public static int sayyidah_zaynab_photo = 2131165315;
    public static int urgent_red_bright = 2131165319;
    public static int urgent_red_dim = 2131165320;
    public static int urgent_status = 2131165321;
  }

  public static final class font {
    private font() {}
    public static int estedad = 2131230720;
    public static int estedad_bold = 2131230721;
    public static int estedad_medium = 2131230722;
    public static int estedad_regular = 2131230723;
    public static int uthmanic_hafs = 2131230724;
  }

  public static final class id {
    private id() {}
    public static int urgent_pulse = 2131296432;
    public static int urgent_text = 2131296433;
    public static int urgent_title = 2131296434;
  }

  public static final class layout {
    private layout() {}
    public static int urgent_notification = 2131492903;
    public static int urgent_notification_expanded = 2131492904;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int charity_launcher = 2131558400;
  }

  public static final class raw {
    private raw() {}
    public static int charity_siren = 2131623936;
    public static int charity_siren_1 = 2131623937;
    public static int charity_siren_2 = 2131623938;
    public static int charity_siren_3 = 2131623939;
    public static int charity_siren_4 = 2131623940;
    public static int charity_siren_5 = 2131623941;
    public static int kfgqpc_tafsir_readme = 2131623942;
    public static int quran_ar_catalog = 2131623943;
    public static int quran_ar_sources = 2131623944;
    public static int quran_catalog = 2131623945;
    public static int quran_sources = 2131623946;
    public static int uthmanic_hafs_license = 2131623948;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {}
    public static int CharityButton = 2131755169;
    public static int CharityDialog = 2131755170;
    public static int CharityInput = 2131755171;
    public static int CharityText = 2131755172;
    public static int CharityTheme = 2131755173;
  }
}
