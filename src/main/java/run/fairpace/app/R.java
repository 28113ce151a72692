package run.fairpace.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int base = 2131099681;

    public static int fundo = 2131099716;

    public static int neon = 2131099731;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131230843;

    public static int ic_logo = 2131230844;

    public static int ic_stat_fairpace = 2131230848;

    public static int launch_background = 2131230849;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623966;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131689633;

    public static int NormalTheme = 2131689634;
  }

  public static final class xml {
    private xml() {}

    public static int arquivos_compartilhados = 2131820544;

    public static int regras_backup = 2131820546;
  }
}
