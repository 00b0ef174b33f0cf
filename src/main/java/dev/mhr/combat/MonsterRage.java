/*
 * Builds damage toward a rage roar in persistent data. receive sets RoarPending when the sum
 * crosses a fraction, takeRoar consumes the flag once, and finished clears the state and starts a
 * 200 cooldown checked through ReadyAt.
 */
package dev.mhr.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class MonsterRage {
    private static CompoundTag state(LivingEntity monster) {
        CompoundTag root = monster.getPersistentData(); if (!root.m_128425_("MhrRage", 10)) root.m_128365_("MhrRage", new CompoundTag());
        return root.m_128469_("MhrRage");
    }
    public static boolean receive(LivingEntity monster, float dealt, boolean enraged, float healthFraction) {
        if (monster.m_9236_().f_46443_ || !monster.m_6084_() || !Float.isFinite(dealt) || dealt <= 0) return false;
        // While the monster is enraged or cooling down, damage is thrown away rather than banked,
        // so the next count starts from zero.
        CompoundTag data = state(monster); if (enraged || monster.m_9236_().m_46467_() < data.m_128454_("ReadyAt")) { data.m_128350_("Damage", 0); return false; }
        float total = data.m_128457_("Damage") + dealt;
        // The bar is the m_21233_ value times healthFraction: with 200 and 0.3, hits of 25, 25 and
        // 15 trigger on the third.
        if (total < monster.m_21233_() * healthFraction) { data.m_128350_("Damage", total); return false; }
        data.m_128350_("Damage", 0); data.m_128379_("RoarPending", true); return true;
    }
    public static void finished(LivingEntity monster) { CompoundTag data = state(monster); data.m_128350_("Damage", 0); data.m_128379_("RoarPending", false); data.m_128356_("ReadyAt", monster.m_9236_().m_46467_() + 200); }
    public static boolean takeRoar(LivingEntity monster) { CompoundTag data = state(monster); boolean pending = data.m_128471_("RoarPending"); data.m_128379_("RoarPending", false); return pending; }
    private MonsterRage() {}
}
