/*
 * Holds one player's wirebug data: recharge slots, where two are usable and a third only while
 * wildTicks is positive, plus the flight phase with its timers and positions. save and read move
 * it to and from NBT, and includeFlight decides whether the flight fields are included. read
 * clamps wildTicks, every slot value and the phase into range.
 */
package dev.mhr.wirebug;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public final class WirebugState {
    public enum Phase { IDLE, CAST, PULL, COAST, HANG }

    /**
     * Recharge lengths in ticks; spend uses the longer one for recovery.
     */
    public static final int RECHARGE = 120;
    public static final int RECOVERY_RECHARGE = 200;

    /** Remaining recharge ticks per slot; the third slot is only usable while wildTicks is positive. */
    public final int[] cooldown = new int[3];
    /** Full recharge length of each slot, saved alongside the cooldowns. */
    public final int[] maximum = {RECHARGE, RECHARGE, RECHARGE};
    public int wildTicks;
    public int slots() { return wildTicks > 0 ? 3 : 2; }

    public Phase phase = Phase.IDLE;
    public int age;
    public int fallGrace;
    public boolean hangUsed;
    public boolean recovery;
    public Vec3 origin = Vec3.f_82478_;
    public Vec3 anchor = Vec3.f_82478_;
    public Vec3 direction = Vec3.f_82478_;
    /**
     * Neither save nor read touches these, so both start at Long.MIN_VALUE and survive reads.
     */
    public long lastRequest = Long.MIN_VALUE, lastAdvance = Long.MIN_VALUE;

    public boolean active() { return phase != Phase.IDLE; }
    /**
     * COAST is active but not pulling.
     */
    public boolean pulling() { return phase == Phase.CAST || phase == Phase.PULL || phase == Phase.HANG; }

    /**
     * For example cooldown {0, 40, 0} counts 1 with wildTicks 0 and 2 while wildTicks is positive.
     */
    public int available() {
        return (cooldown[0] == 0 ? 1 : 0) + (cooldown[1] == 0 ? 1 : 0)
                + (wildTicks > 0 && cooldown[2] == 0 ? 1 : 0);
    }

    public boolean spend(boolean recoveryDuration) {
        return spendSkill(recoveryDuration ? RECOVERY_RECHARGE : RECHARGE);
    }

    /** Spends the first ready slot with the given recharge; values outside 1..1200 are rejected. */
    public boolean spendSkill(int recharge) {
        if (recharge < 1 || recharge > 1200) return false;
        // With wildTicks 0 and cooldown {30, 0, 0}, slot 1 takes the recharge in both arrays; when
        // no slot is ready nothing changes.
        for (int i = 0; i < slots(); i++) if (cooldown[i] == 0) {
            maximum[i] = cooldown[i] = recharge;
            return true;
        }
        return false;
    }

    /**
     * Keeps recovery, the three vectors and all slot data.
     */
    public void stop() { phase = Phase.IDLE; age = 0; fallGrace = 0; hangUsed = false; }
    /**
     * Each phase change restarts age at 0.
     */
    public void phase(Phase next) { phase = next; age = 0; }

    public CompoundTag save(boolean includeFlight) {
        var t = new CompoundTag();
        t.m_128405_("wildTicks", wildTicks);
        for (int i = 0; i < 3; i++) {
            t.m_128405_("cooldown" + i, cooldown[i]);
            t.m_128405_("maximum" + i, maximum[i]);
        }
        if (includeFlight) {
            // The phase is stored by ordinal, so reordering Phase changes what saved values mean.
            t.m_128405_("phase", phase.ordinal()); t.m_128405_("age", age); t.m_128405_("grace", fallGrace);
            t.m_128379_("hang", hangUsed); t.m_128379_("recovery", recovery);
            vector(t, "origin", origin); vector(t, "anchor", anchor); vector(t, "direction", direction);
        }
        return t;
    }

    public void read(CompoundTag t, boolean includeFlight) {
        wildTicks = Math.max(0, Math.min(1800, t.m_128451_("wildTicks")));
        for (int i = 0; i < 3; i++) {
            // Clamped to 1..1200, so a stored 5000 reads as 1200; a tag without that key gets
            // RECHARGE.
            maximum[i] = t.m_128441_("maximum" + i)
                    ? Math.max(1, Math.min(1200, t.m_128451_("maximum" + i))) : RECHARGE;
            // Capped by the maximum just read, so 300 with maximum 200 becomes 200.
            cooldown[i] = Math.max(0, Math.min(maximum[i], t.m_128451_("cooldown" + i)));
        }
        // With includeFlight false the flight fields keep their current values.
        if (includeFlight) {
            // An out-of-range ordinal goes to the nearest phase; for example 9 becomes HANG.
            phase = Phase.values()[Math.max(0, Math.min(Phase.values().length - 1, t.m_128451_("phase")))];
            age = Math.max(0, t.m_128451_("age")); fallGrace = Math.max(0, t.m_128451_("grace"));
            hangUsed = t.m_128471_("hang"); recovery = t.m_128471_("recovery");
            // Vectors are read without range checks.
            origin = vector(t, "origin"); anchor = vector(t, "anchor"); direction = vector(t, "direction");
        }
    }

    private static void vector(CompoundTag t, String key, Vec3 value) {
        t.m_128347_(key + "X", value.f_82479_); t.m_128347_(key + "Y", value.f_82480_); t.m_128347_(key + "Z", value.f_82481_);
    }

    private static Vec3 vector(CompoundTag t, String key) {
        return new Vec3(t.m_128459_(key + "X"), t.m_128459_(key + "Y"), t.m_128459_(key + "Z"));
    }
}
