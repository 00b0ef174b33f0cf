// Stand-in for the host's net.minecraftforge.event.entity.living.MobEffectEvent.
package net.minecraftforge.event.entity.living;

public class MobEffectEvent {
}
