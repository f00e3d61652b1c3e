package city.minda.app;

public final class R {
   private R() {}

   public static final class color {
      public static int ic_launcher_background = 2131034168;
      public static int minda_bg_dark = 2131034181;
      public static int minda_bg_light = 2131034182;
      public static int minda_blue = 2131034183;
      public static int minda_blue_dark = 2131034184;
      public static int minda_muted_dark = 2131034185;
      public static int minda_muted_light = 2131034186;
      public static int minda_surface_dark = 2131034187;
      public static int minda_surface_light = 2131034188;
      public static int minda_text_dark = 2131034189;
      public static int minda_text_light = 2131034190;
      public static int minda_yellow = 2131034191;

      private color() {}
   }

   public static final class drawable {
      public static int bg_add_fab = 2131165264;
      public static int bg_lang_pill = 2131165265;
      public static int bg_retry_btn = 2131165266;
      public static int ic_add = 2131165277;
      public static int ic_back = 2131165278;
      public static int ic_fav = 2131165285;
      public static int ic_home = 2131165286;
      public static int ic_launcher_background = 2131165287;
      public static int ic_launcher_foreground = 2131165288;
      public static int ic_moon = 2131165289;
      public static int ic_profile = 2131165290;
      public static int ic_search = 2131165291;
      public static int ic_share = 2131165292;
      public static int ic_sun = 2131165293;
      public static int splash = 2131165308;
      public static int splash_logo = 2131165309;

      private drawable() {}
   }

   public static final class id {
      public static int bottomDivider = 2131230786;
      public static int bottomNavBar = 2131230787;
      public static int btnBack = 2131230788;
      public static int btnLang = 2131230789;
      public static int btnRetry = 2131230790;
      public static int btnShare = 2131230791;
      public static int btnTheme = 2131230792;
      public static int icoAdd = 2131230825;
      public static int icoFav = 2131230826;
      public static int icoHome = 2131230827;
      public static int icoProfile = 2131230828;
      public static int icoSearch = 2131230829;
      public static int imgLogo = 2131230834;
      public static int lblAdd = 2131230837;
      public static int lblFav = 2131230838;
      public static int lblHome = 2131230839;
      public static int lblProfile = 2131230840;
      public static int lblSearch = 2131230841;
      public static int mindaWebView = 2131230849;
      public static int navAdd = 2131230851;
      public static int navFav = 2131230852;
      public static int navHome = 2131230853;
      public static int navProfile = 2131230854;
      public static int navSearch = 2131230855;
      public static int offlineOverlay = 2131230863;
      public static int progressBar = 2131230866;
      public static int rootContainer = 2131230874;
      public static int swipeRefresh = 2131230904;
      public static int topAppBar = 2131230929;
      public static int txtBrandDot = 2131230931;
      public static int txtBrandMain = 2131230932;
      public static int txtOfflineSub = 2131230933;
      public static int txtOfflineTitle = 2131230934;

      private id() {}
   }

   public static final class layout {
      public static int activity_main = 2131427356;

      private layout() {}
   }

   public static final class mipmap {
      public static int ic_launcher = 2131492864;
      public static int ic_launcher_foreground = 2131492865;
      public static int ic_launcher_round = 2131492866;

      private mipmap() {}
   }

   public static final class string {
      public static int app_name = 2131558428;
      public static int custom_url_scheme = 2131558436;
      public static int package_name = 2131558438;
      public static int title_activity_main = 2131558441;

      private string() {}
   }

   public static final class style {
      public static int AppTheme = 2131623941;
      public static int AppTheme_NoActionBar = 2131623942;
      public static int AppTheme_NoActionBarLaunch = 2131623943;

      private style() {}
   }

   public static final class xml {
      public static int config = 2131755008;
      public static int file_paths = 2131755009;

      private xml() {}
   }
}
