package com.garrivik.launcher;

/**
 * R — Android resource identifier class.
 * <p>
 * Contains integer identifiers for the project's resources (colors, drawables,
 * fonts, mipmaps, strings, styles and XML files), referenced in Java source via
 * {@code R.drawable.*}, {@code R.string.*}, {@code R.color.*} and so on.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int icon_navy = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int decima_d = 0x7f040000;
    public static int decima_d_outline = 0x7f040001;
    public static int ic_launcher_foreground = 0x7f040008;

    private drawable() {}
  }

  public static final class font {
    public static int montserrat_extrabold = 0x7f050000;
    public static int montserrat_semibold = 0x7f050001;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0001;

    private string() {}
  }

  public static final class style {
    public static int Theme_DecimaLauncher = 0x7f0c000a;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0e0000;

    private xml() {}
  }
}
