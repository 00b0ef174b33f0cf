// Stand-in for the host's net.minecraft.world.BossEvent.
package net.minecraft.world;

public class BossEvent {
}
