package de.telsalix.jaytrxpoc;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f050035;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_bg=0x7f07005d;
    public static int ic_launcher_foreground=0x7f07005e;
    public static int ic_launcher_mono=0x7f07005f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;
    public static int ic_launcher_round=0x7f0c0001;
  }

  public static final class raw {
    private raw() {}

    public static int globalsignr6=0x7f0d0000;
    public static int isrgrootx1=0x7f0d0001;
    public static int ptt_blip=0x7f0d0002;
    public static int ptt_motorola=0x7f0d0003;
    public static int ptt_sepura=0x7f0d0004;
    public static int ptt_sepura_radio=0x7f0d0005;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0e001c;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f110000;
    public static int network_security_config=0x7f110001;
  }
}
