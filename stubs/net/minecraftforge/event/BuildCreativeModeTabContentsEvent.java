// Stand-in for the host's net.minecraftforge.event.BuildCreativeModeTabContentsEvent.
package net.minecraftforge.event;

public class BuildCreativeModeTabContentsEvent {
}
