// Stand-in for the host's net.minecraftforge.eventbus.api.SubscribeEvent.
package net.minecraftforge.eventbus.api;

public @interface SubscribeEvent {
}
