// Stand-in for the host's net.minecraftforge.event.level.LevelEvent.
package net.minecraftforge.event.level;

public class LevelEvent {
}
