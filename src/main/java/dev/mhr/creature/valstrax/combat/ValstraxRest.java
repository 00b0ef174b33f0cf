/*
 * Drives a low-health retreat: when health falls below a fifth of max, the entity paths to a
 * random spot 32 to 64 blocks away from its target, waits there, then sleeps and heals slowly
 * until a player comes near, it is hit, or it reaches a health ceiling. The owner calls tick every
 * game tick and hurt on damage; tick returns true while this behavior holds control. Timestamps
 * are absolute game times, so save and load carry them across reloads. finish is the shared exit
 * that clears the trip and starts a cooldown.
 */
package dev.mhr.creature.valstrax.combat;

import dev.mhr.creature.valstrax.assault.ValstraxAssaultEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class ValstraxRest {
    private final ValstraxAssaultEntity entity;
    private Vec3 destination, lastPosition;
    /**
     * Absolute game times: earliest next retreat, trip cutoff, last damage, and arrival at the
     * destination (0 means not yet arrived).
     */
    private long retryAt, deadline, lastHurt, arrivedAt;
    private float sleepStartHealth;
    /**
     * Cleared when sleep begins and set again only once health is strictly above 45% of max, so
     * each low-health dip yields at most one sleep.
     */
    private boolean armed = true;
    /**
     * Count of consecutive one-second samples that moved less than about 0.7 blocks; three in a
     * row end the trip.
     */
    private int stuck;
    /**
     * Set by load when a destination was saved, because the navigation path itself is not
     * persisted.
     */
    private boolean resumePath;

    public ValstraxRest(ValstraxAssaultEntity entity) {
        this.entity = entity;
    }

    private long now() {
        return entity.m_9236_().m_46467_();
    }

    public boolean retreating() {
        return destination != null;
    }

    private boolean nearbyThreat() {
        // Threats are living players within 18 blocks of the bounding box who are not in creative
        // or spectator mode.
        return !entity.m_9236_().m_6443_(Player.class, entity.m_20191_().m_82400_(18),
                p -> p.m_6084_() && !p.m_7500_() && !p.m_5833_()).isEmpty();
    }

    public void hurt() {
        lastHurt = now();
        if (entity.stage() == ValstraxAssaultEntity.Stage.SLEEP || entity.stage() == ValstraxAssaultEntity.Stage.SLEEP_START) {
            finish();
            entity.restPose(ValstraxAssaultEntity.Stage.WAKE);
        }
    }

    private void finish() {
        destination = null;
        arrivedAt = 0;
        stuck = 0;
        resumePath = false;
        // At 20 ticks per second this is a two-minute wait before another retreat may start.
        retryAt = now() + 2400;
        entity.m_21573_().m_26573_();
    }

    public boolean tick() {
        if (entity.m_21223_() > entity.m_21233_() * 0.45F) armed = true;
        if (entity.stage() == ValstraxAssaultEntity.Stage.SLEEP) {
            // Example: max 100 and sleep begun at 15 gives ceiling min(45, 30) = 30, which is 1500
            // ticks of sleep at 1 HP per 100 ticks if undisturbed.
            float ceiling = Math.min(entity.m_21233_() * 0.45F, sleepStartHealth + entity.m_21233_() * 0.15F);
            boolean threatened = nearbyThreat();
            boolean healed = entity.m_21223_() >= ceiling;
            if (threatened || healed) {
                finish();
                entity.restPose(ValstraxAssaultEntity.Stage.WAKE);
            } else if (entity.f_19797_ % 100 == 0) {
                // The min stops the last heal from overshooting, e.g. 0.4 short heals only 0.4.
                entity.m_5634_(Math.min(1, ceiling - entity.m_21223_()));
            }
            return true;
        }
        if (!entity.available()) {
            if (destination != null) finish();
            return false;
        }
        if (destination == null) {
            // A new trip needs all of: armed, cooldown over, health below 20% of max, standing on
            // ground, and the entity available.
            if (!armed || now() < retryAt || entity.m_21223_() >= entity.m_21233_() * 0.2F || !entity.m_20096_() || !entity.available()) return false;
            LivingEntity threat = entity.m_5448_();
            // With no target it flees from a point 10 blocks ahead of its look direction, so it
            // heads backwards.
            Vec3 away = threat == null ? entity.m_20182_().m_82546_(entity.m_20154_().m_82490_(10)) : threat.m_20182_();
            // The cooldown is set before searching, so a failed search also waits 2400 ticks.
            retryAt = now() + 2400;
            for (int i = 0; i < 6; i++) {
                Vec3 p = DefaultRandomPos.m_148407_(entity, 64, 12, away);
                // Squared bounds 1024 and 4096 keep candidates 32 to 64 blocks away.
                if (p == null || p.m_82557_(entity.m_20182_()) < 1024
                        || p.m_82557_(entity.m_20182_()) > 4096 || !entity.clearRestSpace(p)) continue;
                Path path = entity.m_21573_().m_26524_(p.f_82479_, p.f_82480_, p.f_82481_, 1);
                if (path != null && path.m_77403_()) {
                    destination = p;
                    deadline = now() + 800;
                    lastPosition = entity.m_20182_();
                    stuck = 0;
                    arrivedAt = 0;
                    entity.restPose(ValstraxAssaultEntity.Stage.WALK);
                    entity.m_21573_().m_26536_(path, 1.25);
                    break;
                }
            }
            if (destination == null) return false;
        }
        // After a load the path is rebuilt once; an unreachable saved destination ends the trip.
        if (resumePath) {
            resumePath = false;
            Path path = entity.m_21573_().m_26524_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1);
            if (path == null || !path.m_77403_()) {
                finish();
                return false;
            }
            entity.m_21573_().m_26536_(path, 1.25);
        }
        entity.markRetreatTrail();
        if (now() > deadline) {
            finish();
            entity.restPose(ValstraxAssaultEntity.Stage.IDLE);
            return false;
        }
        // Within 3 blocks (squared 9) counts as arrived.
        if (entity.m_20182_().m_82557_(destination) < 9) {
            entity.m_21573_().m_26573_();
            if (arrivedAt == 0) arrivedAt = now();
            LivingEntity threat = entity.m_5448_();
            // The target stops mattering once dead or beyond 24 blocks (squared 576).
            boolean clear = threat == null || !threat.m_6084_() || entity.m_20280_(threat) > 576;
            // Sleep needs 200 ticks since last damage and 60 ticks settled; if that is not met
            // within 160 ticks of arriving, it gives up.
            if (clear && !nearbyThreat() && now() - lastHurt > 200 && now() - arrivedAt > 60) {
                if (!entity.clearRestSpace(entity.m_20182_())) {
                    finish();
                    entity.restPose(ValstraxAssaultEntity.Stage.IDLE);
                    return false;
                }
                sleepStartHealth = entity.m_21223_();
                armed = false;
                // Clearing destination without finish skips the cooldown; armed being false is
                // what blocks the next trip.
                destination = null;
                entity.m_6710_(null);
                entity.restPose(ValstraxAssaultEntity.Stage.SLEEP_START);
                return true;
            }
            if (now() - arrivedAt > 160) {
                finish();
                entity.restPose(ValstraxAssaultEntity.Stage.IDLE);
                return false;
            }
            return true;
        }
        if (entity.f_19797_ % 20 == 0) {
            if (lastPosition != null && entity.m_20182_().m_82557_(lastPosition) < .5) stuck++;
            else stuck = 0;
            lastPosition = entity.m_20182_();
            if (stuck >= 3 || entity.m_21573_().m_26571_()) {
                finish();
                entity.restPose(ValstraxAssaultEntity.Stage.IDLE);
                return false;
            }
        }
        return true;
    }

    /**
     * The destination is written only during an active trip, and its presence is how load tells a
     * trip was in progress.
     */
    public void save(CompoundTag tag) {
        CompoundTag rest = new CompoundTag();
        rest.m_128356_("Retry", retryAt);
        rest.m_128356_("Deadline", deadline);
        rest.m_128356_("Hurt", lastHurt);
        rest.m_128356_("Arrived", arrivedAt);
        rest.m_128379_("Armed", armed);
        rest.m_128350_("SleepHealth", sleepStartHealth);
        if (destination != null) {
            rest.m_128347_("X", destination.f_82479_);
            rest.m_128347_("Y", destination.f_82480_);
            rest.m_128347_("Z", destination.f_82481_);
        }
        tag.m_128365_("Rest", rest);
    }

    public void load(CompoundTag tag) {
        // Without the tag, fields keep their defaults, including armed = true.
        if (!tag.m_128441_("Rest")) return;
        CompoundTag rest = tag.m_128469_("Rest");
        retryAt = rest.m_128454_("Retry");
        deadline = rest.m_128454_("Deadline");
        lastHurt = rest.m_128454_("Hurt");
        arrivedAt = rest.m_128454_("Arrived");
        armed = rest.m_128471_("Armed");
        sleepStartHealth = rest.m_128457_("SleepHealth");
        if (rest.m_128441_("X")) {
            destination = new Vec3(rest.m_128459_("X"), rest.m_128459_("Y"), rest.m_128459_("Z"));
            // Resetting lastPosition keeps the first stuck sample from comparing against a
            // pre-load position.
            lastPosition = entity.m_20182_();
            resumePath = true;
        }
    }
}
