package com.drasato.commonlib;

public final class R {
  public static final class drawable {
    public static final int app_counter=0x7f020000;
    public static final int app_filejoinandsplit=0x7f020001;
    public static final int app_recorder=0x7f020002;
    public static final int app_wintaskchanger=0x7f020003;
  }
  public static final class id {
    public static final int tv_top=0x7f0b0043;
  }
  public static final class layout {
	  public static final int advertising=0x7f03000b;
  }
}
