/*
 * Lists the creature kinds with a spawn-egg colour each and classifies them as birds or flyers by
 * declaration order.
 */
package dev.mhr.endemic;

import java.util.Locale;

public enum EndemicKind {
  RED_SPIRIBIRD(0xD85C61),ORANGE_SPIRIBIRD(0xF89F47),GREEN_SPIRIBIRD(0x82DA78),
  YELLOW_SPIRIBIRD(0xF2D360),WILD_WIREBUG(0x70DBC9),PUPPET_SPIDER(0xDCC066),STINKMINK(0xE8E7D5);
  public final int color;EndemicKind(int color){this.color=color;}
  /**
   * Lower-case name used for registry names and motion resource paths.
   */
  public String id(){return name().toLowerCase(Locale.ROOT);}
  // The first four constants are the spiribirds.
  public boolean bird(){return ordinal()<4;}
  public boolean flying(){return bird()||this==WILD_WIREBUG;}
}
