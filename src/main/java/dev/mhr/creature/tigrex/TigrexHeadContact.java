/*
 * Keeps players out of a Tigrex's head and neck volumes. volumes picks the rig shapes with role
 * HURT whose part is head or whose bone starts with neck_, and resolves them in the actor's pose.
 * constrain runs those volumes against a player's intended movement and shortens the move to the
 * earliest contact. separate runs only where f_46443_ is false and pushes players already
 * overlapping them sideways out.
 */
package dev.mhr.creature.tigrex;

import dev.mhr.Mhr;
import dev.mhr.combat.BodyContact;
import dev.mhr.combat.CombatBodyIndex;
import dev.mhr.combat.CombatVolume;
import dev.mhr.combat.ControlEffects;
import dev.mhr.combat.rig.CombatRigProfile;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TigrexHeadContact {
    /**
     * Filters the profile's shapes by role and by part or bone name, then asks the pose at the
     * given partial tick for just those ids, handing actor::combatPartEnabled on to selected.
     */
    public static List<CombatVolume> volumes(TigrexEntity actor, float partial) {
        CombatRigProfile profile = actor.combatRig();
        List<String> ids = profile.shapes().stream()
                .filter(shape -> shape.role() == CombatRigProfile.Role.HURT && (shape.part().equals("head") || shape.bone().startsWith("neck_")))
                .map(CombatRigProfile.Shape::id)
                .toList();
        return actor.combatRigPose(partial).selected(profile, ids, actor::combatPartEnabled);
    }

    public static Vec3 constrain(Player player, Vec3 movement) {
        // Returns movement unchanged when m_5833_, f_19794_ or m_20159_ holds for the player, when
        // the player has the LAUNCHED effect, or when the movement's m_82556_ is under 1.0E-10, so
        // no search is done for these.
        if (player.m_5833_() || player.f_19794_ || player.m_20159_()
                || player.m_21023_(Mhr.LAUNCHED.get()) || movement.m_82556_() < 1.0E-10) return movement;
        Vec3 result = movement;
        // The query box is the player's box stretched along the movement plus a 0.05 margin, so
        // only volumes the move could reach are cast against.
        AABB query = player.m_20191_().m_82369_(movement).m_82400_(0.05);
        for (LivingEntity entity : CombatBodyIndex.bodies(player.m_9236_())) {
            if (!(entity instanceof TigrexEntity actor) || !actor.m_6084_() || actor.m_213877_()
                    || actor.sourceReviewing() || actor.m_20280_(player) > 1024.0) continue;
            // Volumes are posed at partial 1F when the level's f_46443_ is set and at 0F
            // otherwise.
            for (CombatVolume volume : volumes(actor, player.m_9236_().f_46443_ ? 1F : 0F)) {
                if (!volume.bounds().m_82381_(query)) continue;
                // Each cast uses result rather than the original movement, so later volumes test
                // the already shortened vector and the smallest fraction wins; 1.0E-3 keeps the
                // player just short of contact and max clamps at 0, e.g. hit time 0.4 scales the
                // move by 0.399.
                BodyContact.Hit hit = volume.bodyContact().cast(player.m_20191_(), result);
                if (hit != null) result = result.m_82490_(Math.max(0.0, hit.time() - 1.0E-3));
            }
        }
        return result;
    }

    public static void separate(TigrexEntity actor) {
        if (actor.m_9236_().f_46443_ || !actor.m_6084_() || actor.sourceReviewing()) return;
        // Candidates are players inside combatBounds for whom m_5833_, f_19794_ and m_20159_ are
        // false and who are not under ControlEffects.controlled.
        List<Player> players = actor.m_9236_().m_6443_(Player.class, actor.combatBounds(),
                player -> !player.m_5833_() && !player.f_19794_ && !player.m_20159_()
                        && !ControlEffects.controlled(player));
        if (players.isEmpty()) return;
        // Volumes are posed once at partial 0F and reused for every player.
        List<CombatVolume> solids = volumes(actor, 0F);
        for (Player player : players) {
            AABB box = player.m_20191_();
            List<CombatVolume> overlap = solids.stream()
                    .filter(volume -> volume.bodyContact().overlaps(box))
                    .toList();
            if (overlap.isEmpty()) continue;
            // Sums the centers of the overlapping volumes' bounds; dividing by overlap.size()
            // below turns the sum into their mean.
            Vec3 center = Vec3.f_82478_;
            for (CombatVolume volume : overlap) center = center.m_82549_(volume.bounds().m_82399_());
            // Push horizontally away from the average center of the overlapping volumes
            Vec3 direction = player.m_20182_().m_82546_(center.m_82490_(1.0 / overlap.size()))
                    .m_82542_(1.0, 0.0, 1.0);
            // When the horizontal offset is nearly zero, a heading from the actor's m_146908_ plus
            // 90 degrees is used so the push still has a direction.
            if (direction.m_82556_() < 1.0E-6) direction = Vec3.m_82498_(0F, actor.m_146908_() + 90F);
            // The push is a fixed 0.35 along the unit direction, whatever the depth of overlap.
            Vec3 impulse = direction.m_82541_().m_82490_(0.35);
            Vec3 old = player.m_20184_();
            // Skips a player whose velocity already has 0.35 or more along the push; otherwise
            // horizontal velocity is replaced and the vertical part kept.
            if (!(old.m_82526_(impulse.m_82541_()) < 0.35)) continue;
            player.m_20334_(impulse.f_82479_, old.f_82480_, impulse.f_82481_);
            player.f_19812_ = true;
            player.f_19864_ = true;
        }
    }

    private TigrexHeadContact() {}
}
