package cn.garritra.agent.dev;

public final class R {
  private R() {}
  public static final class drawable {
    public static int novo_opening_mark = 2131230854;
    public static int novo_starting_window = 2131230855;
    public static int novo_system_splash_icon = 2131230856;
    public static int rn_edit_text_material = 2131230861;
    public static int src_assets_lucide_back = 2131230862;
    public static int src_assets_lucide_camera = 2131230863;
    public static int src_assets_lucide_check = 2131230864;
    public static int src_assets_lucide_close = 2131230865;
    public static int src_assets_lucide_compose = 2131230866;
    public static int src_assets_lucide_computer = 2131230867;
    public static int src_assets_lucide_copy = 2131230868;
    public static int src_assets_lucide_down = 2131230869;
    public static int src_assets_lucide_file = 2131230870;
    public static int src_assets_lucide_folder = 2131230871;
    public static int src_assets_lucide_image = 2131230872;
    public static int src_assets_lucide_library = 2131230873;
    public static int src_assets_lucide_link = 2131230874;
    public static int src_assets_lucide_menu = 2131230875;
    public static int src_assets_lucide_moon = 2131230876;
    public static int src_assets_lucide_more = 2131230877;
    public static int src_assets_lucide_pause = 2131230878;
    public static int src_assets_lucide_plus = 2131230879;
    public static int src_assets_lucide_refresh = 2131230880;
    public static int src_assets_lucide_search = 2131230881;
    public static int src_assets_lucide_shield = 2131230882;
    public static int src_assets_lucide_stop = 2131230883;
    public static int src_assets_lucide_sun = 2131230884;
    public static int src_assets_lucide_user = 2131230885;
    public static int src_assets_openingwordmark = 2131230886;
    private drawable() {}
  }
  public static final class integer {
    public static int react_native_dev_server_port = 2131361797;
    private integer() {}
  }
  public static final class style {
    public static int AppTheme = 2131755015;
    public static int NovoLaunchTheme = 2131755177;
    private style() {}
  }
  public static final class string {
    public static int app_name = 2131689501;
    public static int react_native_dev_server_ip = 2131689586;
    private string() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_dark = 2131558401;
    public static int ic_launcher_round = 2131558402;
    private mipmap() {}
  }
  public static final class xml {
    public static int library_file_paths = 2131886081;
    public static int novo_profile_network_security = 2131886082;
    private xml() {}
  }
  public static final class color {
    public static int novo_opening_background = 2131099731;
    public static int novo_opening_gold_0 = 2131099732;
    public static int novo_opening_gold_1 = 2131099733;
    public static int novo_opening_gold_2 = 2131099734;
    public static int novo_opening_gold_3 = 2131099735;
    private color() {}
  }
  public static final class raw {
    public static int keep = 2131623936;
    private raw() {}
  }
}
