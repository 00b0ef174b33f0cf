/*
 * Finds entity id host in the current client level and, if it is a living entity, passes the
 * deadline to RideRules.receive; with no level or an unknown id nothing happens.
 */
package dev.mhr.client;

import dev.mhr.hunting.RideRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class RideClockClient {
    public static void receive(int host, long deadline) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity entity = level == null ? null : level.m_6815_(host);
        if (entity instanceof LivingEntity living) RideRules.receive(living, deadline);
    }

    private RideClockClient() {}
}
