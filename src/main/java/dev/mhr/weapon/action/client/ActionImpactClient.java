/*
 * Adds a short camera pitch kick for the local player when the server reports an impact on them.
 * receive records a start time in partial ticks and a duration, and the camera hook adds an offset
 * that rises and then decays over duration plus 2 ticks.
 */
package dev.mhr.weapon.action.client;

import dev.mhr.weapon.action.ActionNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ActionImpactClient {
    private static LocalPlayer actor;
    private static float start;
    private static int duration;

    public static void receive(ActionNetwork.Impact message) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Ignores impacts whose entity id, UUID or dimension doesn't match the local player.
        if (player == null || player.m_19879_() != message.entity()
                || !player.m_20148_().equals(message.uuid())
                || !player.m_9236_().m_46472_().m_135782_().equals(message.dimension())) return;
        actor = player;
        start = player.f_19797_ + mc.m_91296_();
        // Duration is clamped to 1 to 4 ticks; for example, 10 becomes 4.
        duration = Math.max(1, Math.min(4, message.ticks()));
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        if (actor == null || mc.f_91074_ != actor || mc.m_91104_()
                || !mc.f_91066_.m_231830_().m_231551_()) return;
        float age = actor.f_19797_ + mc.m_91296_() - start;
        if (age < 0 || age > duration + 2) return;
        // Sine swing times a linear decay. With duration 4 at age 0.5, the sine gives about 0.99
        // and the decay 0.92, so pitch rises by about 0.91 times 0.88, roughly 0.80.
        float envelope = (float) Math.sin(age * Math.PI * 0.9) * (1.0F - age / (duration + 2));
        event.setPitch(event.getPitch() + envelope * 0.22F * duration);
    }

    private ActionImpactClient() {}
}
