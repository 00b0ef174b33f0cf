/*
 * Clears the motion cache on each resource reload and when the server stops, so loops are re-read
 * from current data.
 */
package dev.mhr.endemic;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EndemicResources {
  private EndemicResources(){}
  /**
   * Registers a listener that only empties the cache on each reload.
   */
  @SubscribeEvent public static void reload(AddReloadListenerEvent e){e.addListener((ResourceManagerReloadListener)r->EndemicMotion.clear());}
  @SubscribeEvent public static void stop(ServerStoppedEvent e){EndemicMotion.clear();}
}
